/*
 * Coalesces captions offered from any thread and hands them to render through post, which runs
 * drain later. offer merges each caption into a single pending slot, and the scheduled flag keeps
 * at most one drain queued. drain empties the slot, renders any preserved final before the latest
 * caption, and queues another drain if more captions arrived. After retire, offers are ignored and
 * pending captions are discarded.
 */
package ai.vallavo.capture

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal class CaptionRenderMailbox(
    private val render: (CaptionPayload) -> Unit,
    private val post: (Runnable) -> Boolean,
) {
    private val retired = AtomicBoolean(false)
    private val scheduled = AtomicBoolean(false)
    private val pending = AtomicReference<PendingCaptions?>(null)
    private val drainRunnable = Runnable { drain() }

    fun offer(caption: CaptionPayload) {
        if (retired.get()) return
        // Coalesce pending captions, but never drop a final caption that an interim one would overwrite.
        pending.updateAndGet { current ->
            if (current == null) {
                PendingCaptions(preservedFinal = null, latest = caption)
            } else if (caption.isFinal) {
                PendingCaptions(preservedFinal = null, latest = caption)
            } else if (current.latest.isFinal) {
                PendingCaptions(
                    preservedFinal = current.preservedFinal ?: current.latest,
                    latest = caption,
                )
            } else {
                current.copy(latest = caption)
            }
        }
        // If post rejects the runnable, the flag is cleared so a later offer can try to schedule
        // again.
        if (scheduled.compareAndSet(false, true) && !post(drainRunnable)) {
            scheduled.set(false)
        }
    }

    private fun drain() {
        if (retired.get()) {
            scheduled.set(false)
            pending.set(null)
            return
        }
        val drained = pending.getAndSet(null)
        // The flag is cleared before rendering so that an offer made during render queues a new
        // drain. The check below handles an offer that races this reset.
        scheduled.set(false)
        if (drained != null) {
            drained.preservedFinal?.let(render)
            render(drained.latest)
        }
        if (
            pending.get() != null &&
            scheduled.compareAndSet(false, true) &&
            !post(drainRunnable)
        ) {
            scheduled.set(false)
        }
    }

    fun retire() {
        retired.set(true)
        pending.set(null)
    }

    private data class PendingCaptions(
        val preservedFinal: CaptionPayload? = null,
        val latest: CaptionPayload,
    )
}
