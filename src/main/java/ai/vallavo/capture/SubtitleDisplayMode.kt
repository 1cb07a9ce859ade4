/*
 * Parses subtitle display mode strings by exact, case-sensitive match. fromWire returns
 * TRANSLATION for null or unknown input, so a stored value always decodes to some mode.
 */
package ai.vallavo.capture

enum class SubtitleDisplayMode(
  val wireValue: String,
) {
  BILINGUAL("bilingual"),
  TRANSLATION("translation"),
  ORIGINAL("original"),
  ;

  companion object {
    val DEFAULT = TRANSLATION

    fun isValid(value: String?): Boolean = fromWireOrNull(value) != null

    fun fromWire(value: String?): SubtitleDisplayMode = fromWireOrNull(value) ?: DEFAULT

    fun fromWireOrNull(value: String?): SubtitleDisplayMode? =
      entries.firstOrNull { it.wireValue == value }
  }
}
