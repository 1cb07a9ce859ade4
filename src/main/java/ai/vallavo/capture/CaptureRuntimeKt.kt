/*
 * Reason strings and the transcript size limit used by the capture runtime, plus a check for
 * expiring a capture left in preparation.
 */
@file:JvmName("CaptureRuntimeKt")

package ai.vallavo.capture

internal const val CAPTURE_REASON_REQUESTING_STREAMING_SESSION =
    "requesting_streaming_session"
internal const val CAPTURE_REASON_AWAITING_PROJECTION_CONSENT =
    "awaiting_projection_consent"
/**
 * caption drops the oldest finals past this count and marks the transcript truncated.
 */
internal const val MAX_LIVE_SUBTITLE_FINALS = 30

/**
 * True only for a capture still preparing under the expected session id
 * that is not waiting on projection consent.
 */
internal fun shouldExpirePreparedCapture(
    snapshot: CaptureSnapshot,
    expectedSessionId: String,
): Boolean =
    snapshot.state == "preparing" &&
        snapshot.sessionId == expectedSessionId &&
        snapshot.reason != CAPTURE_REASON_AWAITING_PROJECTION_CONSENT
