/*
 * Maps a position to and from fractions of explicit movement bounds, without any size, in the same
 * way as OverlayGeometryMath. A fraction of 0 means the minimum edge and 1 means the maximum edge.
 */
package ai.vallavo.capture

import kotlin.math.roundToInt

object OverlayPositionMath {
    val DEFAULT = NormalizedOverlayPosition(
        x = 0.5f,
        y = 1.0f,
    )

    /**
     * minX must not exceed maxX, nor minY exceed maxY, or coerceIn throws. A range of zero gives
     * the default centre or bottom fraction.
     */
    fun normalize(x: Int, y: Int, bounds: OverlayMovementBounds): NormalizedOverlayPosition {
        val safeX = x.coerceIn(bounds.minX, bounds.maxX)
        val safeY = y.coerceIn(bounds.minY, bounds.maxY)
        val xRange = bounds.maxX - bounds.minX
        val yRange = bounds.maxY - bounds.minY
        return NormalizedOverlayPosition(
            x = if (xRange == 0) DEFAULT.x else (safeX - bounds.minX).toFloat() / xRange,
            y = if (yRange == 0) DEFAULT.y else (safeY - bounds.minY).toFloat() / yRange,
        )
    }

    fun restore(position: NormalizedOverlayPosition, bounds: OverlayMovementBounds): Pair<Int, Int> {
        // Non-finite fractions fall back to the default. Example: bounds 0..200 with x 0.25 give
        // pixel 50.
        val safeX = position.x.takeIf(Float::isFinite)?.coerceIn(0f, 1f) ?: DEFAULT.x
        val safeY = position.y.takeIf(Float::isFinite)?.coerceIn(0f, 1f) ?: DEFAULT.y
        val x = bounds.minX + ((bounds.maxX - bounds.minX) * safeX).roundToInt()
        val y = bounds.minY + ((bounds.maxY - bounds.minY) * safeY).roundToInt()
        return x to y
    }
}
