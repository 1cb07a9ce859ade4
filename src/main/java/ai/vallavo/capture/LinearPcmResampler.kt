/*
 * Streaming linear-interpolation resampler for a single run of 16-bit samples. The read position
 * and the last sample carry over between push calls, so interpolation spans chunk boundaries.
 */
package ai.vallavo.capture

import kotlin.math.floor
import kotlin.math.roundToInt

internal class LinearPcmResampler(
    inputRate: Int,
    outputRate: Int,
) {
    private val step = inputRate.toDouble() / outputRate.toDouble()
    private var nextPosition = 0.0
    private var previousSample: Short = 0

    init {
        require(inputRate > 0 && outputRate > 0) { "Sample rates must be positive." }
    }

    fun push(samples: ShortArray, count: Int): ShortArray {
        require(count in 0..samples.size)
        if (count == 0) return shortArrayOf()
        // Upper bound on outputs: count divided by step, plus slack for the carried fractional
        // position.
        val out = ShortArray((count.toDouble() / step).toInt() + 2)
        var written = 0
        while (true) {
            val position = nextPosition
            val left = floor(position).toInt()
            if (left >= count) break
            val fraction = position - left
            // A point needing a right neighbour beyond this chunk is deferred to the next push.
            if (fraction > 0.0 && left + 1 >= count) break
            // A negative left index, left from rebasing, refers to the previous chunk's last
            // sample.
            val a = if (left < 0) previousSample.toInt() else samples[left].toInt()
            val sample = if (fraction == 0.0) {
                a
            } else {
                val b = samples[left + 1].toInt()
                (a + (b - a) * fraction).roundToInt()
            }
            out[written++] = sample.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
            nextPosition += step
        }
        previousSample = samples[count - 1]
        // Rebases onto the next chunk. With step 3 and count 10, positions 0, 3, 6 and 9 are
        // emitted, and 12 becomes 2.
        nextPosition -= count
        return if (written == out.size) out else out.copyOf(written)
    }
}
