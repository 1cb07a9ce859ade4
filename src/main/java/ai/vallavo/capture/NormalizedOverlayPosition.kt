/*
 * An overlay's position as fractions of its movement bounds: 0 is the minimum edge, 1 the maximum.
 */
package ai.vallavo.capture

data class NormalizedOverlayPosition(
    val x: Float,
    val y: Float,
)
