/*
 * Ties each subtitle size name to caption and status text sizes in sp. Parsing matches the wire
 * string exactly and falls back to MEDIUM (18 sp caption, 11 sp status).
 */
package ai.vallavo.capture

enum class SubtitleFontScale(
  val wireValue: String,
  val captionSp: Float,
  val statusSp: Float,
) {
  SMALL("small", 14f, 10f),
  MEDIUM("medium", 18f, 11f),
  LARGE("large", 22f, 12f),
  ;

  companion object {
    val DEFAULT = MEDIUM

    fun isValid(value: String?): Boolean = fromWireOrNull(value) != null

    fun fromWire(value: String?): SubtitleFontScale = fromWireOrNull(value) ?: DEFAULT

    fun fromWireOrNull(value: String?): SubtitleFontScale? =
      entries.firstOrNull { it.wireValue == value }
  }
}
