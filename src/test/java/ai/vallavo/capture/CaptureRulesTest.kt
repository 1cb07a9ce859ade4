/*
 * Robolectric tests of four rule sets. The first covers how audio availability becomes overlay
 * status and placeholders. The second covers how the runtime snapshot records session start and
 * audio levels for its owner only. The third covers how overlay geometry is normalized, restored
 * and kept per orientation. The fourth covers how interpreter WAV replies are parsed. The helpers
 * at the end build RIFF bytes chunk by chunk, so a test can reorder chunks or misstate a size.
 * resetForTests runs before each test so runtime state from one test does not reach the next.
 */
package ai.vallavo.capture

import android.graphics.Rect
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CaptureRulesTest {
    @Before
    fun reset() = CaptureRuntime.resetForTests()

    @Test
    fun audioAvailabilityPresentationDependsOnStateAndMode() {
        // The same unavailable state yields a different reason in each mode, and both carry
        // placeholder texts.
        val systemUnavailable = presentAudioAvailability(CaptureSourceMode.SYSTEM_AUDIO, AudioAvailability.SOURCE_UNAVAILABLE)
        val micUnavailable = presentAudioAvailability(CaptureSourceMode.MICROPHONE, AudioAvailability.SOURCE_UNAVAILABLE)
        assertEquals("opt_out_or_drm", systemUnavailable.reason)
        assertEquals("microphone_suppressed", micUnavailable.reason)
        assertTrue(listOf(systemUnavailable, micUnavailable).all { it.placeholderOriginal != null && it.placeholderTranslation != null })

        val muted = presentAudioAvailability(CaptureSourceMode.MICROPHONE, AudioAvailability.MUTED_BY_USER)
        // Muting compares as a whole value, with a null last field.
        assertEquals(AudioAvailabilityPresentation("muted", "user_muted", null), muted)
        assertEquals("playback_silent", presentAudioAvailability(CaptureSourceMode.SYSTEM_AUDIO, AudioAvailability.SOURCE_SILENT).reason)
        val capturing = presentAudioAvailability(CaptureSourceMode.MICROPHONE, AudioAvailability.CAPTURING)
        assertEquals(capturingStatusText(CaptureSourceMode.MICROPHONE), capturing.overlayStatus)
        assertNull(capturing.placeholderOriginal)
    }

    @Test
    fun snapshotCarriesSessionStartAndAudioLevelsOfItsOwnerOnly() {
        val owner = CaptureSessionOwner("s1", 2)
        assertTrue(CaptureRuntime.start(owner, owner, "microphone"))
        val started = CaptureRuntime.snapshot().toMap()
        // Before any frame, lastAudioFrameAt is 0.0 and the verdict is starting.
        assertTrue(started["sessionStartedAt"] as Double > 0.0)
        assertEquals(0.0, started["lastAudioFrameAt"])
        assertEquals("starting", started["healthVerdict"])

        // An owner with the same session id but a different second value is refused, and its peak
        // and RMS are not recorded.
        assertFalse(CaptureRuntime.audioLevelForSession(CaptureSessionOwner("s1", 1), 9000, 4000.0))
        assertTrue(CaptureRuntime.audioLevelForSession(owner, 1200, 300.5))
        val heard = CaptureRuntime.snapshot().toMap()
        assertEquals(1200, heard["lastPeak"])
        assertEquals(300.5, heard["lastRms"])
        assertTrue(heard["lastAudioFrameAt"] as Double >= started["sessionStartedAt"] as Double)

        // Past the start window with no audio frame, the verdict reads the source as unavailable.
        val stale = CaptureRuntime.snapshot().copy(sessionStartedAt = 1.0, lastAudioFrameAt = 0.0)
        // The copy changes only the two timestamps, so the new verdict shows that toMap derives it
        // from them.
        assertEquals("source_unavailable", stale.toMap()["healthVerdict"])

        CaptureRuntime.stateForSession(owner, "stopping")
        // Once the session is stopping, level updates are ignored and lastPeak stays 1200.
        CaptureRuntime.audioLevelForSession(owner, 5, 1.0)
        assertEquals(1200, CaptureRuntime.snapshot().lastPeak)
    }

    @Test
    fun overlayGeometryNormalizesRestoresAndPersistsPerOrientation() {
        val portrait = Rect(0, 0, 1000, 2000)
        // Width 900 / 1000 = 0.9 and height 440 / 2000 = 0.22. The x range is 1000 - 900 = 100, so
        // 50 / 100 = 0.5. The y range is 2000 - 440 = 1560, so 780 / 1560 = 0.5.
        val normalized = OverlayGeometryMath.normalize(50, 780, 900, 440, portrait)
        assertEquals(NormalizedOverlayGeometry(0.5f, 0.5f, 0.9f, 0.22f), normalized)
        // Off-screen positions are pulled back inside; a full-width overlay takes the default x.
        assertEquals(1f, OverlayGeometryMath.normalize(50, 5000, 900, 440, portrait).y)
        assertEquals(OverlayGeometryMath.DEFAULT.x, OverlayGeometryMath.normalize(300, 0, 1000, 440, portrait).x)

        // Restore reverses the fractions: 0.9 × 1000 = 900 wide, 0.22 × 2000 = 440 high, 0.5 × 100
        // = 50 for x and 0.5 × 1560 = 780 for y.
        assertEquals(Rect(50, 780, 950, 1220), OverlayGeometryMath.restore(normalized, portrait, 100, 100))
        // A smaller viewport keeps the fractions, and the minimum size wins over a tiny fraction.
        assertEquals(Rect(25, 390, 475, 610), OverlayGeometryMath.restore(normalized, Rect(0, 0, 500, 1000), 100, 100))
        // 0.01 × 1000 = 10 is raised to the 300 minimum. The NaN height comes back as 220, above
        // the 200 minimum.
        assertEquals(Rect(0, 0, 300, 220), OverlayGeometryMath.restore(NormalizedOverlayGeometry(0f, 0f, 0.01f, Float.NaN), Rect(0, 0, 1000, 1000), 300, 200))

        val store = OverlayGeometryStore(RuntimeEnvironment.getApplication())
        val landscape = Rect(0, 0, 2000, 1000)
        // Saving clamps x from 1.3 to 1 and replaces the NaN width with the default fraction.
        store.save(portrait, NormalizedOverlayGeometry(1.3f, 0.2f, Float.NaN, 0.3f))
        assertEquals(NormalizedOverlayGeometry(1f, 0.2f, OverlayGeometryMath.DEFAULT_WIDTH_FRACTION, 0.3f), store.load(portrait))
        // Entries are stored per orientation, so the landscape viewport finds none.
        assertNull(store.load(landscape))
        store.resetPosition()
        // resetPosition moves the overlay to x 0.5, y 1 and keeps the saved size.
        assertEquals(NormalizedOverlayGeometry(0.5f, 1f, OverlayGeometryMath.DEFAULT_WIDTH_FRACTION, 0.3f), store.load(portrait))

        val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("vallavo_floating_subtitle_geometry_v2", 0)
        // Stored values are checked on load: a width of 1.5 invalidates the portrait entry, and
        // its other keys are removed.
        preferences.edit().putFloat("portrait.width", 1.5f).commit()
        assertNull(store.load(portrait))
        assertFalse(preferences.contains("portrait.height"))
    }

    @Test
    fun interpretWavParsingFindsPcmDataAndRejectsOtherFormats() {
        val pcm = byteArrayOf(1, 2, 3, 4, 5, 6)
        // The LIST body is 3 bytes, so chunk() pads it with one byte that the parser must skip to
        // reach data.
        val padded = wav(chunk("fmt ", fmt(format = 1, channels = 2, rate = 24000, bits = 16)), chunk("LIST", ByteArray(3)), chunk("data", pcm))
        val parsed = parseInterpretWav(padded)!!
        assertEquals(WavPcmFormat(sampleRate = 24000, channels = 2), parsed.format)
        assertArrayEquals(pcm, parsed.pcm)

        // A streamed header gives a data size past the end: the rest of the bytes are the PCM.
        val streamed = wav(chunk("fmt ", fmt(1, 1, 16000, 16)), chunk("data", pcm, declaredSize = 0x7fff_0000))
        assertArrayEquals(pcm, parseInterpretWav(streamed)!!.pcm)

        assertNull(parseInterpretWav(wav(chunk("fmt ", fmt(1, 1, 16000, 8)), chunk("data", pcm))))
        assertNull(parseInterpretWav(wav(chunk("fmt ", fmt(3, 1, 16000, 16)), chunk("data", pcm))))
        assertNull(parseInterpretWav(wav(chunk("data", pcm), chunk("fmt ", fmt(1, 1, 16000, 16)))))
        // The header is 12 bytes, fmt is 24 and LIST is 12, so 40 bytes ends inside LIST, before
        // any data chunk.
        assertNull(parseInterpretWav(padded.copyOf(40)))
    }

    /**
     * Builds a 16-byte fmt body. For 24000 Hz stereo at 16 bits, the byte rate is 96000 and the
     * block align is 4.
     */
    private fun fmt(format: Int, channels: Int, rate: Int, bits: Int): ByteArray =
        ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putShort(format.toShort()).putShort(channels.toShort()).putInt(rate)
            .putInt(rate * channels * bits / 8).putShort((channels * bits / 8).toShort()).putShort(bits.toShort()).array()

    /**
     * Odd bodies get one zero pad byte. declaredSize may differ from the real body length.
     */
    private fun chunk(id: String, body: ByteArray, declaredSize: Int = body.size): ByteArray =
        ByteBuffer.allocate(8 + body.size + body.size % 2).order(ByteOrder.LITTLE_ENDIAN)
            .put(id.toByteArray()).putInt(declaredSize).put(body).array()

    /**
     * The RIFF size counts "WAVE" plus every chunk.
     */
    private fun wav(vararg chunks: ByteArray): ByteArray {
        val body = ByteArrayOutputStream().apply { write("WAVE".toByteArray()); chunks.forEach(::write) }.toByteArray()
        return ByteBuffer.allocate(8 + body.size).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(body.size).put(body).array()
    }
}
