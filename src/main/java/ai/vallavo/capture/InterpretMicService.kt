/*
 * Foreground service that holds the microphone while interpreting and shows a low-importance
 * ongoing notification. It does no capture itself. The shared taskRemovedRegistration holds the
 * teardown of the current generation and is cleared by the module-level helpers. When the task is
 * removed, or the module tears down through the same companion function, the registered teardown
 * runs. The service then stops through the generation check, bounded by a watchdog.
 */
package ai.vallavo.capture

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class InterpretMicService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val notification = buildNotification()
        // From API 30 the microphone foreground type is passed explicitly; earlier levels use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any other intent, including a null one, stops only this start id. START_NOT_STICKY keeps
        // the system from recreating the service after it is killed.
        if (intent?.action != ACTION_START) {
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        runTaskRemovedTeardown(
            registration = taskRemovedRegistration.get(),
            watchdogDelayMs = TEARDOWN_STOP_TIMEOUT_MS,
            stopService = { stopSelf() },
        )
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // STOP_FOREGROUND_REMOVE also dismisses the ongoing notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        val notificationManager = getSystemService(NotificationManager::class.java)
        // Channels exist only from API 26. Creating the channel again on each start leaves an
        // existing channel's settings as they are.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel(
                NOTIFICATION_CHANNEL,
                "同声传译",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "VallaVo 正在使用麦克风进行同声传译"
            }.also(notificationManager::createNotificationChannel)
            Notification.Builder(this, NOTIFICATION_CHANNEL)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }

        val launch = packageManager.getLaunchIntentForPackage(packageName)
        val contentIntent = PendingIntent.getActivity(
            this,
            0,
            launch,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        return builder
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("VallaVo 同声传译")
            .setContentText("正在使用麦克风采集并播放译文")
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()
    }

    companion object {
        const val ACTION_START = "ai.vallavo.capture.interpret.START"
        internal const val TEARDOWN_STOP_TIMEOUT_MS = 2_000L
        /**
         * Set elsewhere per generation and read here on task removal; cleared only for a matching
         * generation.
         */
        internal val taskRemovedRegistration =
            AtomicReference<InterpretTeardownRegistration?>(null)
        private const val NOTIFICATION_CHANNEL = "vallavo_interpret_mic"
        private const val NOTIFICATION_ID = 2042

        internal fun runTaskRemovedTeardown(
            registration: InterpretTeardownRegistration?,
            watchdogDelayMs: Long,
            stopService: () -> Unit,
        ) {
            // With nothing registered, the service stops regardless of generation.
            if (registration == null) {
                stopService()
                return
            }
            // Stop the service once the teardown completes or the watchdog
            // fires, whichever comes first; the other path is then a no-op.
            val teardown = registration.teardown
                ?: return stopInterpretServiceOwnedBy(registration.generation, stopService)
            // The flag makes the owned stop run at most once, whether the completion or the
            // watchdog calls settle first.
            val settled = AtomicBoolean(false)
            val settleExecutor = Executors.newSingleThreadScheduledExecutor { runnable ->
                Thread(runnable, "vallavo-interpret-stop").apply { isDaemon = true }
            }
            lateinit var settle: () -> Unit
            settle = {
                if (settled.compareAndSet(false, true)) {
                    stopInterpretServiceOwnedBy(registration.generation, stopService)
                }
                settleExecutor.shutdownNow()
            }
            // Scheduled before the teardown starts, so a teardown that never completes still stops
            // the service after watchdogDelayMs, for example 2000 ms.
            settleExecutor.schedule(settle, watchdogDelayMs, TimeUnit.MILLISECONDS)
            // If the teardown completes synchronously, settle runs here and shutdownNow discards
            // the pending watchdog.
            teardown(settle)
        }
    }
}
