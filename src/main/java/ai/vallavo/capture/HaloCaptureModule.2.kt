/*
 * Helpers around the interpret foreground service's lifecycle. Each stop or clear is gated on
 * generation ownership through InterpretServiceGeneration, so an older owner cannot stop or
 * unregister a newer session. Module teardown reuses the service's task-removed path, with its
 * watchdog, instead of a separate one. Whether a start must wait for the foreground is decided
 * from a process importance value.
 */
package ai.vallavo.capture

import android.app.ActivityManager

internal const val INTERPRET_FOREGROUND_WAIT_MS = 30_000L

internal const val ANDROID_CAPTURE_STOP_WAIT_MS = 2_000L

internal fun runInterpretModuleDestroyTeardown(
    capture: InterpretMicCapture?,
    watchdogDelayMs: Long,
    ownedGeneration: Long,
    stopService: () -> Unit,
) {
    // A null capture yields a null teardown, which makes runTaskRemovedTeardown stop the owned
    // service at once without a watchdog.
    val teardown = capture?.let { { completion: () -> Unit -> it.terminate(completion) } }
    InterpretMicService.runTaskRemovedTeardown(
        InterpretTeardownRegistration(ownedGeneration, teardown),
        watchdogDelayMs,
        stopService,
    )
}

internal fun stopInterpretServiceOwnedBy(
    ownedGeneration: Long,
    stopService: () -> Unit,
) {
    if (!InterpretServiceGeneration.owns(ownedGeneration)) return
    clearInterpretRegistrationOf(ownedGeneration)
    stopService()
}

internal fun clearInterpretTaskRemovedHookOwnedBy(ownedGeneration: Long) {
    if (!InterpretServiceGeneration.owns(ownedGeneration)) return
    clearInterpretRegistrationOf(ownedGeneration)
}

private fun clearInterpretRegistrationOf(ownedGeneration: Long) {
    val registration = InterpretMicService.taskRemovedRegistration.get()
    if (registration?.generation == ownedGeneration) {
        // Compare-and-set against the value just read, so a registration swapped in between get
        // and set is left in place.
        InterpretMicService.taskRemovedRegistration.compareAndSet(registration, null)
    }
}

/**
 * Larger importance numbers mean less important, so anything above IMPORTANCE_FOREGROUND counts as
 * not in the foreground.
 */
internal fun interpretStartMustAwaitForeground(importance: Int): Boolean =
    importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
