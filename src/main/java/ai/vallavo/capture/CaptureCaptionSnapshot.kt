/*
 * Carries one caption's original and translated text, finality and time, and converts it to a map
 * that gets a "seq" entry only when sequence is non-null.
 */
package ai.vallavo.capture

data class CaptureCaptionSnapshot(
  val original: String,
  val translated: String,
  val isFinal: Boolean,
  val at: Double,
  val sequence: Double?,
) {
  fun toMap(): Map<String, Any> = buildMap {
    put("original", original)
    put("translated", translated)
    put("isFinal", isFinal)
    put("at", at)
    if (sequence != null) {
      put("seq", sequence)
    }
  }
}
