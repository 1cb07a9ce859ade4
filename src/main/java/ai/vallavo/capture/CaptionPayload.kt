/*
 * Holds one caption's recognized text, translation, finality, ordering value and languages.
 */
package ai.vallavo.capture

data class CaptionPayload(
    val sequence: Double?,
    val original: String,
    val translation: String,
    val isFinal: Boolean,
    val sourceLanguage: String?,
    val targetLanguage: String?,
    val renderRevision: Long = 0L,
)
