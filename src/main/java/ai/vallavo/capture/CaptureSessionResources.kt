/*
 * Holds the mutable handles of one capture session so they can be moved out in one step and closed
 * elsewhere. detachAll hands every handle except the dispatcher to a DetachedCaptureResources
 * value and nulls all fields. A second call therefore yields an empty set, and nothing is released
 * twice through this holder.
 */
package ai.vallavo.capture

import android.media.AudioRecord
import android.media.projection.MediaProjection
import okhttp3.WebSocket

/** Owning handles of one capture session that can be detached together. */
internal class CaptureSessionResources {
    @Volatile var overlay: FloatingSubtitleOverlay? = null
    @Volatile var mailbox: CaptionRenderMailbox? = null
    @Volatile var dispatcher: CaptionDispatcher? = null
    @Volatile var webSocket: WebSocket? = null
    @Volatile var projection: MediaProjection? = null
    @Volatile var projectionCallback: MediaProjection.Callback? = null
    @Volatile var audioRecord: AudioRecord? = null
    @Volatile var audioThread: Thread? = null
    @Volatile var preparationTimeout: Runnable? = null

    /**
     * Takes the recorder and thread and clears them, so audio can be shut down on its own while
     * the rest stays attached.
     */
    fun detachAudio(): Pair<AudioRecord?, Thread?> {
        val detachedAudioRecord = audioRecord
        val detachedAudioThread = audioThread
        audioRecord = null
        audioThread = null
        return detachedAudioRecord to detachedAudioThread
    }

    fun detachAll(): DetachedCaptureResources {
        val (detachedAudioRecord, detachedAudioThread) = detachAudio()
        return DetachedCaptureResources(
            overlay = overlay,
            mailbox = mailbox,
            webSocket = webSocket,
            projection = projection,
            projectionCallback = projectionCallback,
            audioRecord = detachedAudioRecord,
            audioThread = detachedAudioThread,
            preparationTimeout = preparationTimeout
        ).also {
            overlay = null
            mailbox = null
            // The dispatcher is cleared but not carried over, so nothing closes it on detach.
            dispatcher = null
            webSocket = null
            projection = null
            projectionCallback = null
            preparationTimeout = null
        }
    }
}
