/*
 * Test helper that plays the parts of an Android device Robolectric leaves to the caller: the app
 * launched in the foreground with overlay and microphone permission, started services delivered
 * to their onStartCommand as the system would, the microphone fed in real time from given
 * samples, and the main looper run while a caller waits. JavaScript's side is played through the
 * host's calls by name.
 */
package ai.vallavo.capture

import android.Manifest
import android.app.Service
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import cn.vallavo.app.MainActivity
import cn.vallavo.app.MainApplication
import expo.modules.ExpoReactHost
import expo.modules.kotlin.HostPromise
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

class AndroidDevice {
    val application = RuntimeEnvironment.getApplication() as MainApplication
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val appContext = (application.reactHost as ExpoReactHost).appContext
    val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()
    /** Bytes of PCM written to AudioTracks: what the speaker played. */
    val playedBytes = java.util.concurrent.atomic.AtomicInteger()
    private val services = HashMap<String, ServiceController<out Service>>()
    private var startId = 0

    init {
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        appContext.addEventListener { _, event, body -> events += event to body.orEmpty() }
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> playedBytes.addAndGet(data.size) }
    }

    /** Every AudioRecord reads [samples] (16 kHz mono) at their real pace, then silence. */
    fun microphone(samples: ShortArray) {
        var position = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                try {
                    Thread.sleep(sizeInShorts * 1000L / CAPTURE_SAMPLE_RATE)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return 0
                }
                for (index in 0 until sizeInShorts) audioData[offsetInShorts + index] = samples.getOrElse(position++) { 0 }
                return sizeInShorts
            }
        })
    }

    fun call(function: String, vararg args: Any?): Any? = appContext.callFunction("HaloCapture", function, *args)

    fun callAsync(function: String, vararg args: Any?): HostPromise =
        appContext.callAsyncFunction("HaloCapture", function, *args)

    /** Delivers the services the app started or stopped, then runs the main looper's due work. */
    fun runSystem() {
        val shadow = shadowOf(application)
        while (true) {
            val intent = shadow.nextStartedService ?: break
            val type = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
            services.getOrPut(type.name) { Robolectric.buildService(type, intent).create() }
                .withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val intent = shadow.nextStoppedService ?: break
            services.remove(intent.component!!.className)?.destroy()
        }
        services.values.removeIf { controller -> shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() } }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Whether a service of [type] is running, created and not yet stopped. */
    fun isRunning(type: Class<out Service>): Boolean = type.name in services

    fun waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            runSystem()
            if (condition()) return true
            if (System.currentTimeMillis() > deadline) return false
            Thread.sleep(20)
        }
    }

    /** The texts that the windows added through the WindowManager show, such as the overlay's. */
    fun windowTexts(): List<String> = windowViews().filterIsInstance<TextView>().map { it.text.toString() }

    /** Taps the window view described as [description], such as the overlay's close button. */
    fun tap(description: String) = windowViews().first { it.contentDescription == description }.performClick()

    private fun windowViews(): List<View> {
        val windowManager = application.getSystemService(WindowManager::class.java)
        return Shadow.extract<ShadowWindowManagerImpl>(windowManager).views.flatMap(::descendants)
    }

    private fun descendants(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { descendants(view.getChildAt(it)) } else emptyList()

    companion object {
        /** [toneMillis] of a 440 Hz tone at a speaking level, then [silenceMillis] of silence, at 16 kHz. */
        fun speech(toneMillis: Int, silenceMillis: Int): ShortArray =
            ShortArray((toneMillis + silenceMillis) * CAPTURE_SAMPLE_RATE / 1000) { index ->
                if (index >= toneMillis * CAPTURE_SAMPLE_RATE / 1000) 0
                else (8000 * Math.sin(2 * Math.PI * 440 * index / CAPTURE_SAMPLE_RATE)).toInt().toShort()
            }
    }
}
