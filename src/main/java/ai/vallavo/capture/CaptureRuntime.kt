/*
 * Keeps one process-wide capture snapshot and live transcript, replaces them under a single lock,
 * and pushes each change to listeners as flat map events. Most setters come in two forms: a plain
 * one that edits the snapshot directly, and a "ForSession" one that first checks that the caller's
 * owner matches the snapshot's session id and generation, so an old session cannot change a newer
 * one. start admits an owner only if it equals the reserved owner and is not suppressed or already
 * failed. After that, caption, audio and overlay updates feed the snapshot until the stopping,
 * stopped or error states block further changes. An overlay error is recorded once and held until
 * takeOverlayError hands it to the owner that reported it.
 */
package ai.vallavo.capture

import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicLong

internal object CaptureRuntime {
    /**
     * Counter behind eventSequence in emit; incrementAndGet makes the first event carry 1.0, and
     * every later event of any type is one higher.
     */
    private val sequence = AtomicLong(0)
    /**
     * Copy-on-write lets emit iterate while listeners add or remove themselves; adding the same
     * lambda twice has no effect.
     */
    private val observers = CopyOnWriteArraySet<(Map<String, Any>) -> Unit>()
    private val overlayPreferencesObservers = CopyOnWriteArraySet<(OverlayPreferences) -> Unit>()
    private val overlayErrorObservers = CopyOnWriteArraySet<(OverlayErrorReport) -> Unit>()
    /**
     * Always replaced whole via copy() under the lock, never changed in place, so lock-free
     * readers of snapshot() see one consistent value.
     */
    @Volatile private var snapshot = CaptureSnapshot()
    @Volatile private var transcript = CaptureTranscriptSnapshot()
    // Holds a single overlay error until its owner takes it; cleared after delivery.
    @Volatile private var pendingOverlayError: OverlayErrorReport? = null
    /**
     * start resets the transcript only when this changes, so restarting the same owner keeps its
     * earlier finals.
     */
    @Volatile private var transcriptOwner: CaptureSessionOwner? = null
    /**
     * start and caption refuse this owner; start clears it once a different owner is admitted.
     */
    @Volatile private var transcriptSuppressedOwner: CaptureSessionOwner? = null

    fun snapshot(): CaptureSnapshot = snapshot

    /**
     * Both id and generation must match, e.g. the same id with generation 2 is rejected while the
     * snapshot holds generation 3.
     */
    private fun owns(owner: CaptureSessionOwner): Boolean =
        snapshot.sessionId == owner.sessionId &&
            snapshot.sessionGeneration == owner.generation

    fun transcriptSnapshot(): CaptureTranscriptSnapshot = transcript

    fun addObserver(observer: (Map<String, Any>) -> Unit) {
        observers.add(observer)
    }

    fun removeObserver(observer: (Map<String, Any>) -> Unit) {
        observers.remove(observer)
    }

    fun addOverlayPreferencesObserver(observer: (OverlayPreferences) -> Unit) {
        overlayPreferencesObservers += observer
    }

    fun removeOverlayPreferencesObserver(observer: (OverlayPreferences) -> Unit) {
        overlayPreferencesObservers -= observer
    }

    fun overlayPreferencesChanged(preferences: OverlayPreferences) {
        overlayPreferencesObservers.forEach { it(preferences) }
    }

    fun addOverlayErrorObserver(observer: (OverlayErrorReport) -> Unit) {
        overlayErrorObservers += observer
    }

    fun removeOverlayErrorObserver(observer: (OverlayErrorReport) -> Unit) {
        overlayErrorObservers -= observer
    }

    @Synchronized
    fun reportOverlayError(report: OverlayErrorReport): Boolean {
        // Overlay errors count only while the owning session is still preparing or starting; later
        // failures go through error instead.
        if (report.sessionId.isBlank() ||
            !owns(report.owner) ||
            snapshot.state !in setOf("preparing", "starting")
        ) {
            return false
        }
        // Stored before observers run, so an observer on this thread can already call
        // takeOverlayError, because the lock is reentrant.
        pendingOverlayError = report
        // Publish an error state; the projection phase is left unchanged.
        snapshot = snapshot.copy(
            running = false,
            state = "error",
            reason = report.code,
            lastErrorCode = report.code,
            lastErrorMessage = report.message,
        )
        emit(
            "error",
            mapOf(
                "code" to report.code,
                "message" to report.message,
                "recoverable" to false,
            ),
        )
        emit("state", snapshot.toMap())
        // Runs after both map events, on the reporting thread, while the lock is still held.
        overlayErrorObservers.forEach { it(report) }
        return true
    }

    @Synchronized
    fun takeOverlayError(owner: CaptureSessionOwner): OverlayErrorReport? {
        // A different owner gets null, and the report stays pending for its real owner.
        val report = pendingOverlayError?.takeIf { it.owner == owner } ?: return null
        pendingOverlayError = null
        return report
    }

    @Synchronized
    fun start(
        owner: CaptureSessionOwner,
        reservedOwner: CaptureSessionOwner?,
        captureModeWire: String? = null,
    ): Boolean {
        // owner is non-null, so a null reservation always refuses.
        if (reservedOwner != owner) return false
        val admittedSession = owner.sessionId
        if (transcriptSuppressedOwner == owner) {
            return false
        }
        // Reached only when the suppressed owner is someone else, so admitting this owner lifts
        // that suppression.
        transcriptSuppressedOwner = null
        // The same owner cannot restart after it has reached stopping, stopped or error, or while
        // its own overlay error is still pending.
        if (
            (owns(owner) &&
                snapshot.state in setOf("stopping", "stopped", "error")) ||
            pendingOverlayError?.owner == owner
        ) {
            return false
        }
        // Any error still pending here belongs to another owner (the check above returned
        // otherwise), so this sets it to null.
        pendingOverlayError = pendingOverlayError?.takeIf { it.owner == owner }
        if (transcriptOwner != owner) {
            transcriptOwner = owner
            transcript = CaptureTranscriptSnapshot(sessionId = admittedSession)
        }
        // A fresh snapshot rather than a copy, so every field not passed here takes its
        // constructor default; sessionStartedAt is in seconds with a millisecond fraction.
        snapshot = CaptureSnapshot(
            running = true,
            state = "starting",
            sessionId = admittedSession,
            sessionGeneration = owner.generation,
            sessionStartedAt = System.currentTimeMillis() / 1000.0,
            captureMode = captureModeWire,
        )
        emit("state", snapshot.toMap())
        return true
    }

    @Synchronized
    fun captureMode(owner: CaptureSessionOwner, captureModeWire: String): Boolean {
        if (!owns(owner)) return false
        snapshot = snapshot.copy(captureMode = captureModeWire)
        return true
    }

    @Synchronized
    fun state(state: String, reason: String? = null, muted: Boolean = snapshot.muted) {
        // Once stopping, stopped or in error, only a move to stopped or idle is accepted.
        if (
            snapshot.state in setOf("stopping", "stopped", "error") &&
            state !in setOf("stopped", "idle")
        ) return
        snapshot = snapshot.copy(
            running = state !in setOf("idle", "stopped", "error"),
            state = state,
            reason = reason,
            muted = muted,
        )
        emit("state", snapshot.toMap())
    }

    @Synchronized
    fun stateForSession(
        owner: CaptureSessionOwner,
        state: String,
        reason: String? = null,
        muted: Boolean = snapshot.muted,
    ): Boolean {
        if (!owns(owner)) return false
        state(state, reason, muted)
        return true
    }

    @Synchronized
    fun audioLevel(peak: Int, rms: Double) {
        // Only updates the snapshot; no event is emitted for audio levels.
        if (!snapshot.running || snapshot.state == "stopping") return
        snapshot = snapshot.copy(
            lastPeak = peak,
            lastRms = rms,
            lastAudioFrameAt = System.currentTimeMillis() / 1000.0,
        )
    }

    @Synchronized
    fun audioLevelForSession(owner: CaptureSessionOwner, peak: Int, rms: Double): Boolean =
        owns(owner).also { if (it) audioLevel(peak, rms) }

    @Synchronized
    fun overlayAttached(attached: Boolean) {
        snapshot = snapshot.copy(overlayAttached = attached)
    }

    @Synchronized
    fun overlayAttachedForSession(owner: CaptureSessionOwner, attached: Boolean): Boolean =
        owns(owner).also { if (it) overlayAttached(attached) }

    @Synchronized
    fun overlayRendered() {
        // Treats every caption admitted so far as rendered, with no owner or running check.
        applyOverlayRender(snapshot.lastCaptionRevision)
    }

    @Synchronized
    fun overlayRendered(owner: CaptureSessionOwner, renderRevision: Long): Boolean =
        if (owns(owner) && snapshot.running) {
            applyOverlayRender(renderRevision)
            true
        } else {
            false
        }

    private fun applyOverlayRender(renderRevision: Long) {
        val now = System.currentTimeMillis() / 1000.0
        // max keeps the render revision from going backwards when an older render reports late.
        val renderedRevision = maxOf(snapshot.lastOverlayRenderRevision, renderRevision)
        snapshot = snapshot.copy(
            lastOverlayRenderAt = now,
            lastOverlayRenderRevision = renderedRevision,
            oldestPendingCaptionAt = 0.0.takeIf { renderedRevision >= snapshot.lastCaptionRevision } ?: now,
        )
    }

    @Synchronized
    fun projectionPhase(phase: ProjectionPhase) {
        snapshot = snapshot.copy(projectionPhase = phase.wireValue)
    }

    @Synchronized
    fun projectionPhaseForSession(owner: CaptureSessionOwner, phase: ProjectionPhase): Boolean =
        owns(owner).also { if (it) projectionPhase(phase) }

    @Synchronized
    fun socketQueueBucket(bucket: SocketQueueBucket) {
        snapshot = snapshot.copy(socketQueueBucket = bucket.wireValue)
    }

    @Synchronized
    fun socketQueueBucketForSession(owner: CaptureSessionOwner, bucket: SocketQueueBucket): Boolean =
        owns(owner).also { if (it) socketQueueBucket(bucket) }

    @Synchronized
    fun terminalCode(code: String) {
        snapshot = snapshot.copy(terminalCode = code)
    }

    @Synchronized
    fun terminalCodeForSession(owner: CaptureSessionOwner, code: String): Boolean =
        owns(owner).also { if (it) terminalCode(code) }

    @Synchronized
    fun caption(payload: CaptionPayload): Boolean {
        val currentOwner = currentOwner() ?: return false
        return caption(currentOwner, payload)
    }

    @Synchronized
    fun currentOwner(): CaptureSessionOwner? =
        CaptureSessionOwner.of(snapshot.sessionId, snapshot.sessionGeneration)

    @Synchronized
    fun caption(owner: CaptureSessionOwner, payload: CaptionPayload): Boolean {
        if (
            !owns(owner) ||
            !snapshot.running ||
            snapshot.state == "stopping" ||
            transcriptSuppressedOwner == owner
        ) return false
        val now = System.currentTimeMillis() / 1000.0
        // Like the render revision, the caption revision never decreases.
        val admittedRevision = maxOf(snapshot.lastCaptionRevision, payload.renderRevision)
        snapshot = snapshot.copy(
            lastCaptionAt = now,
            lastCaptionRevision = admittedRevision,
            oldestPendingCaptionAt =
                now.takeIf {
                    // Set only when this caption is ahead of the last render and no pending time
                    // exists yet, so it keeps the time of the oldest caption not yet rendered.
                    admittedRevision > snapshot.lastOverlayRenderRevision &&
                        snapshot.oldestPendingCaptionAt <= 0.0
                } ?: snapshot.oldestPendingCaptionAt,
        )
        val currentTranscript = CaptureCaptionSnapshot(
            payload.original,
            payload.translation,
            payload.isFinal,
            now,
            payload.sequence,
        )
        // Interim captions only replace current; a final with both texts blank is not kept.
        val finals =
            if (payload.isFinal && (payload.original.isNotBlank() || payload.translation.isNotBlank())) {
                transcript.finals + currentTranscript
            } else {
                transcript.finals
            }
        // E.g. 31 finals against a limit of 30 gives overflow 1, and the oldest is dropped;
        // truncated stays true once it is set.
        val overflow = finals.size - MAX_LIVE_SUBTITLE_FINALS
        transcript = transcript.copy(
            sessionId = transcript.sessionId,
            current = currentTranscript,
            finals = if (overflow > 0) finals.drop(overflow) else finals,
            truncated = transcript.truncated || overflow > 0,
        )
        emit(
            "caption",
            mapOf(
                "sequence" to (payload.sequence ?: 0.0),
                "original" to payload.original,
                "translation" to payload.translation,
                "isFinal" to payload.isFinal,
                "sourceLanguage" to payload.sourceLanguage,
                "targetLanguage" to payload.targetLanguage,
                "receivedAt" to now,
            ),
        )
        return true
    }

    @Synchronized
    fun error(code: String, message: String, recoverable: Boolean = false): Boolean {
        // Accepted from any other state, including an existing error, whose code and message are
        // overwritten.
        if (snapshot.state in setOf("stopping", "stopped")) return false
        snapshot = snapshot.copy(
            running = false,
            state = "error",
            reason = code,
            lastErrorCode = code,
            lastErrorMessage = message,
        )
        emit("error", mapOf("code" to code, "message" to message, "recoverable" to recoverable))
        emit("state", snapshot.toMap())
        return true
    }

    @Synchronized
    fun errorForSession(owner: CaptureSessionOwner, code: String, message: String, recoverable: Boolean = false): Boolean =
        if (!owns(owner)) false else error(code, message, recoverable)

    @Synchronized
    fun clearTranscript(owner: CaptureSessionOwner): Boolean {
        // Either the live session owner or the transcript's owner may clear it.
        if (!owns(owner) && transcriptOwner != owner) return false
        // Suppression blocks further captions and any restart of this owner, so cleared text
        // cannot come back.
        transcriptSuppressedOwner = owner
        transcriptOwner = null
        transcript = CaptureTranscriptSnapshot()
        return true
    }

    @Synchronized
    fun clearCurrentTranscript(): Boolean {
        // With no owner at all, the transcript is still wiped, but false is returned because no
        // suppression is recorded.
        val owner = currentOwner() ?: transcriptOwner ?: run {
            transcript = CaptureTranscriptSnapshot()
            transcriptOwner = null
            return false
        }
        return clearTranscript(owner)
    }

    @Synchronized
    internal fun resetForTests() {
        snapshot = CaptureSnapshot()
        transcript = CaptureTranscriptSnapshot()
        transcriptOwner = null
        transcriptSuppressedOwner = null
        pendingOverlayError = null
    }

    private fun emit(type: String, payload: Map<String, Any?>) {
        // The capacity leaves room for the three added keys, which overwrite any payload entries
        // with the same names.
        val event = HashMap<String, Any?>(payload.size + 3).apply {
            putAll(payload)
            put("type", type)
            put("eventSequence", sequence.incrementAndGet().toDouble())
            put("timestamp", System.currentTimeMillis() / 1000.0)
        }
        @Suppress("UNCHECKED_CAST")
        observers.forEach { it(event as Map<String, Any>) }
    }
}

/*
 * Reason strings and the transcript size limit used by the capture runtime, plus a check for
 * expiring a capture left in preparation.
 */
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
