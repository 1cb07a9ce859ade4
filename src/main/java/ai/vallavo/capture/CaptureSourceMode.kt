/*
 * Converts the capture source between this enum and its wire strings, with lenient parsing of
 * incoming values.
 */
package ai.vallavo.capture

/** Capture source the normalized `source` field advertises to the backend. */
enum class CaptureSourceMode {
    SYSTEM_AUDIO,
    MICROPHONE;

    /** Canonical `source` wire value. */
    fun toWire(): String =
        when (this) {
            SYSTEM_AUDIO -> WIRE_SYSTEM_AUDIO
            MICROPHONE -> WIRE_MICROPHONE
        }

    companion object {
        const val WIRE_SYSTEM_AUDIO = "system_audio"
        const val WIRE_MICROPHONE = "microphone"

        /** Parse an incoming `source` value; any unrecognised value routes to SYSTEM_AUDIO. */
        fun fromWire(raw: String?) =
            when (raw) {
                // Only the exact microphone string matches. Null, blank or differently cased input
                // becomes SYSTEM_AUDIO, so fromWire followed by toWire returns the input only for
                // the two known values.
                WIRE_MICROPHONE -> MICROPHONE
                else -> SYSTEM_AUDIO
            }
    }
}
