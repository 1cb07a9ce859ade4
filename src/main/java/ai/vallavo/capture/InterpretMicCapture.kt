/*
 * One interpretation session: streams 20 ms microphone frames to the interpretation WebSocket,
 * reports captions, input levels, errors and the close as events, and plays the translated speech
 * that the server sends back as WAV. start() settles its callback once, when the microphone runs
 * or the session fails to open. stop() closes the socket normally; terminate() cancels it and
 * stays silent. Both release everything before their completion runs.
 */
package ai.vallavo.capture

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import java.util.concurrent.Executors
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * Events reach onEvent from OkHttp's listener thread, the audio thread and the callers of stop().
 * finish() is the only place that sets finished and releases the handles. emit() stops forwarding
 * once finish() has set that flag.
 */
class InterpretMicCapture(
    private val context: Context,
    private val onEvent: (Event) -> Unit,
) {
    /**
     * The token goes both into the socket request and into the configuration message sent on open.
     * sessionId goes only into the request.
     */
    data class StartOptions(
        val endpoint: String,
        val token: String,
        val sourceLanguage: String,
        val targetLanguage: String,
        val sessionId: String,
    )

    /**
     * Handed to the start callback when the session ends before the microphone runs, or when the
     * options cannot form a request.
     */
    data class Rejection(val code: String, val message: String)

    sealed class Event {
        /**
         * The parser's fields are passed through unchanged, and sequence stays null when the
         * parser gives none.
         */
        data class Caption(val original: String, val translated: String, val isFinal: Boolean, val sequence: Double?) : Event()
        /**
         * The RMS of a resampled frame divided by Short.MAX_VALUE, clamped to 0..1. It is 0 while
         * paused.
         */
        data class Level(val level: Double) : Event()
        data class Error(val code: String, val message: String) : Event()
        /**
         * The reason is the server's close reason, or one of server_closed, socket_failed or
         * user_stopped.
         */
        data class Closed(val reason: String) : Event()
    }

    /**
     * Guards finished, startCallback, webSocket, record, thread and track.
     */
    private val lock = Any()
    /**
     * paused and running are volatile because the audio thread reads them each frame without
     * taking the lock.
     */
    @Volatile private var paused = false
    @Volatile private var running = false
    private var finished = false
    /**
     * Non-null only between start() and the moment startMicrophone or finish takes it. Whichever
     * takes it first calls it exactly once.
     */
    private var startCallback: ((Rejection?) -> Unit)? = null
    private var webSocket: WebSocket? = null
    private var record: AudioRecord? = null
    private var thread: Thread? = null
    private var track: AudioTrack? = null
    /**
     * A single thread, so WAV replies play one at a time in arrival order.
     */
    private val playback = Executors.newSingleThreadExecutor()

    fun start(options: StartOptions, callback: (Rejection?) -> Unit) {
        val request = try {
            buildWebSocketRequest(options.endpoint, options.token, options.sessionId)
        } catch (error: IllegalArgumentException) {
            // This runs on the caller's thread before any state changes, so the instance stays
            // unfinished.
            callback(Rejection("interpret_bad_options", error.message ?: "同声传译服务地址无效。"))
            return
        }
        synchronized(lock) {
            // A finished instance is not reused, and this path returns without opening a socket.
            if (finished) return
            startCallback = callback
        }
        val socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // The configuration is queued before the audio thread exists, so it precedes every
                // PCM frame on the socket.
                webSocket.send(buildStreamingConfigurationMessage(options.sourceLanguage, options.targetLanguage, options.token))
                startMicrophone(webSocket)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val caption = CaptionMessageParser.parse(text) ?: return
                emit(Event.Caption(caption.original, caption.translation, caption.isFinal, caption.sequence))
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // Binary frames that do not parse as a supported WAV are dropped. Playback is
                // handed to the executor so the listener thread never blocks on AudioTrack.write.
                val wav = parseInterpretWav(bytes.toByteArray()) ?: return
                playback.execute { play(wav) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                // With a start still pending, the callback gets interpret_closed. Otherwise a
                // Closed event carries the server's reason.
                finish(Rejection("interpret_closed", reason.ifBlank { "同声传译服务已断开。" }), Event.Closed(reason.ifBlank { "server_closed" }), cancel = false)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                val message = t.message ?: "无法连接同声传译服务。"
                // Emitted before finish() sets finished, so a failure during start delivers both
                // this Error and the rejection.
                emit(Event.Error("interpret_socket_failed", message))
                finish(Rejection("interpret_start_failed", message), Event.Closed("socket_failed"), cancel = true)
            }
        })
        // Listener callbacks may already have run finish(), which saw webSocket as null. In that
        // case the socket is cancelled here instead of being stored.
        synchronized(lock) {
            if (finished) socket.cancel() else webSocket = socket
        }
    }

    /**
     * Only the flag changes. The audio thread keeps reading the microphone, sends nothing and
     * reports level 0.
     */
    fun setPaused(paused: Boolean, completion: () -> Unit) {
        this.paused = paused
        completion()
    }

    fun stop(completion: () -> Unit) {
        // The stop message goes out before finish() closes the socket with 1000 and the reason
        // user_stopped.
        synchronized(lock) { webSocket }?.send(JSONObject().put("type", "stop").toString())
        finish(Rejection("interpret_start_failed", "采集在启动完成前被停止。"), Event.Closed("user_stopped"), cancel = false)
        completion()
    }

    fun terminate(completion: () -> Unit) {
        // closed is null, so no Closed event is sent. A pending start is still rejected.
        finish(Rejection("interpret_start_failed", "采集已终止。"), null, cancel = true)
        completion()
    }

    private fun startMicrophone(webSocket: WebSocket) {
        // The microphone is opened outside the lock. If finish() runs meanwhile, the record is
        // released below instead of stored.
        val opened = openCaptureAudioRecord(null, CAPTURE_SAMPLE_RATE)
            ?: openCaptureAudioRecord(null, FALLBACK_CAPTURE_SAMPLE_RATE)
        if (opened == null) {
            finish(Rejection("interpret_mic_unavailable", "无法打开麦克风。"), null, cancel = true)
            return
        }
        // Because thread is set under the lock before finished can flip, finish() either sees this
        // thread or this block sees finished. A started thread is never missed.
        val callback = synchronized(lock) {
            if (finished) {
                opened.release()
                return
            }
            record = opened
            running = true
            thread = Thread({ streamAudio(webSocket, opened) }, "vallavo-interpret-audio").also { it.start() }
            startCallback.also { startCallback = null }
        }
        // The callback is invoked outside the lock. null tells the caller the microphone is
        // running.
        callback?.invoke(null)
    }

    private fun streamAudio(webSocket: WebSocket, record: AudioRecord) {
        record.startRecording()
        val rate = record.sampleRate
        val resampler = if (rate == CAPTURE_SAMPLE_RATE) null else LinearPcmResampler(rate, CAPTURE_SAMPLE_RATE)
        // One 20 ms frame at the record's own rate: 16000 × 20 / 1000 = 320 samples, or 960 at
        // 48000 Hz.
        val frame = ShortArray(rate * PCM_FRAME_MILLIS / 1000)
        var frames = 0
        var silentMillis = 0
        // finish() clears running and interrupts this thread. Either one ends the loop.
        while (running && !Thread.currentThread().isInterrupted) {
            val read = try {
                record.read(frame, 0, frame.size)
            } catch (_: IllegalStateException) {
                break
            }
            if (read <= 0) {
                // A negative read is an error code and ends streaming. Zero reads are retried.
                if (read < 0) break
                continue
            }
            // Three seconds of exact zeros means another app holds the microphone.
            silentMillis = if (isDigitalSilence(frame, read)) silentMillis + PCM_FRAME_MILLIS else 0
            // The test is equality, so each unbroken silent run reports once, after 3000 / 20 =
            // 150 frames. Any non-silent frame resets the count.
            if (silentMillis == SILENCE_REPORT_MS) {
                emit(Event.Error("interpret_mic_silent", "麦克风只返回静音，可能被其他应用占用。"))
            }
            val samples = resampler?.push(frame, read) ?: frame.copyOf(read)
            // read is positive here, so only the resampler's output can be empty.
            if (samples.isEmpty()) continue
            // Every fifth frame that has samples, or about every 100 ms. The count keeps advancing
            // while paused.
            if (++frames % LEVEL_EVERY_FRAMES == 0) {
                // For example, a sine of amplitude 8000 has an RMS of about 5657, which gives a
                // level of about 0.17.
                val level = if (paused) 0.0 else PcmFrameEncoder.metrics(samples, samples.size).rms / Short.MAX_VALUE
                emit(Event.Level(level.coerceIn(0.0, 1.0)))
            }
            // Paused frames are dropped, not queued.
            if (!paused) webSocket.send(PcmFrameEncoder.encodeLittleEndian(samples, samples.size).toByteString())
        }
    }

    private fun play(wav: ParsedInterpretWav) {
        // Any channel count other than 2 plays as mono.
        val channelMask = if (wav.format.channels == 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO
        // The track is reused only when its rate and channel count match. Otherwise a new track is
        // built and started, and the old one is released. All of this happens under the lock, so
        // finish() cannot release a track while it is being swapped.
        val output = synchronized(lock) {
            if (finished) return
            track?.takeIf { it.sampleRate == wav.format.sampleRate && it.channelCount == wav.format.channels }
                ?: AudioTrack.Builder()
                    .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(wav.format.sampleRate).setChannelMask(channelMask).build())
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build()
                    .also { next -> track?.release(); track = next; next.play() }
        }
        // In stream mode this blocks until the PCM is queued. It runs on the playback thread,
        // outside the lock.
        output.write(wav.pcm, 0, wav.pcm.size)
    }

    /** Settles a pending start with [rejection], or else reports [closed]; releases every handle once. */
    private fun finish(rejection: Rejection, closed: Event.Closed?, cancel: Boolean) {
        val callback: ((Rejection?) -> Unit)?
        synchronized(lock) {
            // Later calls return here, so handles are released once, and only the first caller's
            // rejection or Closed event is delivered.
            if (finished) return
            finished = true
            running = false
            callback = startCallback.also { startCallback = null }
        }
        // Waits up to 500 ms for the audio thread to leave read() before the record is released.
        thread?.let { it.interrupt(); it.join(JOIN_TIMEOUT_MS) }
        record?.let(::releaseCaptureAudioRecord)
        // cancel() drops the socket at once. close() sends code 1000 with the reason cut to 120
        // characters.
        webSocket?.let { if (cancel) it.cancel() else it.close(1000, closed?.reason?.take(120)) }
        // Interrupts a running play() and discards WAVs still queued.
        playback.shutdownNow()
        synchronized(lock) { track?.release(); track = null }
        // Exactly one outcome is delivered. For example, stop() before onOpen gives the callback
        // interpret_start_failed and sends no Closed event.
        if (callback != null) callback(rejection) else closed?.let(onEvent)
    }

    private fun emit(event: Event) {
        // Events are dropped once finish() has set finished. The Closed event bypasses this check.
        if (!synchronized(lock) { finished }) onEvent(event)
    }

    private companion object {
        const val LEVEL_EVERY_FRAMES = 5
        const val SILENCE_REPORT_MS = 3_000
        const val JOIN_TIMEOUT_MS = 500L
        /**
         * A single client shared by every instance.
         */
        val client = OkHttpClient()
    }
}
