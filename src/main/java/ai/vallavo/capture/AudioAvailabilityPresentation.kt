/*
 * Text shown for an audio state, with optional placeholder caption lines.
 */
package ai.vallavo.capture

data class AudioAvailabilityPresentation(
    val state: String,
    val reason: String?,
    val overlayStatus: String?,
    val placeholderOriginal: String? = null,
    val placeholderTranslation: String? = null,
)
