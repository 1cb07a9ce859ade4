/*
 * Subtitle text color names with their ARGB integers. Lookups compare wire strings exactly, so
 * "White" or null decode to WHITE through fromWire and to null through fromWireOrNull.
 */
package ai.vallavo.capture

enum class SubtitleTextColor(
  val wireValue: String,
  val colorInt: Int,
) {
  WHITE("white", 0xFFFFFFFF.toInt()),
  BLACK("black", 0xFF111111.toInt()),
  PURPLE("purple", 0xFF8B5CF6.toInt()),
  RED("red", 0xFFE05A4F.toInt()),
  AMBER("amber", 0xFFD5A23D.toInt()),
  GREEN("green", 0xFF65B95A.toInt()),
  BLUE("blue", 0xFF3976D5.toInt()),
  ;

  companion object {
    val DEFAULT = WHITE

    fun isValid(value: String?): Boolean = fromWireOrNull(value) != null

    fun fromWire(value: String?): SubtitleTextColor = fromWireOrNull(value) ?: DEFAULT

    fun fromWireOrNull(value: String?): SubtitleTextColor? =
      entries.firstOrNull { it.wireValue == value }
  }
}
