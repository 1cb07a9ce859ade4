/*
 * Holds the inclusive pixel range an overlay's position may take.
 */
package ai.vallavo.capture

data class OverlayMovementBounds(
    val minX: Int,
    val minY: Int,
    val maxX: Int,
    val maxY: Int,
)
