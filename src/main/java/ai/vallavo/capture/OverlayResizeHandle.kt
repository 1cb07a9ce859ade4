/*
 * Lists four edge and four corner grips for resizing the overlay.
 */
package ai.vallavo.capture

enum class OverlayResizeHandle {
  LEFT,
  TOP,
  RIGHT,
  BOTTOM,
  TOP_LEFT,
  TOP_RIGHT,
  BOTTOM_LEFT,
  BOTTOM_RIGHT,
}
