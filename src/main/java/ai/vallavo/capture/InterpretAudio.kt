/*
 * Parses 16-bit PCM WAV byte arrays and detects all-zero sample buffers. The parser walks RIFF
 * chunks and remembers the fmt chunk's fields until a data chunk appears.
 */
package ai.vallavo.capture

internal const val FALLBACK_CAPTURE_SAMPLE_RATE = 48_000

/**
 * Only the first count samples are checked; a count of zero returns true.
 */
internal fun isDigitalSilence(samples: ShortArray, count: Int): Boolean {
    for (index in 0 until count) {
        if (samples[index].toInt() != 0) return false
    }
    return true
}

internal fun parseInterpretWav(data: ByteArray): ParsedInterpretWav? {
    // 44 bytes is the smallest canonical header: RIFF, size, WAVE, fmt and data chunk headers.
    if (data.size < 44 || !data.matchesAscii(0, "RIFF") || !data.matchesAscii(8, "WAVE")) {
        return null
    }

    var offset = 12
    var audioFormat = 0
    var bitsPerSample = 0
    var format: WavPcmFormat? = null
    while (offset + 8 <= data.size) {
        val chunkId = offset
        val chunkSize = data.readUInt32LE(offset + 4)
        val body = offset + 8
        when {
            // Fields sit at fixed offsets from the chunk start: channels at 10, rate at 12, bits
            // at 22. The 24-byte check covers all these reads.
            data.matchesAscii(chunkId, "fmt ") && offset + 24 <= data.size -> {
                audioFormat = data.readUInt16LE(body)
                val channels = data.readUInt16LE(offset + 10)
                val sampleRate = data.readUInt32LE(offset + 12).toInt()
                bitsPerSample = data.readUInt16LE(offset + 22)
                if (channels > 0 && sampleRate > 0) {
                    format = WavPcmFormat(sampleRate = sampleRate, channels = channels)
                }
            }
            // A data chunk before any valid fmt chunk, or in a non-PCM or non-16-bit format,
            // yields null.
            data.matchesAscii(chunkId, "data") -> {
                val pcmFormat = format ?: return null
                if (audioFormat != 1 || bitsPerSample != 16) return null
                // A zero or overrunning size, as in streamed headers, takes the rest of the array
                // as PCM.
                val end = if (chunkSize > 0L && body + chunkSize <= data.size) {
                    (body + chunkSize).toInt()
                } else {
                    data.size
                }
                if (body > end) return null
                return ParsedInterpretWav(
                    format = pcmFormat,
                    pcm = data.copyOfRange(body, end),
                )
            }
        }

        // A zero size would never advance, so it is rejected.
        if (chunkSize <= 0L) return null
        // Odd chunks carry one pad byte: a 17-byte chunk whose body starts at 20 advances to 38,
        // not 37.
        val next = body + chunkSize + (chunkSize % 2L)
        if (next <= offset || next > Int.MAX_VALUE.toLong()) return null
        offset = next.toInt()
    }
    return null
}

private fun ByteArray.matchesAscii(offset: Int, value: String): Boolean {
    if (offset + value.length > size) return false
    return value.indices.all { this[offset + it] == value[it].code.toByte() }
}

private fun ByteArray.readUInt16LE(offset: Int): Int {
    return (this[offset].toInt() and 0xff) or
        ((this[offset + 1].toInt() and 0xff) shl 8)
}

private fun ByteArray.readUInt32LE(offset: Int): Long {
    return (this[offset].toLong() and 0xff) or
        ((this[offset + 1].toLong() and 0xff) shl 8) or
        ((this[offset + 2].toLong() and 0xff) shl 16) or
        ((this[offset + 3].toLong() and 0xff) shl 24)
}
