/*
 * The app's start: runs MainApplication and MainActivity under Robolectric beside the stand-in
 * translation server, feeds a 16-bit PCM WAV file to the microphone, and plays the JavaScript
 * side: it calls HaloCapture's functions by name and prints their results and the module's events.
 *
 *   mvn -q test -Dtest=StartApp -Dwav=speech.wav [-Dmode=capture|interpret] [-Dsource=en-US] [-Dtarget=zh-CN]
 *
 * Not named *Test, so the plain test run leaves it out.
 */
package ai.vallavo.capture

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.translation.TranslationServer

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run(): Unit = TranslationServer().use { server ->
        val url = server.start()
        val wav = File(System.getProperty("wav") ?: error("Give the microphone's input: -Dwav=file.wav"))
        val microphone = microphoneSamples(wav)
        val source = System.getProperty("source", "en-US")
        val target = System.getProperty("target", "zh-CN")
        val device = AndroidDevice()
        device.microphone(microphone)
        device.appContext.addEventListener { _, event, body -> println("event $event $body") }
        val listenMillis = microphone.size * 1000L / CAPTURE_SAMPLE_RATE + 1500

        fun call(function: String, vararg args: Any?) = device.call(function, *args).also { println("$function -> $it") }
        fun callAndWait(function: String, vararg args: Any?) =
            device.callAsync(function, *args).also { device.waitFor { it.isSettled }; println("$function -> $it") }

        println("server $url; microphone ${wav.name}, ${listenMillis - 1500} ms")
        if (System.getProperty("mode", "capture") == "interpret") {
            callAndWait(
                "startInterpretCapture",
                mapOf("endpoint" to url, "token" to "token", "sourceLanguage" to source, "targetLanguage" to target, "sessionId" to "interpret-1"),
            )
            device.waitFor(listenMillis) { false }
            callAndWait("stopInterpretCapture")
            println("speaker played ${device.playedBytes.get()} bytes")
        } else {
            val generation = call("prepareAndroidOverlay", mapOf("sessionId" to "capture-1", "subtitleDisplayMode" to "bilingual"))
            device.runSystem()
            callAndWait(
                "startAndroidCapture",
                mapOf(
                    "sessionGeneration" to generation, "websocketUrl" to url, "authToken" to "token", "sessionId" to "capture-1",
                    "sourceLanguage" to source, "targetLanguage" to target, "subtitleDisplayMode" to "bilingual",
                    "subtitleFontScale" to "medium", "captureMode" to "microphone",
                ),
            )
            device.waitFor(listenMillis) { false }
            println("overlay shows ${device.windowTexts()}")
            call("getAndroidTranscriptSnapshot")
            callAndWait("stopAndroidCaptureAndWait")
            call("getAndroidCaptureState")
        }
    }

    /** The WAV's first channel at the capture rate, 16 kHz. */
    private fun microphoneSamples(wav: File): ShortArray {
        val parsed = parseInterpretWav(wav.readBytes()) ?: error("${wav.name} is not a 16-bit PCM WAV file")
        val pcm = ByteBuffer.wrap(parsed.pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val channels = parsed.format.channels
        val samples = ShortArray(pcm.remaining() / channels) { pcm.get(it * channels) }
        val rate = parsed.format.sampleRate
        return if (rate == CAPTURE_SAMPLE_RATE) samples else LinearPcmResampler(rate, CAPTURE_SAMPLE_RATE).push(samples, samples.size)
    }
}
