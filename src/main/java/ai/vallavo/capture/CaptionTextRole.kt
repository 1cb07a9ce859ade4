/*
 * Distinguishes the recognized original text from its translation.
 */
package ai.vallavo.capture

enum class CaptionTextRole {
    ORIGINAL,
    TRANSLATION,
}
