/*
 * Snapshot of capture health: service and projection state, latest audio, caption and
 * overlay-render times and revisions, queue bucket and terminal code. toMap flattens it into a
 * string-keyed map. It writes projectionPhase and socketQueueBucket as their wireValue strings and
 * keeps terminalCode as null when absent.
 */
package ai.vallavo.capture

data class CaptureHealthMetadata(
  val serviceRunning: Boolean,
  val sessionStartedAt: Double,
  val projectionPhase: ProjectionPhase,
  val lastAudioFrameAt: Double,
  val lastCaptionAt: Double,
  val lastCaptionRevision: Long,
  val oldestPendingCaptionAt: Double,
  val overlayAttached: Boolean,
  val lastOverlayRenderAt: Double,
  val lastOverlayRenderRevision: Long,
  val socketQueueBucket: SocketQueueBucket,
  val terminalCode: String?,
) {
  fun toMap(): Map<String, Any?> = mapOf(
    "serviceRunning" to serviceRunning,
    "sessionStartedAt" to sessionStartedAt,
    "projectionPhase" to projectionPhase.wireValue,
    "lastAudioFrameAt" to lastAudioFrameAt,
    "lastCaptionAt" to lastCaptionAt,
    "lastCaptionRevision" to lastCaptionRevision,
    "oldestPendingCaptionAt" to oldestPendingCaptionAt,
    "overlayAttached" to overlayAttached,
    "lastOverlayRenderAt" to lastOverlayRenderAt,
    "lastOverlayRenderRevision" to lastOverlayRenderRevision,
    "socketQueueBucket" to socketQueueBucket.wireValue,
    "terminalCode" to terminalCode,
  )
}
