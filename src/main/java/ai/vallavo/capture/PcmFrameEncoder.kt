/*
 * Turns 16-bit PCM samples into little-endian bytes and measures a frame's level. Both functions
 * read only the first count samples. Metrics need at least one sample, while encoding allows zero.
 */
package ai.vallavo.capture

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.sqrt

internal object PcmFrameEncoder {
  fun encodeLittleEndian(samples: ShortArray, count: Int): ByteArray {
    require(count in 0..samples.size)
    // Two bytes per sample, so a count of 0 gives an empty array.
    val bytes = ByteArray(count * 2)
    ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples, 0, count)
    return bytes
  }

  fun metrics(samples: ShortArray, count: Int): PcmMetrics {
    // The lower bound of 1 keeps the mean square from dividing by zero.
    require(count in 1..samples.size)
    var peak = 0
    var sumSquares = 0.0
    for (index in 0 until count) {
      val sample = samples[index].toInt()
      val magnitude = if (sample == Short.MIN_VALUE.toInt()) 32768 else abs(sample)
      if (magnitude > peak) peak = magnitude
      val value = sample.toDouble()
      sumSquares += value * value
    }
    // Samples [3, -4] give peak 4 and rms sqrt((9+16)/2) ≈ 3.54.
    return PcmMetrics(peak = peak, rms = sqrt(sumSquares / count))
  }
}
