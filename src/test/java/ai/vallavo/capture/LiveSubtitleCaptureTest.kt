/*
 * Tests the live subtitle path. prepareAndroidOverlay returns a session generation that
 * startAndroidCapture passes back. Microphone audio is captioned by a local TranslationServer, and
 * each final caption reaches the transcript snapshot, the overlay's text views and a running
 * capture event. The second test shows a failed start leaving the overlay attached with its error
 * text until the overlay is tapped or stopAndroidCapture runs. After either, no window text is
 * left.
 */
package ai.vallavo.capture

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.translation.TranslationServer

@RunWith(RobolectricTestRunner::class)
class LiveSubtitleCaptureTest {
    @Before
    fun reset() = CaptureRuntime.resetForTests()

    @Test
    fun microphoneCaptionsReachOverlayEventsAndTranscriptAndStopSettles() = TranslationServer().use { server ->
        val url = server.start()
        val device = AndroidDevice()
        device.microphone(AndroidDevice.speech(toneMillis = 800, silenceMillis = 600))
        val generation = device.call(
            "prepareAndroidOverlay",
            mapOf("sessionId" to "s1", "subtitleDisplayMode" to "bilingual", "subtitleFontScale" to "medium"),
        ) as Double
        assertTrue(generation > 0)
        // Lets services started by prepare reach onStartCommand and lets the main looper run
        // before capture starts.
        device.runSystem()
        val start = device.callAsync(
            "startAndroidCapture",
            mapOf(
                "sessionGeneration" to generation, "websocketUrl" to url, "authToken" to "token", "sessionId" to "s1",
                "sourceLanguage" to "en-US", "targetLanguage" to "zh-CN", "subtitleDisplayMode" to "bilingual",
                "subtitleFontScale" to "medium", "captureMode" to "microphone",
            ),
        )
        // The value is read without waiting, so the start has already settled when callAsync
        // returns.
        assertEquals(mapOf("started" to true, "sessionId" to "s1"), start.value)

        @Suppress("UNCHECKED_CAST")
        fun finals() = (device.call("getAndroidTranscriptSnapshot") as Map<String, Any?>)["finals"] as List<Map<String, Any?>>
        assertTrue(device.waitFor { finals().isNotEmpty() })
        val caption = finals().single()
        // An 8000-amplitude sine has an RMS of about 5657, or 20·log10(5657 / 32768) ≈ -15 dBFS,
        // which the pattern's -1\d covers.
        assertTrue(caption["original"].toString(), caption["original"].toString().matches(Regex("""\[en-US] utterance 1: 0\.8\d s at -1\d dBFS""")))
        assertTrue(device.waitFor { caption["translated"] in device.windowTexts() })
        assertTrue(device.events.any { (event, body) -> event == "onCaptureEvent" && body["state"] == "running" && body["lastCaptionAt"] != null })

        // Resolves only after capture has stopped, after which the state reports running as false.
        val stop = device.callAsync("stopAndroidCaptureAndWait")
        assertTrue(device.waitFor { stop.isSettled })
        assertEquals("stopped", stop.value)
        assertEquals(false, (device.call("getAndroidCaptureState") as Map<*, *>)["running"])
    }

    @Test
    fun failedSessionKeepsItsOverlayUntilClosedOrStopped() {
        val device = AndroidDevice()
        fun state() = device.call("getAndroidCaptureState") as Map<*, *>
        fun failSession(sessionId: String) {
            // The generation is passed back exactly as received.
            val generation = device.call("prepareAndroidOverlay", mapOf("sessionId" to sessionId, "subtitleDisplayMode" to "bilingual"))
            device.runSystem()
            device.callAsync(
                "startAndroidCapture",
                mapOf(
                    "sessionGeneration" to generation, "websocketUrl" to "http://127.0.0.1:9/v1/stream", "authToken" to "t",
                    "sessionId" to sessionId, "sourceLanguage" to "en-US", "targetLanguage" to "zh-CN", "captureMode" to "microphone",
                ),
            )
            // The session stops, but its overlay stays attached.
            assertTrue(device.waitFor { state()["state"] == "stopped" && state()["overlayAttached"] == true })
            assertTrue(device.windowTexts().toString(), "WebSocket endpoint must use ws:// or wss://." in device.windowTexts())
        }

        failSession("s1")
        // Taps the window view with that content description.
        device.tap("停止悬浮字幕")
        assertTrue(device.waitFor { device.windowTexts().isEmpty() })
        assertEquals(listOf("stopped", false), listOf(state()["state"], state()["overlayAttached"]))

        failSession("s2")
        // The synchronous stop also detaches the overlay.
        device.call("stopAndroidCapture")
        assertTrue(device.waitFor { device.windowTexts().isEmpty() })
        assertEquals(listOf("stopped", false), listOf(state()["state"], state()["overlayAttached"]))
    }
}
