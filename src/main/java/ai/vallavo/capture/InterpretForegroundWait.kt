package ai.vallavo.capture

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Settles a wait exactly once. Either claim wins, or the daemon timer fires after timeoutMs and
 * calls onTimeout with this instance. The shared settled flag picks the winner. Both paths shut
 * the timer down, and claim returns false if the timeout already fired.
 */
internal class InterpretForegroundWait(
    timeoutMs: Long,
    private val onTimeout: (InterpretForegroundWait) -> Unit,
) {
    private val settled = AtomicBoolean(false)
    private val timer = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "vallavo-interpret-fg-wait").apply { isDaemon = true }
    }

    init {
        timer.schedule({ expire() }, timeoutMs, TimeUnit.MILLISECONDS)
    }

    internal fun expire() {
        try {
            if (settled.compareAndSet(false, true)) onTimeout(this)
        } finally {
            timer.shutdownNow()
        }
    }

    fun claim(): Boolean {
        val won = settled.compareAndSet(false, true)
        timer.shutdownNow()
        return won
    }
}
