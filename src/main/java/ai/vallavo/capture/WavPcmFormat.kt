/*
 * Holds a WAV PCM stream's sample rate and channel count.
 */
package ai.vallavo.capture

data class WavPcmFormat(
  val sampleRate: Int,
  val channels: Int,
)
