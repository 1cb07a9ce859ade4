/*
 * Pairs an original caption text with its translation.
 */
package ai.vallavo.capture

data class CaptionTextState(val original: String, val translation: String)
