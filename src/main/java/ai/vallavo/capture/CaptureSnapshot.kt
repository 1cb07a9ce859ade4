/*
 * Holds an immutable status record of the capture runtime and flattens it into a string-keyed map,
 * the shape that capture-telemetry observers receive. Every field has a default, so a no-argument
 * construction yields an idle, not-running snapshot with zeroed timestamps and counters and null
 * optional fields.
 */
package ai.vallavo.capture

/**
 * Timestamps are Doubles, while revisions and the session generation are Longs. A null marks a
 * field with nothing to report, such as no session, no error or no projection phase.
 */
data class CaptureSnapshot(
    val running: Boolean = false,
    val state: String = "idle",
    val reason: String? = null,
    val muted: Boolean = false,
    val sessionId: String? = null,
    val sessionGeneration: Long = 0L,
    val sessionStartedAt: Double = 0.0,
    val lastPeak: Int = 0,
    val lastRms: Double = 0.0,
    val lastCaptionAt: Double = 0.0,
    val lastCaptionRevision: Long = 0L,
    val oldestPendingCaptionAt: Double = 0.0,
    val lastErrorCode: String? = null,
    val lastErrorMessage: String? = null,
    val captureMode: String? = null,
    val projectionPhase: String? = null,
    val lastAudioFrameAt: Double = 0.0,
    // Overlay & socket health.
    val overlayAttached: Boolean = false,
    val lastOverlayRenderAt: Double = 0.0,
    val lastOverlayRenderRevision: Long = 0L,
    val socketQueueBucket: String? = null,
    val terminalCode: String? = null,
) {
    /**
     * Builds a new map on each call, keyed by the property names. It appends a derived
     * healthVerdict, the wireValue of classifyCaptureHealth applied to this snapshot's metadata.
     * sessionGeneration has no entry.
     */
    fun toMap(): Map<String, Any?> =
        mapOf(
            "running" to running,
            "state" to state,
            "reason" to reason,
            "muted" to muted,
            "sessionId" to sessionId,
            "sessionStartedAt" to sessionStartedAt,
            "lastPeak" to lastPeak,
            "lastRms" to lastRms,
            "lastCaptionAt" to lastCaptionAt,
            "lastCaptionRevision" to lastCaptionRevision,
            "oldestPendingCaptionAt" to oldestPendingCaptionAt,
            "lastErrorCode" to lastErrorCode,
            "lastErrorMessage" to lastErrorMessage,
            "captureMode" to captureMode,
            "projectionPhase" to projectionPhase,
            "lastAudioFrameAt" to lastAudioFrameAt,
            "overlayAttached" to overlayAttached,
            "lastOverlayRenderAt" to lastOverlayRenderAt,
            "lastOverlayRenderRevision" to lastOverlayRenderRevision,
            "socketQueueBucket" to socketQueueBucket,
            "terminalCode" to terminalCode,
            "healthVerdict" to classifyCaptureHealth(captureHealthMetadata(this)).wireValue,
        )
}
