/*
 * Turns each incoming caption into the text to show, and remembers the last final translation so
 * that interim captions without one keep showing it. accept builds a new immutable state from a
 * payload and a display mode. reproject reruns accept on the stored payload when the mode changes.
 */
package ai.vallavo.capture

data class CaptionDisplayState(
    val visibleOriginal: String,
    val visibleTranslation: String,
    val translating: Boolean,
    val lastPayload: CaptionPayload?,
    private val lastFinalTranslation: String,
) {
    fun accept(caption: CaptionPayload, displayMode: SubtitleDisplayMode): CaptionDisplayState {
        // A final caption replaces the remembered translation even when its translation is blank,
        // while interim captions carry the previous value forward.
        val nextFinalTranslation = if (caption.isFinal) caption.translation else lastFinalTranslation
        val shouldShowTranslation = displayMode != SubtitleDisplayMode.ORIGINAL
        // While an interim caption has no translation yet, keep showing the last final one.
        val visibleTranslation =
            if (
                caption.translation.isBlank() &&
                !caption.isFinal &&
                shouldShowTranslation
            ) {
                nextFinalTranslation
            } else {
                caption.translation
            }
        // For example, an interim caption with a blank translation in any mode but ORIGINAL sets
        // translating to true and keeps the previous final translation visible.
        val translating =
            caption.translation.isBlank() &&
                shouldShowTranslation &&
                !caption.isFinal
        return CaptionDisplayState(
            visibleOriginal = caption.original,
            visibleTranslation = visibleTranslation,
            translating = translating,
            lastPayload = caption,
            lastFinalTranslation = nextFinalTranslation,
        )
    }

    fun reproject(displayMode: SubtitleDisplayMode): CaptionDisplayState {
        // With no stored payload, as in EMPTY, the state comes back unchanged.
        return lastPayload?.let { accept(it, displayMode) } ?: this
    }

    companion object {
        val EMPTY = CaptionDisplayState(
            visibleOriginal = "",
            visibleTranslation = "",
            translating = false,
            lastPayload = null,
            lastFinalTranslation = "",
        )
    }
}

internal fun shouldReprojectCaptionForPreferences(
    hasCaption: Boolean,
    showingError: Boolean,
): Boolean {
    return hasCaption && !showingError
}
