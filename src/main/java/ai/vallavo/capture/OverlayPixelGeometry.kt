/*
 * Holds an overlay's pixel position and size in the viewport.
 */
package ai.vallavo.capture

data class OverlayPixelGeometry(
    val left: Int,
    val top: Int,
    val width: Int,
    val height: Int,
)
