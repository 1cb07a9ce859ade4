/*
 * Tracks the lifecycle of one capture session generation with one-shot atomic claims, and guards
 * access to its resources. Retirement, stopping and failure each end live work: isLive holds only
 * while none of the three is set, and claimFailure loses once stopping has been claimed. Each
 * claim flag flips at most once through compareAndSet, so at most one caller wins start, audio
 * capture, stop, failure and teardown. Resources are reached either without a lock through ifLive
 * and ifOwning, or under resourceLock. installIfLive and claimTeardown share that lock, so an
 * install cannot interleave with a teardown.
 */
package ai.vallavo.capture

import java.util.concurrent.atomic.AtomicBoolean

internal class CaptureSessionGeneration<R : Any>(
    val owner: CaptureSessionOwner,
    private val resources: R
) {
    val sessionId: String
        get() = owner.sessionId

    private val resourceLock = Any()
    private val retired = AtomicBoolean(false)
    private val tornDown = AtomicBoolean(false)
    private val startClaimed = AtomicBoolean(false)
    private val audioClaimed = AtomicBoolean(false)
    private val stopClaimed = AtomicBoolean(false)
    private val failureClaimed = AtomicBoolean(false)

    @Volatile
    private var audioLoopValue: Boolean = false

    @Volatile
    var captureMode: CaptureSourceMode = CaptureSourceMode.SYSTEM_AUDIO
        private set
    @Volatile
    var sourceLanguage: String = ""
        private set
    @Volatile
    var targetLanguage: String = ""
        private set
    @Volatile
    var muted: Boolean = false
        private set
    @Volatile
    var foregroundStarted: Boolean = false
        private set
    @Volatile
    var stopReason: String = DEFAULT_STOP_REASON
        private set

    val isRetired: Boolean
        get() = retired.get()

    val isStopping: Boolean
        get() = stopClaimed.get()

    val hasFailed: Boolean
        get() = failureClaimed.get()

    val startRequested: Boolean
        get() = startClaimed.get()

    /** True until this generation has been retired. */
    val isOwning: Boolean
        get() = !retired.get()

    /** True while this generation is neither retired, stopping nor failed. */
    val isLive: Boolean
        get() = !retired.get() && !stopClaimed.get() && !failureClaimed.get()

    /**
     * Reports false once the generation stops being live, even if stopAudioLoop was never called.
     */
    val audioLoopRunning: Boolean
        get() = audioLoopValue && isLive

    /**
     * Leaves the other flags alone. After retire, every claim and live check fails, but
     * claimTeardown can still run once.
     */
    internal fun retire() {
        retired.set(true)
        audioLoopValue = false
    }

    fun claimStart(): Boolean {
        if (!isOwning) return false
        return startClaimed.compareAndSet(false, true)
    }

    fun adoptStart(
        mode: CaptureSourceMode,
        sourceLanguage: String,
        targetLanguage: String
    ): Boolean {
        if (!isLive) return false
        captureMode = mode
        this.sourceLanguage = sourceLanguage
        this.targetLanguage = targetLanguage
        return true
    }

    fun markForegroundStarted() {
        if (isOwning) foregroundStarted = true
    }

    fun claimAudioCapture(): Boolean {
        return isLive && audioClaimed.compareAndSet(false, true)
    }

    fun startAudioLoop(): Boolean {
        if (!isLive) return false
        audioLoopValue = true
        return true
    }

    fun stopAudioLoop() {
        audioLoopValue = false
    }

    fun applyMuted(next: Boolean): Boolean {
        // Mute changes are accepted only after claimStart has won and while the generation is
        // still live.
        if (!isLive || !startClaimed.get()) return false
        muted = next
        return true
    }

    fun claimStopping(reason: String): Boolean {
        if (!isOwning) return false
        // Only the first stop claim records its reason. Later callers leave the original
        // stopReason in place and get false.
        if (!stopClaimed.compareAndSet(false, true)) return false
        stopReason = reason
        audioLoopValue = false
        return true
    }

    fun claimFailure(): Boolean {
        // A stop claimed first blocks failure, but a failure claimed first does not block a later
        // claimStopping.
        return isOwning &&
            !stopClaimed.get() &&
            failureClaimed.compareAndSet(false, true)
    }

    fun <T> ifLive(block: (R) -> T): T? = if (isLive) block(resources) else null

    fun <T> ifOwning(block: (R) -> T): T? = if (isOwning) block(resources) else null

    fun <T> withResourceLock(block: (R) -> T): T = synchronized(resourceLock) {
        block(resources)
    }

    fun <T> installIfLive(block: (R) -> T): T? = synchronized(resourceLock) {
        if (isLive) block(resources) else null
    }

    fun <T> claimTeardown(block: (R) -> T): T? {
        // The flag is set before the lock is taken, so a second caller returns null at once
        // instead of waiting on the lock.
        if (!tornDown.compareAndSet(false, true)) return null
        return synchronized(resourceLock) { block(resources) }
    }

    companion object {
        const val DEFAULT_STOP_REASON = "service_stopped"
    }
}
