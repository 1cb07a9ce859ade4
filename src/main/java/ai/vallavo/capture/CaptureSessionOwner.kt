/*
 * Validates session owners built from Intent extras or from the JavaScript bridge, where numbers
 * arrive as doubles.
 */
package ai.vallavo.capture

/**
 * Identity of one capture service instance: a session ID together with a
 * generation number.
 */
data class CaptureSessionOwner(
    val sessionId: String,
    val generation: Long
) {
    /** Short label for ownership diagnostics that leaves out the session ID. */
    fun diagnosticLabel(): String = "generation#$generation"

    companion object {
        const val NO_GENERATION = 0L
        /** Largest integer losslessly representable by the JavaScript bridge. */
        const val MAX_SAFE_BRIDGE_GENERATION = 9_007_199_254_740_991L

        fun of(sessionId: String?, generation: Long): CaptureSessionOwner? {
            val safeSession = sessionId?.takeIf(String::isNotBlank)
            // Blank IDs and generations of zero or below yield null, so NO_GENERATION never names
            // a real owner.
            if (safeSession == null || generation <= NO_GENERATION) return null
            return CaptureSessionOwner(safeSession, generation)
        }

        fun fromBridge(sessionId: String?, generation: Double): CaptureSessionOwner? {
            // Above MAX_SAFE_BRIDGE_GENERATION, a double may no longer stand for one exact
            // integer.
            if (!generation.isFinite() || generation <= 0.0 ||
                generation > MAX_SAFE_BRIDGE_GENERATION.toDouble()
            ) {
                return null
            }
            val wireGeneration = generation.toLong()
            // Rejects fractional values: 3.5 becomes 3, compares unequal, and so returns null,
            // while 3.0 passes.
            if (wireGeneration.toDouble() != generation) return null
            return of(sessionId, wireGeneration)
        }
    }
}
