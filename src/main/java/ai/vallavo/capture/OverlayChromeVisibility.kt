/*
 * Flags for which overlay controls, including resize hit zones, are shown.
 */
package ai.vallavo.capture

internal data class OverlayChromeVisibility(
    val toolbar: Boolean,
    val pause: Boolean,
    val collapse: Boolean,
    val settings: Boolean,
    val maximize: Boolean,
    val close: Boolean,
    val resizeHitZones: Boolean,
)
