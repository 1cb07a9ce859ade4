/*
 * Converts a floating overlay's pixel rectangle to and from viewport-relative fractions, and
 * resizes it by dragging a handle. normalize stores position as a fraction of the range the
 * overlay can move through, and size as a fraction of the viewport. restorePixels reverses that
 * for a possibly different viewport, applying minimum sizes first so the overlay stays inside the
 * viewport. The Rect overloads only convert edges to an OverlayViewport and back.
 */
package ai.vallavo.capture

import android.graphics.Rect
import kotlin.math.roundToInt

object OverlayGeometryMath {
    const val DEFAULT_WIDTH_FRACTION = 0.90f
    const val DEFAULT_HEIGHT_FRACTION = 0.22f
    /**
     * Horizontally centred and flush with the bottom, because 0.5 and 1.0 are fractions of the
     * movable range, not of the viewport.
     */
    val DEFAULT = NormalizedOverlayGeometry(x = 0.5f, y = 1.0f, width = DEFAULT_WIDTH_FRACTION, height = DEFAULT_HEIGHT_FRACTION)

    /**
     * The viewport must be at least one pixel each way, or coerceIn throws for the inverted range.
     * Example: a viewport 1000 wide from 0, with width 900 and x 50, gives maxX 100, so x is 0.5
     * and width is 0.9.
     */
    fun normalize(x: Int, y: Int, width: Int, height: Int, viewport: OverlayViewport): NormalizedOverlayGeometry {
        val w = viewport.width.toFloat(); val h = viewport.height.toFloat()
        val safeWidth = width.coerceIn(1, viewport.width); val safeHeight = height.coerceIn(1, viewport.height)
        val maxX = (viewport.right - safeWidth).coerceAtLeast(viewport.left); val minY = viewport.top
        val maxY = (viewport.bottom - safeHeight).coerceAtLeast(viewport.top)
        val safeX = x.coerceIn(viewport.left, maxX); val safeY = y.coerceIn(minY, maxY)
        // A zero range means the overlay fills that dimension, so any stored fraction would be
        // arbitrary and the default is used instead of dividing by zero.
        val movableWidth = maxX - viewport.left; val movableHeight = maxY - minY
        return NormalizedOverlayGeometry(
            x = if (movableWidth == 0) DEFAULT.x else (safeX - viewport.left).toFloat() / movableWidth,
            y = if (movableHeight == 0) DEFAULT.y else (safeY - minY).toFloat() / movableHeight,
            width = safeWidth / w,
            height = safeHeight / h,
        )
    }

    fun normalize(x: Int, y: Int, width: Int, height: Int, viewport: Rect): NormalizedOverlayGeometry =
        normalize(x, y, width, height, viewport.toOverlayViewport())

    fun restorePixels(
        geometry: NormalizedOverlayGeometry,
        viewport: OverlayViewport,
        minWidth: Int,
        minHeight: Int,
    ): OverlayPixelGeometry {
        val screenW = viewport.width
        val screenH = viewport.height
        // Capping the minimum at the viewport size keeps the later coerceIn ranges valid on very
        // small screens.
        val minW = minWidth.coerceIn(1, screenW)
        val minH = minHeight.coerceIn(1, screenH)
        // A size that is NaN, infinite or not positive falls back to the default fraction, and
        // anything above 1 is cut to the full viewport.
        val normalizedWidth = geometry.width.takeIf { it.isFinite() && it > 0f }?.coerceIn(0f, 1f) ?: DEFAULT.width
        val normalizedHeight = geometry.height.takeIf { it.isFinite() && it > 0f }?.coerceIn(0f, 1f) ?: DEFAULT.height
        // Example: a 1000 by 2000 viewport with the default fractions gives 900 by 440, then maxY
        // is 1560, so y 1.0 puts the top at 1560 and x 0.5 puts the left at 50.
        val pixelWidth = (screenW * normalizedWidth).roundToInt().coerceIn(minW, screenW)
        val pixelHeight = (screenH * normalizedHeight).roundToInt().coerceIn(minH, screenH)
        val maxX = (viewport.right - pixelWidth).coerceAtLeast(viewport.left)
        val maxY = (viewport.bottom - pixelHeight).coerceAtLeast(viewport.top)
        val safeX = geometry.x.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: DEFAULT.x
        val safeY = geometry.y.takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: DEFAULT.y
        return OverlayPixelGeometry(
            left = viewport.left + ((maxX - viewport.left) * safeX).roundToInt(),
            top = viewport.top + ((maxY - viewport.top) * safeY).roundToInt(),
            width = pixelWidth,
            height = pixelHeight,
        )
    }

    fun resize(
        start: OverlayPixelGeometry,
        handle: OverlayResizeHandle,
        deltaX: Int,
        deltaY: Int,
        viewport: OverlayViewport,
        minWidth: Int,
        minHeight: Int,
    ): OverlayPixelGeometry {
        // The start rectangle is first pulled inside the viewport with at least one pixel of width
        // and height, so each edge below is moved from a valid box.
        var left = start.left.coerceIn(viewport.left, viewport.right - 1)
        var top = start.top.coerceIn(viewport.top, viewport.bottom - 1)
        var right = (start.left + start.width).coerceIn(left + 1, viewport.right)
        var bottom = (start.top + start.height).coerceIn(top + 1, viewport.bottom)
        val minW = minWidth.coerceIn(1, viewport.width)
        val minH = minHeight.coerceIn(1, viewport.height)

        // Each handle moves only its own edges; the opposite edge stays fixed and the minimum size is kept.
        when {
            handle in listOf(OverlayResizeHandle.LEFT, OverlayResizeHandle.TOP_LEFT, OverlayResizeHandle.BOTTOM_LEFT) -> {
                // The minimum width is capped at the room between the fixed right edge and the
                // viewport's left edge, so the range stays valid. Example: right 500, minW 200,
                // left 400 and deltaX 250 give 650, which is clamped to 300.
                left = (left + deltaX).coerceIn(viewport.left, right - minW.coerceAtMost(right - viewport.left))
            }
        }
        when {
            handle in listOf(OverlayResizeHandle.RIGHT, OverlayResizeHandle.TOP_RIGHT, OverlayResizeHandle.BOTTOM_RIGHT) -> {
                // The left edge is already final here, so the right edge is measured from it and
                // can never cross it.
                right = (right + deltaX).coerceIn(left + minW.coerceAtMost(viewport.right - left), viewport.right)
            }
        }
        when {
            handle in listOf(OverlayResizeHandle.TOP_LEFT, OverlayResizeHandle.TOP_RIGHT, OverlayResizeHandle.TOP) -> {
                // Works like the left edge: the bottom stays fixed and the top stops minH above it
                // or at the viewport's top.
                top = (top + deltaY).coerceIn(viewport.top, bottom - minH.coerceAtMost(bottom - viewport.top))
            }
        }
        when {
            handle in listOf(OverlayResizeHandle.BOTTOM_LEFT, OverlayResizeHandle.BOTTOM_RIGHT, OverlayResizeHandle.BOTTOM) -> {
                bottom = (bottom + deltaY).coerceIn(top + minH.coerceAtMost(viewport.bottom - top), viewport.bottom)
            }
        }
        return OverlayPixelGeometry(left = left, top = top, width = right - left, height = bottom - top)
    }

    fun resizeFromBottomLeft(
        start: OverlayPixelGeometry,
        deltaX: Int,
        deltaY: Int,
        viewport: OverlayViewport,
        minWidth: Int,
        minHeight: Int,
    ): OverlayPixelGeometry {
        return resize(start, OverlayResizeHandle.BOTTOM_LEFT, deltaX, deltaY, viewport, minWidth, minHeight)
    }

    fun restore(geometry: NormalizedOverlayGeometry, viewport: Rect, minWidth: Int, minHeight: Int): Rect =
        restorePixels(geometry, viewport.toOverlayViewport(), minWidth, minHeight).let {
            // Rect takes right and bottom edges, so they are rebuilt from left plus width and top
            // plus height.
            Rect(
                it.left,
                it.top,
                it.left + it.width,
                it.top + it.height,
            )
        }

    private fun Rect.toOverlayViewport(): OverlayViewport =
        OverlayViewport(left, top, right, bottom)
}
