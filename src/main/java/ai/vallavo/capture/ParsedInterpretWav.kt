/*
 * Pairs a parsed WAV PCM format with its raw PCM bytes.
 */
package ai.vallavo.capture

class ParsedInterpretWav(val format: WavPcmFormat, val pcm: ByteArray)
