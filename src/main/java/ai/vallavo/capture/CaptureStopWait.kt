/*
 * Waits for a capture stop to settle by racing snapshot polls from observer ticks against a
 * one-shot daemon timer. Both paths go through one atomic flag, so onSettled runs once. The timer
 * is armed at construction, so the deadline counts from creation, and settling shuts the timer
 * down.
 */
package ai.vallavo.capture

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One-shot stop-settlement watcher: polls the capture snapshot on observer ticks and resolves
 * exactly once — [CaptureStopOutcome.STOPPED] when the runtime reports it is not running, or
 * [CaptureStopOutcome.TIMED_OUT] after [timeoutMs]. The caller supplies [snapshot] (runtime
 * status read) and [onSettled] (invoked once with the outcome).
 */
class CaptureStopWait(
    timeoutMs: Long,
    private val snapshot: () -> CaptureSnapshot,
    private val onSettled: (CaptureStopWait, CaptureStopOutcome) -> Unit,
) {
    private val settled = AtomicBoolean(false)
    private val timer: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "vallavo-capture-stop-wait").apply { isDaemon = true }
        }

    init {
        timer.schedule({ expire() }, timeoutMs, TimeUnit.MILLISECONDS)
    }

    /** Attach as a capture-telemetry observer; every snapshot either confirms the stop or no-ops. */
    val observer: (Map<String, Any?>) -> Unit = { poll() }

    fun isSettled(): Boolean = settled.get()

    /** True once [snapshot] reports the runtime not running; a still-running snapshot leaves the wait open. */
    fun poll(): Boolean {
        // snapshot() is read on the calling thread for each poll. A running snapshot leaves the
        // timer armed.
        if (snapshot().running) return false
        return settle(CaptureStopOutcome.STOPPED)
    }

    internal fun expire(): Boolean = settle(CaptureStopOutcome.TIMED_OUT)

    /** Resolves once; later calls (including the pending timer tick) are no-ops. */
    fun settle(outcome: CaptureStopOutcome): Boolean {
        // compareAndSet lets exactly one of a poll and the timer win when they race. The loser
        // returns false without calling onSettled.
        if (!settled.compareAndSet(false, true)) return false
        timer.shutdownNow()
        onSettled(this, outcome)
        return true
    }
}
