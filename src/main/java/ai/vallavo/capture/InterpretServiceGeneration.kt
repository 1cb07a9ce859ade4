/*
 * Monotonic counter: begin starts a new generation, and owns tells whether a given one is still
 * current.
 */
package ai.vallavo.capture

import java.util.concurrent.atomic.AtomicLong

internal object InterpretServiceGeneration {
    private val current = AtomicLong(0)

    fun begin(): Long = current.incrementAndGet()

    fun owns(owned: Long): Boolean = current.get() == owned

    fun snapshot(): Long = current.get()
}
