/*
 * Decides whether a caption is applied. It rejects a sequence that goes backwards, and an interim
 * caption after a non-empty final at the same sequence or with no sequence. The last sequence and
 * finality are kept between calls.
 */
package ai.vallavo.capture

class CaptionUpdateGate {
    private var latestTimestamp: Double? = null
    private var latestWasFinal = false

    fun shouldApply(payload: CaptionPayload): Boolean {
        val timestamp = payload.sequence
        val previousTimestamp = latestTimestamp
        // An empty final caption does not block later interim captions.
        val empty = payload.isFinal &&
            payload.original.isBlank() &&
            payload.translation.isBlank()
        if (timestamp != null) {
            if (previousTimestamp != null && timestamp < previousTimestamp) return false
            // For example, after a final at 5.0, an interim at 5.0 is rejected, but one at 6.0 is
            // applied.
            if (previousTimestamp != null && timestamp == previousTimestamp && latestWasFinal && !payload.isFinal) {
                return false
            }
            latestTimestamp = timestamp
            latestWasFinal = payload.isFinal && !empty
            return true
        }
        if (latestWasFinal && !payload.isFinal) return false
        latestWasFinal = payload.isFinal && !empty
        return true
    }
}
