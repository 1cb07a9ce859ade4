/*
 * Tracks whether captured audio is usable from successive peak readings and reports only changes
 * of state. Each observe call either grows silence counters by the window length or clears them on
 * a loud peak. The source mode picks which counter marks the source silent or unavailable.
 */
package ai.vallavo.capture

class AudioHealthMonitor(
    private val mode: CaptureSourceMode = CaptureSourceMode.SYSTEM_AUDIO,
) {
    private var heardSignal = false
    private var silentMillis = 0
    private var digitalZeroMillis = 0
    private var state = AudioAvailability.CAPTURING

    fun observe(
        peak: Int,
        windowMillis: Int,
        mutedByUser: Boolean,
    ): AudioAvailability? {
        val nextState = when {
            // While muted, the silence counters are left untouched.
            mutedByUser -> AudioAvailability.MUTED_BY_USER
            peak >= SILENCE_PEAK_THRESHOLD -> {
                heardSignal = true
                silentMillis = 0
                digitalZeroMillis = 0
                AudioAvailability.CAPTURING
            }
            else -> {
                silentMillis += windowMillis
                // Only an unbroken run of exact-zero peaks grows this, and a quiet nonzero peak
                // resets it while silentMillis keeps growing.
                digitalZeroMillis = if (peak == 0) digitalZeroMillis + windowMillis else 0
                when (mode) {
                    CaptureSourceMode.SYSTEM_AUDIO ->
                        if (!heardSignal && silentMillis >= 5_000) {
                            AudioAvailability.SOURCE_UNAVAILABLE
                        } else if (heardSignal && silentMillis >= 2_000) {
                            AudioAvailability.SOURCE_SILENT
                        } else {
                            state
                        }
                    CaptureSourceMode.MICROPHONE ->
                        if (digitalZeroMillis >= 5_000) {
                            AudioAvailability.SOURCE_UNAVAILABLE
                        } else if (silentMillis >= 2_000) {
                            AudioAvailability.SOURCE_SILENT
                        } else {
                            state
                        }
                }
            }
        }
        // Null means unchanged, so callers act only on transitions.
        if (nextState == state) return null
        state = nextState
        return nextState
    }

    fun current(): AudioAvailability = state
}
