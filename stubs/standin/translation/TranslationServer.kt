/*
 * Stand-in for the speech-translation service that live subtitles and interpretation stream to.
 * It is no recogniser: it speaks the same protocol on 127.0.0.1 (a {"type":"config"} message,
 * then 16 kHz 16-bit little-endian mono PCM frames, then {"type":"stop"}) and describes what it
 * hears. Each stretch of sound louder than the voice threshold is one utterance: while it lasts,
 * interim captions give its length and level so far; when 300 ms of quiet (or stop) ends it, a
 * final translation caption is sent, followed by the utterance's own audio as a WAV reply, the
 * stand-in's "translated speech". Run main() to serve until killed; it prints the ws:// address.
 */
package standin.translation

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.log10
import kotlin.math.sqrt
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

class TranslationServer : AutoCloseable {
    private val server = MockWebServer()

    fun start(port: Int = 0): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.requestUrl?.queryParameter("token").isNullOrBlank()) MockResponse().setResponseCode(401)
                else MockResponse().withWebSocketUpgrade(Session())
        }
        server.start(java.net.InetAddress.getByName("127.0.0.1"), port)
        return "ws://127.0.0.1:${server.port}/v1/stream"
    }

    override fun close() = server.shutdown()

    private inner class Session : WebSocketListener() {
        private var source = "?"
        private var target = "?"
        private var receivedSamples = 0L
        private var utterances = 0
        private val utterance = ByteArrayOutputStream()
        private var utteranceStart = -1L
        private var sumSquares = 0.0
        private var quietSamples = 0
        private var lastInterimAt = 0

        override fun onOpen(webSocket: WebSocket, response: Response) = Unit

        @Synchronized
        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = JSONObject(text)
            when (message.optString("type")) {
                "config" -> message.getJSONObject("config").let {
                    source = it.optString("sourceLanguage")
                    target = it.optString("targetLanguage")
                }
                "stop" -> endUtterance(webSocket)
            }
        }

        @Synchronized
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val samples = ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            while (samples.hasRemaining()) {
                val chunk = ShortArray(minOf(CHUNK_SAMPLES, samples.remaining())).also { samples.get(it) }
                val rms = sqrt(chunk.sumOf { it.toDouble() * it } / chunk.size)
                if (rms >= VOICE_RMS) {
                    if (utteranceStart < 0) utteranceStart = receivedSamples
                    quietSamples = 0
                } else if (utteranceStart >= 0) {
                    quietSamples += chunk.size
                }
                if (utteranceStart >= 0) {
                    chunk.forEach { utterance.write(it.toInt() and 0xff); utterance.write(it.toInt() shr 8 and 0xff) }
                    sumSquares += chunk.sumOf { it.toDouble() * it }
                }
                receivedSamples += chunk.size
                when {
                    quietSamples >= END_QUIET_SAMPLES -> endUtterance(webSocket)
                    utteranceStart >= 0 && utterance.size() / 2 - lastInterimAt >= INTERIM_EVERY_SAMPLES -> {
                        lastInterimAt = utterance.size() / 2
                        webSocket.send(caption("interim", false, lastInterimAt))
                    }
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        private fun endUtterance(webSocket: WebSocket) {
            if (utteranceStart < 0) return
            // The quiet that ended the utterance is not part of it.
            val voiced = utterance.toByteArray().let { it.copyOf(it.size - quietSamples * 2) }
            webSocket.send(caption("translation", true, voiced.size / 2))
            webSocket.send(wav(voiced).toByteString())
            utterances++
            utterance.reset()
            utteranceStart = -1
            sumSquares = 0.0
            quietSamples = 0
            lastInterimAt = 0
        }

        private fun caption(type: String, isFinal: Boolean, samples: Int): String {
            val seconds = "%.2f".format(java.util.Locale.ROOT, samples / SAMPLE_RATE.toDouble())
            val dbfs = "%.0f".format(java.util.Locale.ROOT, 20 * log10(sqrt(sumSquares / samples) / Short.MAX_VALUE))
            val number = utterances + 1
            return JSONObject()
                .put("type", type)
                .put(
                    "result",
                    JSONObject()
                        .put("recognized", "[$source] utterance $number: $seconds s at $dbfs dBFS")
                        .put("translated", "[$target] utterance $number: $seconds s at $dbfs dBFS")
                        .put("isFinal", isFinal)
                        .put("timestamp", utteranceStart * 1000 / SAMPLE_RATE),
                )
                .toString()
        }
    }

    companion object {
        const val SAMPLE_RATE = 16_000
        private const val CHUNK_SAMPLES = SAMPLE_RATE / 50
        private const val VOICE_RMS = 500.0
        private const val END_QUIET_SAMPLES = SAMPLE_RATE * 3 / 10
        private const val INTERIM_EVERY_SAMPLES = SAMPLE_RATE / 2

        /** A canonical 44-byte-header WAV around 16 kHz mono 16-bit PCM. */
        fun wav(pcm: ByteArray): ByteArray = ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
            .putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(pcm.size).put(pcm)
            .array()

        @JvmStatic
        fun main(args: Array<String>) {
            val server = TranslationServer()
            println(server.start(args.firstOrNull()?.toInt() ?: 0))
            Thread.currentThread().join()
        }
    }
}
