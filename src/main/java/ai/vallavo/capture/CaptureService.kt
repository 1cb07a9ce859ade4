/*
 * Releases the handles of a detached capture session and carries a session owner through Intent
 * extras. The two Intent extensions write and read the same two keys. A null owner is written as
 * an empty ID with NO_GENERATION, and it reads back as null.
 */
package ai.vallavo.capture

import android.content.Intent
import android.media.AudioRecord
import android.media.projection.MediaProjection
import android.os.Handler
import org.json.JSONObject
import okhttp3.WebSocket

private fun releaseCaptureAudioRecord(record: AudioRecord) {
    try {
        // Stop is attempted only while recording. An IllegalStateException from stop is swallowed
        // so that release still runs.
        if (record.recordingState == AudioRecord.RECORDSTATE_RECORDING) record.stop()
    } catch (_: IllegalStateException) {
    }
    record.release()
}

private fun closeDetachedCaptureResources(
    detached: DetachedCaptureResources,
    handler: Handler,
    stopReason: String
) {
    detached.mailbox?.retire()
    detached.preparationTimeout?.let(handler::removeCallbacks)
    detached.audioThread?.interrupt()
    detached.audioRecord?.let(::releaseCaptureAudioRecord)
    detached.webSocket?.let {
        it.send(JSONObject().put("type", "stop").toString())
        // The stop message is sent before closing with the normal-closure code 1000. The reason is
        // cut to its first 120 characters.
        it.close(1000, stopReason.take(120))
    }
    detached.projection?.let { mediaProjection ->
        detached.projectionCallback?.let { callback ->
            try {
                mediaProjection.unregisterCallback(callback)
            } catch (_: Exception) {
            }
        }
        try {
            mediaProjection.stop()
        } catch (_: Exception) {
        }
    }
    detached.overlay?.remove()
}

fun Intent.withCaptureOwner(owner: CaptureSessionOwner?): Intent {
    putExtra("sessionId", owner?.sessionId.orEmpty())
    return putExtra("serviceGeneration", owner?.generation ?: CaptureSessionOwner.NO_GENERATION)
}

fun Intent.captureOwner(): CaptureSessionOwner? = CaptureSessionOwner.of(
    getStringExtra("sessionId"),
    getLongExtra("serviceGeneration", CaptureSessionOwner.NO_GENERATION)
)
