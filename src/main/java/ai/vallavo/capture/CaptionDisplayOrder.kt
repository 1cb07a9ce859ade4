/*
 * Says which caption text role is shown on top and which below.
 */
package ai.vallavo.capture

data class CaptionDisplayOrder(
    val top: CaptionTextRole,
    val bottom: CaptionTextRole,
)
