/*
 * Persists the overlay's normalized geometry in private SharedPreferences, with one set of four
 * keys per orientation. Portrait or landscape is chosen from the viewport's shape. save clamps
 * values before writing them. load rejects out-of-range data and erases it, so callers then fall
 * back to OverlayGeometryMath defaults.
 */
package ai.vallavo.capture

import android.content.Context
import android.graphics.Rect
import androidx.core.content.edit

class OverlayGeometryStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun load(viewport: Rect): NormalizedOverlayGeometry? {
        val prefix = prefix(viewport)
        val keys = listOf(KEY_X, KEY_Y, KEY_WIDTH, KEY_HEIGHT).map { "$prefix.$it" }
        // Null is returned only when none of the four keys exist; a partly saved set fills its
        // gaps with default fractions instead.
        if (keys.none(preferences::contains)) return null
        val geometry = NormalizedOverlayGeometry(
            x = readFloat(keys[0]) ?: OverlayGeometryMath.DEFAULT.x,
            y = readFloat(keys[1]) ?: OverlayGeometryMath.DEFAULT.y,
            width = readFloat(keys[2]) ?: OverlayGeometryMath.DEFAULT.width,
            height = readFloat(keys[3]) ?: OverlayGeometryMath.DEFAULT.height,
        )
        // Position must lie in 0..1 inclusive, while size must be above 0 and at most 1, matching
        // what save writes. For example, a stored width of 1.5 fails and wipes all four keys for
        // that orientation.
        val validPosition = geometry.x.isFinite() &&
            geometry.x in 0f..1f &&
            geometry.y.isFinite() &&
            geometry.y in 0f..1f
        val validSize = geometry.width.isFinite() &&
            geometry.width > 0f &&
            geometry.width <= 1f &&
            geometry.height.isFinite() &&
            geometry.height > 0f &&
            geometry.height <= 1f
        if (!validPosition || !validSize) {
            // Drop corrupt values so the next load falls back to the defaults.
            clearOrientation(prefix)
            return null
        }
        return geometry
    }

    fun save(viewport: Rect, geometry: NormalizedOverlayGeometry) {
        val prefix = prefix(viewport)
        val fallback = OverlayGeometryMath.DEFAULT
        // Example: x 1.3 is stored as 1.0 and a NaN width as the default 0.9, so load's checks
        // pass on the next read.
        val safe = NormalizedOverlayGeometry(
            x = geometry.x.takeIf(Float::isFinite)?.coerceIn(0f, 1f) ?: fallback.x,
            y = geometry.y.takeIf(Float::isFinite)?.coerceIn(0f, 1f) ?: fallback.y,
            width = geometry.width.takeIf { it.isFinite() && it > 0f }?.coerceIn(0f, 1f) ?: fallback.width,
            height = geometry.height.takeIf { it.isFinite() && it > 0f }?.coerceIn(0f, 1f) ?: fallback.height,
        )
        // apply queues the write in the background, so a load straight after reads the in-memory
        // values.
        preferences.edit()
            .putFloat("$prefix.$KEY_X", safe.x)
            .putFloat("$prefix.$KEY_Y", safe.y)
            .putFloat("$prefix.$KEY_WIDTH", safe.width)
            .putFloat("$prefix.$KEY_HEIGHT", safe.height)
            .apply()
    }

    /**
     * Only x and y are removed in both orientations, so a later load still finds the size keys and
     * returns the saved size with the default position.
     */
    fun resetPosition() {
        preferences.edit {
            listOf(PORTRAIT, LANDSCAPE).forEach { prefix ->
                remove("$prefix.$KEY_X"); remove("$prefix.$KEY_Y")
            }
        }
    }

    fun reset() {
        preferences.edit { clear() }
    }

    /**
     * A square viewport counts as landscape.
     */
    private fun prefix(viewport: Rect): String =
        if (viewport.width() >= viewport.height()) LANDSCAPE else PORTRAIT

    // A value stored with another type makes getFloat throw; it is treated as missing.
    private fun readFloat(key: String): Float? = if (preferences.contains(key)) {
        runCatching { preferences.getFloat(key, Float.NaN) }.getOrNull()
    } else null

    private fun clearOrientation(prefix: String) {
        preferences.edit()
            .remove("$prefix.$KEY_X")
            .remove("$prefix.$KEY_Y")
            .remove("$prefix.$KEY_WIDTH")
            .remove("$prefix.$KEY_HEIGHT")
            .apply()
    }

    companion object {
        /**
         * Keys are stored as orientation plus field, such as portrait.x.
         */
        private const val PREFERENCES = "vallavo_floating_subtitle_geometry_v2"
        private const val PORTRAIT = "portrait"
        private const val LANDSCAPE = "landscape"
        private const val KEY_X = "x"
        private const val KEY_Y = "y"
        private const val KEY_WIDTH = "width"
        private const val KEY_HEIGHT = "height"
    }
}
