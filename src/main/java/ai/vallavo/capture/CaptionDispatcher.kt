/*
 * Passes each caption through a gate and stamps accepted ones with an increasing render revision.
 * It sends them to the runtime sink and then to the overlay, but only if the runtime accepts.
 */
package ai.vallavo.capture

import java.util.concurrent.atomic.AtomicLong

class CaptionDispatcher(
    private val runtimeSink: (CaptionPayload) -> Boolean,
    private val overlaySink: (CaptionPayload) -> Unit,
) {
    private val gate = CaptionUpdateGate()
    private val renderRevision = AtomicLong(0)

    fun dispatch(caption: CaptionPayload): Boolean {
        if (!gate.shouldApply(caption)) return false
        val stamped = caption.copy(
            renderRevision = renderRevision.incrementAndGet(),
        )
        if (!runtimeSink(stamped)) return false
        overlaySink(stamped)
        return true
    }
}
