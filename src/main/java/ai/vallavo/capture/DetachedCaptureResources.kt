package ai.vallavo.capture

import android.media.AudioRecord
import android.media.projection.MediaProjection
import okhttp3.WebSocket

/**
 * Android capture resources detached from a session so that the overlay,
 * mailbox, WebSocket, projection and microphone can be released.
 */
internal class DetachedCaptureResources(
    val overlay: FloatingSubtitleOverlay?,
    val mailbox: CaptionRenderMailbox?,
    val webSocket: WebSocket?,
    val projection: MediaProjection?,
    val projectionCallback: MediaProjection.Callback?,
    val audioRecord: AudioRecord?,
    val audioThread: Thread?,
    val preparationTimeout: Runnable?,
)
