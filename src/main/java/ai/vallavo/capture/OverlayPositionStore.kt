/*
 * Reads the overlay's saved position from private shared preferences as a pair of normalized
 * coordinates. Returns null when either key is missing, and wipes both keys when a stored value
 * lies outside 0..1.
 */
package ai.vallavo.capture

import android.content.Context
import android.content.SharedPreferences

class OverlayPositionStore(context: Context) {
  private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

  fun load(): NormalizedOverlayPosition? {
    if (!preferences.contains(KEY_X) || !preferences.contains(KEY_Y)) return null

    val x = preferences.getFloat(KEY_X, Float.NaN)
    val y = preferences.getFloat(KEY_Y, Float.NaN)
    // A missing float comes back as NaN, and NaN fails both range checks, so it takes the reset
    // path.
    return if (x in 0f..1f && y in 0f..1f) {
      NormalizedOverlayPosition(x, y)
    } else {
      reset()
      null
    }
  }

  fun reset() {
    preferences.edit().remove(KEY_X).remove(KEY_Y).apply()
  }

  companion object {
    private const val PREFERENCES = "vallavo_floating_subtitle_position_v1"
    private const val KEY_X = "normalized_x"
    private const val KEY_Y = "normalized_y"
  }
}
