/*
 * Holds the subtitle overlay's look: display mode, font scale, text color, background color and
 * background transparency. It derives a packed ARGB background color from these and builds a map
 * of wire values. The companion parses wire values and checks them, in a two-field form (mode and
 * scale only) and a five-field form. A top-level helper gives the smallest expanded overlay height
 * in dp for a mode, a font scale and the system font scale.
 */
package ai.vallavo.capture

import kotlin.math.ceil

data class OverlayPreferences(
  val displayMode: SubtitleDisplayMode = SubtitleDisplayMode.DEFAULT,
  val fontScale: SubtitleFontScale = SubtitleFontScale.DEFAULT,
  val textColor: SubtitleTextColor = SubtitleTextColor.DEFAULT,
  val backgroundColor: SubtitleBackgroundColor = SubtitleBackgroundColor.DEFAULT,
  val backgroundTransparencyPercent: Int = DEFAULT_BACKGROUND_TRANSPARENCY_PERCENT,
) {
  /**
   * Direct construction throws when the value is out of range, so the five-field fromWire clamps
   * input before it gets here.
   */
  init {
    require(backgroundTransparencyPercent in MIN_PERCENT..MAX_PERCENT) {
      "backgroundTransparencyPercent must be between $MIN_PERCENT and $MAX_PERCENT"
    }
  }

  val backgroundAlphaPercent: Int
    get() = MAX_PERCENT - backgroundTransparencyPercent

  /**
   * Rounds to the nearest step of 0..255. The default 20% transparency gives alpha percent 80 and
   * (80*255+50)/100 = 204. A transparency of 33 gives 67 and (17085+50)/100 = 171.
   */
  val backgroundAlpha: Int
    get() = (backgroundAlphaPercent * MAX_ALPHA + 50) / MAX_PERCENT

  /**
   * Keeps only the low 24 RGB bits of colorInt and puts the computed alpha in the top byte, so 204
   * becomes 0xCC there. The Int is negative when alpha is 128 or more.
   */
  val resolvedBackgroundColor: Int
    get() = (backgroundAlpha shl 24) or (backgroundColor.colorInt and RGB_MASK)

  fun toMap(): Map<String, Any> = mapOf(
    "displayMode" to displayMode.wireValue,
    "fontScale" to fontScale.wireValue,
    "textColor" to textColor.wireValue,
    "backgroundColor" to backgroundColor.wireValue,
    "backgroundTransparencyPercent" to backgroundTransparencyPercent,
  )

  companion object {
    const val MIN_PERCENT = 0
    const val MAX_PERCENT = 100
    const val DEFAULT_BACKGROUND_TRANSPARENCY_PERCENT = 20
    private const val MAX_ALPHA = 255
    private const val RGB_MASK = 0x00ffffff

    val DEFAULT = OverlayPreferences()

    // Checks only mode and scale, to match the two-field fromWire.
    fun isValid(
      displayMode: String?,
      fontScale: String?,
    ): Boolean = SubtitleDisplayMode.isValid(displayMode) && SubtitleFontScale.isValid(fontScale)

    fun isValid(
      displayMode: String?,
      fontScale: String?,
      textColor: String?,
      backgroundColor: String?,
      backgroundTransparencyPercent: Int?,
    ): Boolean = SubtitleDisplayMode.isValid(displayMode) &&
      SubtitleFontScale.isValid(fontScale) &&
      SubtitleTextColor.isValid(textColor) &&
      SubtitleBackgroundColor.isValid(backgroundColor) &&
      backgroundTransparencyPercent != null &&
      backgroundTransparencyPercent in MIN_PERCENT..MAX_PERCENT

    // Fills only mode and scale from the wire. Text color, background color and transparency keep
    // their defaults.
    fun fromWire(
      displayMode: String?,
      fontScale: String?,
    ): OverlayPreferences = OverlayPreferences(
      displayMode = SubtitleDisplayMode.fromWire(displayMode),
      fontScale = SubtitleFontScale.fromWire(fontScale),
    )

    fun fromWire(
      displayMode: String?,
      fontScale: String?,
      textColor: String?,
      backgroundColor: String?,
      backgroundTransparencyPercent: Int?,
    ): OverlayPreferences {
      // An out-of-range or null percent becomes the default 20 instead of reaching init's require
      // and throwing.
      val validatedTransparency = backgroundTransparencyPercent
        ?.takeIf { it in MIN_PERCENT..MAX_PERCENT }
      return OverlayPreferences(
        displayMode = SubtitleDisplayMode.fromWire(displayMode),
        fontScale = SubtitleFontScale.fromWire(fontScale),
        textColor = SubtitleTextColor.fromWire(textColor),
        backgroundColor = SubtitleBackgroundColor.fromWire(backgroundColor),
        backgroundTransparencyPercent =
          validatedTransparency ?: DEFAULT_BACKGROUND_TRANSPARENCY_PERCENT,
      )
    }
  }
}

/**
 * Returns the smallest expanded overlay height in dp. For example, BILINGUAL with MEDIUM and a
 * system scale of 1.3 gives 92 + ceil(72*1.3 = 93.6) = 186.
 */
fun minimumExpandedOverlayHeightDp(
  displayMode: SubtitleDisplayMode,
  fontScale: SubtitleFontScale,
  systemFontScale: Float = 1f,
): Int {
  // Both whens are exhaustive expressions over enums, so a new mode or scale constant won't
  // compile until it is given a height here.
  val base = when (displayMode) {
    SubtitleDisplayMode.BILINGUAL -> when (fontScale) {
      SubtitleFontScale.SMALL -> 152
      SubtitleFontScale.MEDIUM -> 164
      SubtitleFontScale.LARGE -> 176
    }
    SubtitleDisplayMode.TRANSLATION,
    SubtitleDisplayMode.ORIGINAL,
    -> when (fontScale) {
      SubtitleFontScale.SMALL -> 132
      SubtitleFontScale.MEDIUM -> 140
      SubtitleFontScale.LARGE -> 148
    }
  }

  // Only the part above the fixed 92dp chrome scales with the system font scale.
  val scale = systemFontScale.takeIf { it.isFinite() }?.coerceAtLeast(1f) ?: 1f
  return 92 + ceil((base - 92) * scale).toInt()
}
