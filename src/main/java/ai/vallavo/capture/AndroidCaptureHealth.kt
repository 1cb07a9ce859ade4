/*
 * Turns a raw capture snapshot into typed health metadata, then into one verdict.
 * captureHealthMetadata maps the snapshot's wire strings onto enums, falling back to NONE and
 * EMPTY for unknown values. classifyCaptureHealth then checks that metadata against the wall clock
 * in a fixed priority order. Timestamps are seconds as doubles, and zero or less means never seen.
 */
package ai.vallavo.capture

private const val AUDIO_STALE_SECONDS = 6.0
private const val RENDER_STALE_SECONDS = 5.0

/**
 * Both bounds are inclusive: 1024 bytes is EMPTY, 1025 is NORMAL, 131072 is still NORMAL and
 * 131073 is HIGH.
 */
fun socketQueueBucket(queueSizeBytes: Long): SocketQueueBucket = when {
    queueSizeBytes <= 1024L -> SocketQueueBucket.EMPTY
    queueSizeBytes <= 131_072L -> SocketQueueBucket.NORMAL
    else -> SocketQueueBucket.HIGH
}

fun captureHealthMetadata(snapshot: CaptureSnapshot): CaptureHealthMetadata = CaptureHealthMetadata(
    serviceRunning = snapshot.running,
    sessionStartedAt = snapshot.sessionStartedAt,
    projectionPhase = ProjectionPhase.entries.firstOrNull {
        it.wireValue == snapshot.projectionPhase
    } ?: ProjectionPhase.NONE,
    lastAudioFrameAt = snapshot.lastAudioFrameAt,
    lastCaptionAt = snapshot.lastCaptionAt,
    lastCaptionRevision = snapshot.lastCaptionRevision,
    oldestPendingCaptionAt = snapshot.oldestPendingCaptionAt,
    overlayAttached = snapshot.overlayAttached,
    lastOverlayRenderAt = snapshot.lastOverlayRenderAt,
    lastOverlayRenderRevision = snapshot.lastOverlayRenderRevision,
    socketQueueBucket = SocketQueueBucket.entries.firstOrNull {
        it.wireValue == snapshot.socketQueueBucket
    } ?: SocketQueueBucket.EMPTY,
    terminalCode = snapshot.terminalCode,
)

fun classifyCaptureHealth(metadata: CaptureHealthMetadata): CaptureHealthVerdict {
    // Seconds with a fraction, so it compares directly with the snapshot timestamps.
    val now = System.currentTimeMillis() / 1000.0
    // Terminal and revoked states win over every freshness check, and either the code or the
    // projection phase can make the verdict PROJECTION_REVOKED.
    if (metadata.terminalCode != null) {
        return if (metadata.terminalCode == "projection_revoked" ||
            metadata.projectionPhase == ProjectionPhase.REVOKED
        ) CaptureHealthVerdict.PROJECTION_REVOKED else CaptureHealthVerdict.TERMINAL
    }
    if (metadata.projectionPhase == ProjectionPhase.REVOKED) {
        return CaptureHealthVerdict.PROJECTION_REVOKED
    }
    if (!metadata.serviceRunning) return CaptureHealthVerdict.TERMINAL
    // Within the first six seconds of a session, for example one started 4 s ago, missing audio or
    // captions reads as STARTING, not as a failure.
    val starting = metadata.sessionStartedAt > 0.0 &&
        now - metadata.sessionStartedAt <= AUDIO_STALE_SECONDS
    if (starting && (metadata.lastAudioFrameAt <= 0.0 || metadata.lastCaptionAt <= 0.0)) {
        return CaptureHealthVerdict.STARTING
    }
    if (metadata.lastAudioFrameAt <= 0.0) {
        return if (starting) CaptureHealthVerdict.STARTING else CaptureHealthVerdict.SOURCE_UNAVAILABLE
    }
    if (now - metadata.lastAudioFrameAt > AUDIO_STALE_SECONDS) {
        return CaptureHealthVerdict.SOURCE_UNAVAILABLE
    }
    // Queue pressure is reported only once audio is known to be fresh.
    if (metadata.socketQueueBucket == SocketQueueBucket.HIGH) {
        return CaptureHealthVerdict.TRANSPORT_DEGRADED
    }
    if (metadata.lastCaptionAt <= 0.0) {
        return if (starting) CaptureHealthVerdict.STARTING else CaptureHealthVerdict.CAPTION_STALLED
    }
    if (now - metadata.lastCaptionAt > AUDIO_STALE_SECONDS) {
        return CaptureHealthVerdict.CAPTION_STALLED
    }
    // A detached overlay counts as a stalled render as well.
    if (metadata.overlayAttached &&
        !(metadata.lastOverlayRenderRevision < metadata.lastCaptionRevision &&
            metadata.oldestPendingCaptionAt > 0.0 &&
            now - metadata.oldestPendingCaptionAt > RENDER_STALE_SECONDS)
    ) {
        // Unless renders lag the overlay is healthy: render revision 3 behind caption revision 5,
        // with the oldest pending caption 7 s old, passes the five-second limit and falls through.
        return CaptureHealthVerdict.HEALTHY
    }
    return CaptureHealthVerdict.OVERLAY_RENDER_STALLED
}
