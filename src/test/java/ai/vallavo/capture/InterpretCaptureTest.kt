/*
 * End-to-end tests of the interpret path, run through HaloCapture's async functions against a
 * local TranslationServer, with AndroidDevice feeding the microphone. One test speaks a tone,
 * waits for captions, speaker output and levels, then stops and expects a single user_stopped
 * close. The other test uses an endpoint whose server is already closed, and expects the start to
 * reject and no service to be left running.
 */
package ai.vallavo.capture

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.translation.TranslationServer

@RunWith(RobolectricTestRunner::class)
class InterpretCaptureTest {
    @Before
    fun reset() = CaptureRuntime.resetForTests()

    private fun AndroidDevice.interpretEvents(type: String) =
        events.filter { (event, body) -> event == "onInterpretEvent" && body["type"] == type }.map { it.second }

    @Test
    fun microphoneIsInterpretedCaptionedAndSpokenUntilStopped() = TranslationServer().use { server ->
        val url = server.start()
        val device = AndroidDevice()
        // A 1.2 s tone followed by 0.8 s of silence, so the server sees one finished utterance.
        device.microphone(AndroidDevice.speech(toneMillis = 1200, silenceMillis = 800))
        val start = device.callAsync(
            "startInterpretCapture",
            mapOf("endpoint" to url, "token" to "token", "sourceLanguage" to "en-US", "targetLanguage" to "Chinese", "sessionId" to "i1"),
        )
        assertTrue(device.waitFor { start.isSettled })
        assertNull(start.code)
        assertTrue(device.isRunning(InterpretMicService::class.java))

        assertTrue(device.waitFor { device.interpretEvents("caption").any { it["isFinal"] == true } })
        val captions = device.interpretEvents("caption")
        // The first caption is partial. The final caption's translation names the target language
        // and the 1.2 s length.
        assertEquals(false, captions.first()["isFinal"])
        assertTrue(captions.last()["translated"].toString().startsWith("[Chinese] utterance 1: 1.2"))
        // The reply is the 1.2 s utterance as 16-bit PCM.
        assertTrue(device.waitFor { device.playedBytes.get() >= 1200 * 32 })
        // The 8000-amplitude tone gives a level of about 5657 / 32767 ≈ 0.17.
        assertTrue(device.interpretEvents("level").any { it["level"] as Double > 0.1 })

        val stop = device.callAsync("stopInterpretCapture")
        assertTrue(device.waitFor { stop.isSettled })
        assertEquals(listOf("user_stopped"), device.interpretEvents("closed").map { it["reason"] })
        // Delivers the service stop before checking it.
        device.runSystem()
        assertFalse(device.isRunning(InterpretMicService::class.java))
    }

    @Test
    fun refusedConnectionRejectsTheStartAndStopsTheService() {
        // The server is closed right after start, so the connection is refused.
        val closedEndpoint = TranslationServer().let { server -> server.start().also { server.close() } }
        val device = AndroidDevice()
        val start = device.callAsync(
            "startInterpretCapture",
            mapOf("endpoint" to closedEndpoint, "token" to "token", "sessionId" to "i2"),
        )
        assertTrue(device.waitFor { start.isSettled })
        assertEquals("interpret_start_failed", start.code)
        assertFalse(device.isRunning(InterpretMicService::class.java))
        // Deactivation still resolves true after a failed start.
        assertEquals("resolved true", device.callAsync("deactivateInterpretAudioSession").toString())
    }
}
