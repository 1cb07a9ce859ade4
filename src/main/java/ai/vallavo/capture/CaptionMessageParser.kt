/*
 * Parses a JSON caption message into a CaptionPayload. It returns null for malformed JSON, for
 * types other than translation or interim, for a missing result object, or for an empty non-final
 * caption.
 */
package ai.vallavo.capture

import java.util.Locale
import org.json.JSONObject

object CaptionMessageParser {
    fun parse(text: String): CaptionPayload? {
        val root = try {
            JSONObject(text)
        } catch (_: Exception) {
            return null
        }
        val type = root.optString("type").lowercase(Locale.ROOT)
        if (type !in setOf("translation", "interim")) return null
        val result = root.optJSONObject("result") ?: return null
        val recognized = result.optString("recognized")
        val translated = result.optString("translated")
        // When the field is absent, isFinal defaults to true for translation messages and false
        // for interim ones.
        val isFinal = result.optBoolean("isFinal", type == "translation")
        if (recognized.isBlank() && translated.isBlank() && !isFinal) return null
        // A non-numeric or non-finite timestamp gives a null sequence.
        val sequence = (result.opt("timestamp") as? Number)?.toDouble()?.takeIf { it.isFinite() }
        return CaptionPayload(
            sequence = sequence,
            original = recognized,
            translation = translated,
            isFinal = isFinal,
            sourceLanguage = null,
            targetLanguage = null,
        )
    }
}
