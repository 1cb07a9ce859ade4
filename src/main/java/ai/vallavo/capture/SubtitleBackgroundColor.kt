/*
 * Maps subtitle background color names to ARGB integers. Null or unknown names resolve to BLACK
 * through fromWire, while fromWireOrNull reports the miss as null.
 */
package ai.vallavo.capture

enum class SubtitleBackgroundColor(
  val wireValue: String,
  val colorInt: Int,
) {
  /**
   * Hex literals above Int.MAX_VALUE are typed as Long, so toInt keeps the same 32 bits as a
   * negative Int.
   */
  BLACK("black", 0xFF000000.toInt()),
  CHARCOAL("charcoal", 0xFF454247.toInt()),
  LAVENDER("lavender", 0xFFB9A7F5.toInt()),
  ROSE("rose", 0xFFE9B0AD.toInt()),
  YELLOW("yellow", 0xFFF4EE8B.toInt()),
  MINT("mint", 0xFFA8DB9D.toInt()),
  BLUE("blue", 0xFFA8BCE8.toInt()),
  ;

  companion object {
    val DEFAULT = BLACK

    fun isValid(value: String?): Boolean = fromWireOrNull(value) != null

    fun fromWire(value: String?): SubtitleBackgroundColor = fromWireOrNull(value) ?: DEFAULT

    fun fromWireOrNull(value: String?): SubtitleBackgroundColor? =
      entries.firstOrNull { it.wireValue == value }
  }
}
