/*
 * An overlay's position as fractions of the range it can move through, and its size as fractions
 * of the viewport.
 */
package ai.vallavo.capture

data class NormalizedOverlayGeometry(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
)
