/*
 * Persists OverlayPreferences in a private shared-preferences file that carries a schema version
 * marker. The store counts as initialized only when that marker equals 2. initialize seeds the
 * store from the caller's mode and scale the first time only. load reads all five fields,
 * normalizes them through fromWire and writes the result back when any raw value was invalid. The
 * public functions are @Synchronized on the instance.
 */
package ai.vallavo.capture

import android.content.Context

class OverlayPreferencesStore(context: Context) {
  private val sharedPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

  @Synchronized
  fun initialize(
    displayMode: String?,
    fontScale: String?,
  ): OverlayPreferences {
    // Once initialized, the caller's arguments are ignored and stored values win.
    if (isInitialized) return load()
    return OverlayPreferences.fromWire(displayMode, fontScale).also(::save)
  }

  @Synchronized
  fun load(): OverlayPreferences {
    // A reset or never-written store yields DEFAULT here, and nothing is written.
    if (!isInitialized) return OverlayPreferences.DEFAULT

    val displayMode = stringOrNull(KEY_DISPLAY_MODE)
    val fontScale = stringOrNull(KEY_FONT_SCALE)
    val textColor = stringOrNull(KEY_TEXT_COLOR)
    val backgroundColor = stringOrNull(KEY_BACKGROUND_COLOR)
    val backgroundTransparency = intOrNull(KEY_BACKGROUND_TRANSPARENCY_PERCENT)
    val preferences = OverlayPreferences.fromWire(
      displayMode,
      fontScale,
      textColor,
      backgroundColor,
      backgroundTransparency,
    )
    // Any missing, mistyped or out-of-range field triggers a rewrite of the normalized values, so
    // the next load reads clean data.
    if (!OverlayPreferences.isValid(
        displayMode,
        fontScale,
        textColor,
        backgroundColor,
        backgroundTransparency,
      )
    ) {
      save(preferences)
    }
    return preferences
  }

  @Synchronized
  fun save(value: OverlayPreferences) {
    // Writing the schema version with every save is what marks the store initialized.
    sharedPreferences
      .edit()
      .putInt(KEY_SCHEMA_VERSION, SCHEMA_VERSION)
      .putString(KEY_DISPLAY_MODE, value.displayMode.wireValue)
      .putString(KEY_FONT_SCALE, value.fontScale.wireValue)
      .putString(KEY_TEXT_COLOR, value.textColor.wireValue)
      .putString(KEY_BACKGROUND_COLOR, value.backgroundColor.wireValue)
      .putInt(KEY_BACKGROUND_TRANSPARENCY_PERCENT, value.backgroundTransparencyPercent)
      .apply()
  }

  @Synchronized
  fun reset() {
    // Clears the version marker too, so afterwards load returns DEFAULT and initialize seeds
    // again.
    sharedPreferences.edit().clear().apply()
  }

  val isInitialized: Boolean
    get() = intOrNull(KEY_SCHEMA_VERSION) == SCHEMA_VERSION

  /**
   * getString throws ClassCastException when the key holds another type, and such a value is
   * treated as missing.
   */
  private fun stringOrNull(key: String): String? = runCatching {
    sharedPreferences.getString(key, null)
  }.getOrNull()

  private fun intOrNull(key: String): Int? {
    // The contains check keeps an absent key apart from a stored value. runCatching covers a key
    // stored with a non-Int type.
    if (!sharedPreferences.contains(key)) return null
    return runCatching { sharedPreferences.getInt(key, Int.MIN_VALUE) }.getOrNull()
  }

  companion object {
    private const val PREFERENCES = "vallavo_floating_subtitle_preferences_v2"
    private const val SCHEMA_VERSION = 2
    private const val KEY_SCHEMA_VERSION = "schema_version"
    private const val KEY_DISPLAY_MODE = "display_mode"
    private const val KEY_FONT_SCALE = "font_scale"
    private const val KEY_TEXT_COLOR = "text_color"
    private const val KEY_BACKGROUND_COLOR = "background_color"
    private const val KEY_BACKGROUND_TRANSPARENCY_PERCENT = "background_transparency_percent"
  }
}
