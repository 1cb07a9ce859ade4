/*
 * Stores rectangle edges. The width and height getters are clamped to at least 1.
 */
package ai.vallavo.capture

data class OverlayViewport(
  val left: Int,
  val top: Int,
  val right: Int,
  val bottom: Int,
) {
  val width: Int get() = (right - left).coerceAtLeast(1)
  val height: Int get() = (bottom - top).coerceAtLeast(1)
}
