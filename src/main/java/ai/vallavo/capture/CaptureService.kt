/*
 * The foreground service behind live subtitles. PREPARE_OVERLAY claims the reserved generation
 * and shows the floating overlay; START streams microphone or playback audio to the caption
 * WebSocket and feeds the captions it sends back to the runtime and the overlay; SET_MUTED,
 * RESET_OVERLAY_POSITION and STOP act only for the owner that still holds the generation. Below
 * it, the helpers that release the handles of a detached capture session and carry a session
 * owner through Intent extras. The two Intent extensions write and read the same two keys. A null
 * owner is written as an empty ID with NO_GENERATION, and it reads back as null.
 */
package ai.vallavo.capture

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import org.json.JSONObject
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString

class CaptureService : Service() {
    private val handler = Handler(Looper.getMainLooper())

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val owner = intent?.captureOwner()
        when (intent?.action) {
            ACTION_PREPARE_OVERLAY -> owner?.let { prepareOverlay(it, intent) }
            ACTION_START -> owner?.let { start(it, intent) }
            ACTION_SET_MUTED -> owner?.let { setMuted(it, intent.getBooleanExtra("muted", false)) }
            ACTION_RESET_OVERLAY_POSITION -> registry.lease(owner)?.ifLive { it.overlay?.resetPosition() }
            ACTION_STOP -> stopSession(owner, "user_stopped")
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        registry.currentOwner()?.let { stopSession(it, CaptureSessionGeneration.DEFAULT_STOP_REASON) }
        super.onDestroy()
    }

    private fun prepareOverlay(owner: CaptureSessionOwner, intent: Intent) {
        val claim = registry.claim(owner) { CaptureSessionResources() } ?: return
        claim.retired?.let { retired -> retired.claimTeardown { close(it.detachAll(), "replaced") } }
        if (claim.adopted) return
        val generation = claim.generation
        val preferences = OverlayPreferencesStore(this).initialize(
            intent.getStringExtra("subtitleDisplayMode"),
            intent.getStringExtra("subtitleFontScale"),
        )
        val overlay = FloatingSubtitleOverlay(
            this,
            onClose = { stopSession(owner, "overlay_closed") },
            onToggleMute = { setMuted(owner, !generation.muted) },
            preferences,
        )
        if (!overlay.show()) {
            CaptureRuntime.errorForSession(owner, "overlay_unavailable", "无法显示悬浮字幕窗口。")
            stopSession(owner, "overlay_unavailable")
            return
        }
        CaptureRuntime.overlayAttachedForSession(owner, true)
        // A prepared overlay that never receives START expires, unless it waits on consent.
        val timeout = Runnable {
            if (shouldExpirePreparedCapture(CaptureRuntime.snapshot(), owner.sessionId)) {
                CaptureRuntime.errorForSession(owner, "preparation_timeout", "字幕服务准备超时，请重试。")
                stopSession(owner, "preparation_timeout")
            }
        }
        val preferencesObserver: (OverlayPreferences) -> Unit = { next -> handler.post { overlay.updatePreferences(next) } }
        val errorObserver: (OverlayErrorReport) -> Unit = { report ->
            CaptureRuntime.takeOverlayError(owner)?.let { handler.post { overlay.setError(report.message) } }
        }
        val installed = generation.installIfLive {
            it.overlay = overlay
            it.preparationTimeout = timeout
        }
        if (installed == null) {
            overlay.remove()
            return
        }
        CaptureRuntime.addOverlayPreferencesObserver(preferencesObserver)
        CaptureRuntime.addOverlayErrorObserver(errorObserver)
        observers[owner] = preferencesObserver to errorObserver
        handler.postDelayed(timeout, PREPARATION_TIMEOUT_MS)
    }

    private fun start(owner: CaptureSessionOwner, intent: Intent) {
        val lease = registry.lease(owner) ?: return
        val generation = lease.generation
        val mode = CaptureSourceMode.fromWire(intent.getStringExtra("captureMode"))
        val sourceLanguage = intent.getStringExtra("sourceLanguage").orEmpty()
        val targetLanguage = intent.getStringExtra("targetLanguage").orEmpty()
        if (!generation.claimStart() || !generation.adoptStart(mode, sourceLanguage, targetLanguage)) return
        startForegroundFor(mode)
        generation.markForegroundStarted()
        CaptureRuntime.captureMode(owner, mode.toWire())
        val projection = if (mode == CaptureSourceMode.SYSTEM_AUDIO) {
            val data = intent.getParcelableExtra("resultData", Intent::class.java)
            val manager = getSystemService(MediaProjectionManager::class.java)
            data?.let { manager?.getMediaProjection(intent.getIntExtra("resultCode", 0), it) }
        } else {
            null
        }
        if (mode == CaptureSourceMode.SYSTEM_AUDIO && projection == null) {
            fail(owner, "projection_unavailable", "无法获取屏幕与音频捕获授权。")
            return
        }
        CaptureRuntime.projectionPhaseForSession(owner, if (projection != null) ProjectionPhase.ACTIVE else ProjectionPhase.NONE)
        val projectionCallback = projection?.let {
            object : MediaProjection.Callback() {
                override fun onStop() {
                    CaptureRuntime.projectionPhaseForSession(owner, ProjectionPhase.REVOKED)
                    CaptureRuntime.terminalCodeForSession(owner, "projection_revoked")
                    fail(owner, "projection_revoked", "屏幕与音频捕获已被系统停止。")
                }
            }.also { callback -> it.registerCallback(callback, handler) }
        }
        val request = try {
            buildWebSocketRequest(
                intent.getStringExtra("websocketUrl").orEmpty(),
                intent.getStringExtra("authToken").orEmpty(),
                owner.sessionId,
            )
        } catch (error: IllegalArgumentException) {
            projection?.stop()
            fail(owner, "invalid_endpoint", error.message ?: "字幕服务地址无效。")
            return
        }
        val mailbox = CaptionRenderMailbox(
            render = { caption -> lease.ifLive { it.overlay?.setCaption(caption) }; CaptureRuntime.overlayRendered(owner, caption.renderRevision) },
            post = handler::post,
        )
        val dispatcher = CaptionDispatcher(
            runtimeSink = { CaptureRuntime.caption(owner, it) },
            overlaySink = mailbox::offer,
        )
        val installed = generation.installIfLive {
            it.projection = projection
            it.projectionCallback = projectionCallback
            it.mailbox = mailbox
            it.dispatcher = dispatcher
            it.preparationTimeout?.let(handler::removeCallbacks)
            it.preparationTimeout = null
        }
        if (installed == null) return
        CaptureRuntime.stateForSession(owner, "starting", "connecting")
        val webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send(buildStreamingConfigurationMessage(sourceLanguage, targetLanguage, intent.getStringExtra("authToken").orEmpty()))
                startAudio(lease, webSocket, projection)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val caption = CaptionMessageParser.parse(text) ?: return
                lease.ifLive { dispatcher.dispatch(caption.copy(sourceLanguage = sourceLanguage, targetLanguage = targetLanguage)) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                if (lease.stillOwns() && !generation.isStopping) fail(owner, "socket_closed", reason.ifBlank { "字幕服务已断开。" })
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (lease.stillOwns() && !generation.isStopping) fail(owner, "socket_failed", t.message ?: "无法连接字幕服务。")
            }
        })
        if (generation.installIfLive { it.webSocket = webSocket } == null) webSocket.cancel()
    }

    /** Opens the recorder on the socket's thread and streams 20 ms frames from a thread of its own. */
    private fun startAudio(lease: CaptureEffectLease<CaptureSessionResources>, webSocket: WebSocket, projection: MediaProjection?) {
        val generation = lease.generation
        val owner = lease.owner
        if (!generation.claimAudioCapture()) return
        val record = openCaptureAudioRecord(projection, CAPTURE_SAMPLE_RATE)
            ?: openCaptureAudioRecord(projection, FALLBACK_CAPTURE_SAMPLE_RATE)
        if (record == null) {
            fail(owner, "audio_unavailable", "无法打开音频采集。")
            return
        }
        val thread = Thread({ streamAudio(lease, webSocket, record) }, "vallavo-capture-audio")
        if (generation.installIfLive { it.audioRecord = record; it.audioThread = thread } == null) {
            releaseCaptureAudioRecord(record)
            return
        }
        record.startRecording()
        generation.startAudioLoop()
        CaptureRuntime.stateForSession(owner, "running", "capturing")
        handler.post { lease.ifLive { it.overlay?.setStatus(capturingStatusText(generation.captureMode)) } }
        thread.start()
    }

    private fun streamAudio(lease: CaptureEffectLease<CaptureSessionResources>, webSocket: WebSocket, record: AudioRecord) {
        val generation = lease.generation
        val owner = lease.owner
        val rate = record.sampleRate
        val resampler = if (rate == CAPTURE_SAMPLE_RATE) null else LinearPcmResampler(rate, CAPTURE_SAMPLE_RATE)
        val frame = ShortArray(rate * PCM_FRAME_MILLIS / 1000)
        val monitor = AudioHealthMonitor(generation.captureMode)
        while (generation.audioLoopRunning && !Thread.currentThread().isInterrupted) {
            val read = try {
                record.read(frame, 0, frame.size)
            } catch (_: IllegalStateException) {
                break
            }
            if (read <= 0) {
                if (read < 0) break
                continue
            }
            val samples = resampler?.push(frame, read) ?: frame.copyOf(read)
            if (samples.isEmpty()) continue
            val metrics = PcmFrameEncoder.metrics(samples, samples.size)
            CaptureRuntime.audioLevelForSession(owner, metrics.peak, metrics.rms)
            monitor.observe(metrics.peak, PCM_FRAME_MILLIS, generation.muted)?.let { availability ->
                val presentation = presentAudioAvailability(generation.captureMode, availability)
                handler.post {
                    lease.ifLive {
                        presentation.overlayStatus?.let { status ->
                            it.overlay?.setStatus(status, presentation.placeholderOriginal, presentation.placeholderTranslation)
                        }
                    }
                }
            }
            if (!generation.muted) {
                webSocket.send(PcmFrameEncoder.encodeLittleEndian(samples, samples.size).toByteString())
            }
            CaptureRuntime.socketQueueBucketForSession(owner, socketQueueBucket(webSocket.queueSize()))
        }
    }

    private fun setMuted(owner: CaptureSessionOwner, muted: Boolean) {
        val lease = registry.lease(owner) ?: return
        if (!lease.generation.applyMuted(muted)) return
        val snapshot = CaptureRuntime.snapshot()
        CaptureRuntime.stateForSession(owner, snapshot.state, snapshot.reason, muted)
        handler.post {
            lease.ifLive { it.overlay?.setMuted(muted, capturingStatusText(lease.generation.captureMode)) }
        }
    }

    /** Reports the failure, shows it on the overlay and stops the session with it as the reason. */
    private fun fail(owner: CaptureSessionOwner, code: String, message: String) {
        if (!CaptureRuntime.errorForSession(owner, code, message)) return
        registry.lease(owner)?.ifOwning { it.overlay }?.let { overlay -> handler.post { overlay.setError(message) } }
        handler.post { stopSession(owner, code, keepOverlay = true) }
    }

    /**
     * Only the owner that still holds the live generation stops it; a stale STOP leaves a newer
     * session alone. The overlay of a failed session stays up to show its error until it is closed
     * or stopped: a stop without a live generation removes that owner's kept overlay, or every
     * kept overlay when it names no owner.
     */
    private fun stopSession(owner: CaptureSessionOwner?, reason: String, keepOverlay: Boolean = false) {
        val lease = registry.lease(owner)
        if (owner == null || lease == null) {
            keptOverlays.keys.filter { owner == null || it == owner }.forEach { kept ->
                keptOverlays.remove(kept)?.remove()
                CaptureRuntime.overlayAttachedForSession(kept, false)
            }
            owner?.let { CaptureRuntime.stateForSession(it, "stopped", reason) }
            if (registry.currentOwner() == null) stopSelfNow()
            return
        }
        if (!lease.claimServiceStop(reason)) return
        CaptureRuntime.stateForSession(owner, "stopping", reason)
        val generation = registry.release(owner) ?: return
        generation.claimTeardown { resources ->
            val overlay = if (keepOverlay) resources.overlay.also { resources.overlay = null } else null
            close(resources.detachAll(), reason)
            overlay?.let { kept ->
                kept.setError(CaptureRuntime.snapshot().lastErrorMessage ?: reason)
                keptOverlays[owner] = kept
            }
        }
        if (!keepOverlay) keptOverlays.remove(owner)?.remove()
        observers.remove(owner)?.let { (preferences, error) ->
            CaptureRuntime.removeOverlayPreferencesObserver(preferences)
            CaptureRuntime.removeOverlayErrorObserver(error)
        }
        CaptureRuntime.overlayAttachedForSession(owner, keepOverlay)
        CaptureRuntime.stateForSession(owner, "stopped", reason)
        if (registry.currentOwner() == null) stopSelfNow()
    }

    private fun close(detached: DetachedCaptureResources, reason: String) {
        if (Looper.myLooper() == handler.looper) {
            closeDetachedCaptureResources(detached, handler, reason)
        } else {
            handler.post { closeDetachedCaptureResources(detached, handler, reason) }
        }
    }

    private fun stopSelfNow() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun startForegroundFor(mode: CaptureSourceMode) {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(NOTIFICATION_CHANNEL, "悬浮字幕", NotificationManager.IMPORTANCE_LOW),
        )
        val notification = Notification.Builder(this, NOTIFICATION_CHANNEL)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("VallaVo 悬浮字幕")
            .setContentText(capturingStatusText(mode))
            .setOngoing(true)
            .build()
        val type = when (mode) {
            CaptureSourceMode.MICROPHONE -> ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            CaptureSourceMode.SYSTEM_AUDIO -> ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, type)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    companion object {
        private const val TAG = "HaloCaptureService"
        const val ACTION_PREPARE_OVERLAY = "ai.vallavo.capture.PREPARE_OVERLAY"
        const val ACTION_START = "ai.vallavo.capture.START"
        const val ACTION_STOP = "ai.vallavo.capture.STOP"
        const val ACTION_SET_MUTED = "ai.vallavo.capture.SET_MUTED"
        const val ACTION_RESET_OVERLAY_POSITION = "ai.vallavo.capture.RESET_OVERLAY_POSITION"
        private const val NOTIFICATION_CHANNEL = "vallavo_floating_subtitles"
        private const val NOTIFICATION_ID = 2041
        private const val PREPARATION_TIMEOUT_MS = 60_000L

        private val registry = CaptureGenerationRegistry<CaptureSessionResources>()
        private val client = OkHttpClient()
        private val observers = java.util.concurrent.ConcurrentHashMap<CaptureSessionOwner, Pair<(OverlayPreferences) -> Unit, (OverlayErrorReport) -> Unit>>()
        /** Overlays of failed sessions, left up to show the error until the next stop or close. */
        private val keptOverlays = java.util.concurrent.ConcurrentHashMap<CaptureSessionOwner, FloatingSubtitleOverlay>()

        internal fun currentOwner(): CaptureSessionOwner? = registry.currentOwner()

        internal fun reserveGeneration(sessionId: String): CaptureReservation<CaptureSessionResources>? =
            registry.reserve(sessionId)

        internal fun startReservedRuntime(owner: CaptureSessionOwner): Boolean =
            registry.withReservation(owner) { CaptureRuntime.start(owner, owner) } ?: false

        /** Drops a reservation that was never claimed and tears down the generation it displaced. */
        internal fun abandonReservation(context: Context, reservation: CaptureReservation<CaptureSessionResources>) {
            val retired = registry.abandon(reservation) ?: return
            val handler = Handler(Looper.getMainLooper())
            retired.claimTeardown { resources ->
                val detached = resources.detachAll()
                handler.post { closeDetachedCaptureResources(detached, handler, "reservation_abandoned") }
            }
        }
    }
}

/** Opens a 16-bit mono recorder on the microphone, or on playback audio when a projection is given. */
internal fun openCaptureAudioRecord(projection: MediaProjection?, sampleRate: Int): AudioRecord? {
    val format = AudioFormat.Builder()
        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
        .setSampleRate(sampleRate)
        .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
        .build()
    val bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        .coerceAtLeast(PCM_FRAME_SAMPLES * 2 * 8)
    val record = try {
        val builder = AudioRecord.Builder().setAudioFormat(format).setBufferSizeInBytes(bufferSize)
        if (projection != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setAudioPlaybackCaptureConfig(
                AudioPlaybackCaptureConfiguration.Builder(projection)
                    .addMatchingUsage(android.media.AudioAttributes.USAGE_MEDIA)
                    .addMatchingUsage(android.media.AudioAttributes.USAGE_GAME)
                    .addMatchingUsage(android.media.AudioAttributes.USAGE_UNKNOWN)
                    .build(),
            )
        } else {
            builder.setAudioSource(MediaRecorder.AudioSource.MIC)
        }
        builder.build()
    } catch (error: Exception) {
        Log.w("HaloCaptureService", "AudioRecord at $sampleRate Hz refused: ${error.message}")
        return null
    }
    if (record.state == AudioRecord.STATE_INITIALIZED) return record
    record.release()
    return null
}

internal fun releaseCaptureAudioRecord(record: AudioRecord) {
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
