/*
 * Exposes Android capture features to JavaScript as an Expo module: overlay permission, a
 * floating-subtitle capture session, overlay preferences, and a separate microphone interpretation
 * session. Subtitle capture is two-phase. prepareAndroidOverlay reserves a session owner and puts
 * the runtime in "preparing". startAndroidCapture then checks that owner again and either starts
 * the microphone service directly or goes through MediaProjection consent, finishing in
 * OnActivityResult. Interpretation state is guarded by interpretLock, and the two microphone users
 * block each other. Interpretation starts made while the app is backgrounded wait for the next
 * foreground entry. OnCreate subscribes to capture runtime events, and OnDestroy settles every
 * pending promise and tears sessions down.
 */
package ai.vallavo.capture

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log

import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * The three pending-projection fields are written together before the consent screen opens and
 * cleared together on every exit path, so they always describe the same request.
 */
class HaloCaptureModule : Module() {
  /**
   * Non-null only while the MediaProjection consent screen is open. It also acts as the guard that
   * rejects a second startAndroidCapture with ERR_CAPTURE_REQUEST_PENDING.
   */
  private var pendingProjectionPromise: Promise? = null
  /**
   * The owner that was validated when consent was requested. When the result returns, it is
   * reconciled with the service's current owner through projectionConsentTarget.
   */
  private var pendingProjectionOwner: CaptureSessionOwner? = null
  /**
   * Set only after the overlay settings screen was actually launched. It is settled on the next
   * foreground entry with the real permission state, or rejected in OnDestroy.
   */
  private var pendingOverlayPermissionPromise: Promise? = null
  /**
   * Carries the validated start options across the consent round trip, because OnActivityResult
   * needs them to build the START intent.
   */
  private var pendingOptions: AndroidCaptureOptions? = null
  /**
   * Refreshed by requireContext and OnCreate so teardown paths (OnDestroy,
   * stopInterpretServiceNow) can still reach services after reactContext becomes null.
   */
  private var retainedApplicationContext: Context? = null

  // All interpretation state below is guarded by `interpretLock`.
  private val interpretLock = Any()
  /**
   * Set by proceedWithInterpretStart and cleared by stop, a rejected start, task removal or
   * destroy. Callbacks compare it with === so a late callback from an older capture never clears a
   * newer one.
   */
  private var interpretCapture: InterpretMicCapture? = null
  /**
   * Pause intent that outlives any single session, so a pause requested before or between starts
   * is applied by the next start. It is reset to false on stop, a rejected start, task removal and
   * destroy.
   */
  private var interpretPausedSticky: Boolean = false
  /**
   * Generation handed out by the latest startInterpretService. Completions snapshot it so their
   * service stop is checked against the generation of the session they belong to.
   */
  private var interpretServiceGeneration: Long = 0L
  /**
   * At most one deferred start exists. While it is set, both startInterpretCapture and microphone
   * subtitle capture treat the microphone as busy.
   */
  private var pendingForegroundStart: PendingForegroundStart? = null
  /**
   * Held as a field so the exact function instance registered in OnCreate can be removed in
   * OnDestroy. Each runtime map is forwarded unchanged as "onCaptureEvent".
   */
  private val runtimeObserver: (Map<String, Any?>) -> Unit = { sendEvent("onCaptureEvent", it) }

  /** A start deferred until the app returns to the foreground (see [InterpretForegroundWait]). */
  private class PendingForegroundStart(
    val context: Context,
    val options: InterpretCaptureOptions,
    val promise: Promise,
  ) {
    /**
     * lateinit because the wait's expiry callback identifies its pending start by comparing
     * against this field. deferInterpretStart assigns it right after construction, before the
     * object is stored in pendingForegroundStart.
     */
    lateinit var wait: InterpretForegroundWait
  }

  /**
   * Each Function returns its value synchronously to JavaScript. Each AsyncFunction must settle
   * its Promise exactly once, sometimes later from a lifecycle callback.
   */
  override fun definition() = ModuleDefinition {
    Name("HaloCapture")

    Events("onCaptureEvent", "onInterpretEvent")

    // True on Android 10 (API 29) and newer, the same version gate behind the
    // ERR_UNSUPPORTED_ANDROID message.
    Function("isSystemAudioCaptureSupported") {
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    }

    Function("getAndroidCaptureProtocolVersion") { CAPTURE_PROTOCOL_VERSION }

    Function("isOverlayPermissionGranted") {
      Settings.canDrawOverlays(requireContext())
    }

    // Resolves true immediately when the permission is already held. Otherwise it opens the system
    // settings screen and leaves the promise for OnActivityEntersForeground to settle.
    AsyncFunction("requestOverlayPermission") { promise: Promise ->
      val context = requireContext()
      if (Settings.canDrawOverlays(context)) {
        promise.resolve(true)
        return@AsyncFunction
      }
      // A single field holds the waiting promise, so only one settings round trip may be open at a
      // time.
      if (pendingOverlayPermissionPromise != null) {
        promise.reject(
          "ERR_OVERLAY_REQUEST_PENDING",
          "The overlay permission screen is already open.",
          null,
        )
        return@AsyncFunction
      }
      val activity = appContext.currentActivity
      if (activity == null) {
        promise.reject(
          "ERR_NO_ACTIVITY",
          "A foreground Activity is required to request overlay permission.",
          null,
        )
        return@AsyncFunction
      }
      // Stored before launching so the foreground callback can find it. It is cleared again if the
      // launch throws, so later requests are not blocked as pending.
      pendingOverlayPermissionPromise = promise
      try {
        activity.startActivity(
          Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:${activity.packageName}"),
          ),
        )
      } catch (error: Exception) {
        pendingOverlayPermissionPromise = null
        promise.reject("ERR_OVERLAY_SETTINGS", error.message, error)
      }
    }

    // Validation runs in this order: mode, owner decoding, owner still current, Android version,
    // no open consent, prepared state, permissions, required options, overlay options. Microphone
    // mode branches off before an Activity is needed. System audio leaves the promise open until
    // OnActivityResult.
    AsyncFunction("startAndroidCapture") { options: AndroidCaptureOptions, promise: Promise ->
      val captureMode = when (options.captureMode) {
        "system_audio" -> CaptureSourceMode.SYSTEM_AUDIO
        "microphone" -> CaptureSourceMode.MICROPHONE
        else -> {
          promise.reject("ERR_INVALID_CAPTURE_OPTIONS", "captureMode must be \"system_audio\" or \"microphone\".", null)
          return@AsyncFunction
        }
      }
      // fromBridge returns null when the session id and generation cannot form an owner. The
      // caller is then told to upgrade instead of starting an unattributed session.
      val owner = CaptureSessionOwner.fromBridge(
        options.sessionId,
        options.sessionGeneration,
      )
      if (owner == null) {
        promise.reject(
          "ERR_CAPTURE_PROTOCOL_UPGRADE_REQUIRED",
          "请更新 VallaVo 后再开启字幕。",
          null,
        )
        return@AsyncFunction
      }
      // A stale start generation must fail before it can request another MediaProjection grant.
      if (CaptureService.currentOwner() != owner) {
        promise.reject(
          "ERR_CAPTURE_PREPARATION_LOST",
          "The prepared floating subtitle overlay is no longer active.",
          null,
        )
        return@AsyncFunction
      }
      if (!isCaptureModeSupported(captureMode, Build.VERSION.SDK_INT)) {
        promise.reject("ERR_UNSUPPORTED_ANDROID", "System audio capture requires Android 10 or newer.", null)
        return@AsyncFunction
      }
      // One pending projection request at a time.
      if (pendingProjectionPromise != null) {
        promise.reject("ERR_CAPTURE_REQUEST_PENDING", "A MediaProjection request is already open.", null)
        return@AsyncFunction
      }
      // overlayPrepared requires state "preparing" for this exact sessionId, as
      // prepareAndroidOverlay leaves it. For example, a running session for another id gives
      // running && !overlayPrepared and ERR_CAPTURE_ALREADY_RUNNING. A stopped runtime gives
      // ERR_CAPTURE_PREPARATION_LOST.
      val preparedState = CaptureRuntime.snapshot()
      val overlayPrepared = preparedState.state == "preparing" &&
        preparedState.sessionId == options.sessionId
      if (preparedState.running && !overlayPrepared) {
        promise.reject("ERR_CAPTURE_ALREADY_RUNNING", "Floating subtitles are already running.", null)
        return@AsyncFunction
      }
      if (!overlayPrepared) {
        promise.reject(
          "ERR_CAPTURE_PREPARATION_LOST",
          "The prepared floating subtitle overlay is no longer active.",
          null,
        )
        return@AsyncFunction
      }
      val context = requireContext()
      if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        promise.reject("ERR_RECORD_AUDIO_PERMISSION", "RECORD_AUDIO permission is required.", null)
        return@AsyncFunction
      }
      if (!Settings.canDrawOverlays(context)) {
        promise.reject("ERR_OVERLAY_PERMISSION", "SYSTEM_ALERT_WINDOW permission is required.", null)
        return@AsyncFunction
      }
      // isBlank also rejects whitespace-only values, so "  " counts as missing.
      if (options.websocketUrl.isBlank() ||
        options.authToken.isBlank() ||
        options.sessionId.isBlank() ||
        options.sourceLanguage.isBlank() ||
        options.targetLanguage.isBlank()
      ) {
        promise.reject("ERR_INVALID_CAPTURE_OPTIONS", "websocketUrl, authToken, sessionId, sourceLanguage, and targetLanguage are required.", null)
        return@AsyncFunction
      }
      if (!OverlayPreferences.isValid(options.subtitleDisplayMode, options.subtitleFontScale)) {
        promise.reject("ERR_INVALID_OVERLAY_OPTIONS", "subtitleDisplayMode or subtitleFontScale is invalid.", null)
        return@AsyncFunction
      }
      // Microphone capture needs no consent screen, so the foreground-Activity check below applies
      // only to system audio.
      if (captureMode == CaptureSourceMode.MICROPHONE) {
        startMicrophoneCapture(context, options, owner, promise)
        return@AsyncFunction
      }
      val activity = appContext.currentActivity
      if (activity == null) {
        promise.reject("ERR_NO_ACTIVITY", "A foreground Activity is required to request MediaProjection.", null)
        return@AsyncFunction
      }
      val projectionManager = activity.getSystemService(MediaProjectionManager::class.java)
      // Pending fields are filled before the consent intent launches so OnActivityResult finds
      // them. The runtime state change lets JavaScript show that consent is awaited.
      pendingProjectionPromise = promise
      pendingOptions = options
      pendingProjectionOwner = owner
      CaptureRuntime.stateForSession(
        owner,
        "preparing",
        "awaiting_projection_consent",
      )
      try {
        activity.startActivityForResult(
          projectionManager.createScreenCaptureIntent(),
          REQUEST_MEDIA_PROJECTION,
        )
      } catch (error: Exception) {
        // Cleared on launch failure so the next start is not refused as pending. The prepared
        // overlay is told the reason before the promise is rejected.
        pendingProjectionPromise = null
        pendingOptions = null
        pendingProjectionOwner = null
        reportPreparedOverlayError(
          owner,
          "projection_request_failed",
          error.message ?: "无法打开系统的屏幕与音频捕获授权。",
        )
        promise.reject("ERR_PROJECTION_REQUEST_FAILED", error.message, error)
      }
    }

    // Returns the reserved generation, or NO_PREPARED_GENERATION when the overlay could not be prepared.
    Function("prepareAndroidOverlay") { options: AndroidOverlayPreparationOptions ->
      val context = requireContext()
      // Refuses, returning the sentinel instead of throwing, when capture is running, stopping or
      // in error, when the session id is blank, when overlay permission is missing, or when the
      // display options are invalid.
      val currentState = CaptureRuntime.snapshot()
      if (currentState.running ||
        currentState.state in setOf("stopping", "error") ||
        options.sessionId.isBlank() ||
        !Settings.canDrawOverlays(context) ||
        !OverlayPreferences.isValid(options.subtitleDisplayMode, options.subtitleFontScale)
      ) {
        NO_PREPARED_GENERATION
      } else {
        // Reserving and then starting the reserved runtime are separate steps. If the runtime
        // refuses, the reservation is abandoned so it does not stay held.
        val reservedOwner = CaptureService.reserveGeneration(options.sessionId)
        if (reservedOwner == null) {
          NO_PREPARED_GENERATION
        } else {
          val owner = reservedOwner.owner
          if (!CaptureService.startReservedRuntime(owner)) {
            CaptureService.abandonReservation(context, reservedOwner)
            NO_PREPARED_GENERATION
          } else {
            CaptureRuntime.stateForSession(
              owner,
              "preparing",
              "requesting_streaming_session",
            )
            try {
              context.startService(
                Intent(context, CaptureService::class.java).setAction("ai.vallavo.capture.PREPARE_OVERLAY")
                  .withCaptureOwner(owner)
                  .putExtra("subtitleDisplayMode", options.subtitleDisplayMode)
                  .putExtra("subtitleFontScale", options.subtitleFontScale),
              )
              // Returned as a Double because JavaScript numbers cross the bridge as doubles. The
              // caller passes it back as sessionGeneration or generationProof.
              owner.generation.toDouble()
            } catch (error: Exception) {
              // On a refused service start, the reservation is dropped first. The error is then
              // recorded before the "stopped" state, so observers see the cause before the
              // terminal state.
              CaptureService.abandonReservation(context, reservedOwner)
              CaptureRuntime.errorForSession(
                owner,
                "overlay_preparation_failed",
                error.message ?: "无法启动悬浮字幕窗口。",
              )
              CaptureRuntime.stateForSession(
                owner,
                "stopped",
                "overlay_preparation_failed",
              )
              NO_PREPARED_GENERATION
            }
          }
        }
      }
    }

    // Reports without a generation proof cannot be attributed to a session and are ignored.
    Function("reportAndroidOverlayError") { _: String, _: String, _: String ->
      false
    }

    // Decodes the owner from the session id and generation proof. It returns false when that
    // fails, otherwise whatever reportPreparedOverlayError reports.
    Function("reportAndroidOverlayErrorV2") {
        sessionId: String,
        generationProof: Double,
        code: String,
        message: String,
      ->
      val owner = CaptureSessionOwner.fromBridge(sessionId, generationProof)
      if (owner == null) {
        false
      } else {
        reportPreparedOverlayError(owner, code, message)
      }
    }

    // Returns false without touching the service when nothing is running. Otherwise the SET_MUTED
    // intent is tagged with the current owner and true is returned without waiting for the
    // service.
    Function("setAndroidCaptureMuted") { muted: Boolean ->
      if (!CaptureRuntime.snapshot().running) {
        false
      } else {
        val context = requireContext()
        context.startService(
          Intent(context, CaptureService::class.java).setAction("ai.vallavo.capture.SET_MUTED")
            .withCaptureOwner(CaptureService.currentOwner())
            .putExtra("muted", muted),
        )
        true
      }
    }

    // Sends STOP unconditionally and returns at once. stopAndroidCaptureAndWait is the variant
    // that waits for the stop to be observed.
    Function("stopAndroidCapture") {
      val context = requireContext()
      context.startService(
        Intent(context, CaptureService::class.java).setAction("ai.vallavo.capture.STOP")
          .withCaptureOwner(CaptureService.currentOwner()),
      )
      true
    }

    Function("clearLiveSubtitleTranscript") { CaptureRuntime.clearCurrentTranscript(); true }

    // Settles once the capture runtime reports the stop, or after the wait times out.
    AsyncFunction("stopAndroidCaptureAndWait") { promise: Promise ->
      if (!CaptureRuntime.snapshot().running) {
        promise.resolve(CaptureStopOutcome.NOT_RUNNING.wire)
        return@AsyncFunction
      }
      val context = requireContext()
      // Uses a 2000 ms timeout and reads the runtime snapshot on demand. The handler drops the
      // wait's observer and resolves with the outcome's wire value.
      val wait = CaptureStopWait(
        ANDROID_CAPTURE_STOP_WAIT_MS,
        { CaptureRuntime.snapshot() },
        CaptureStopWaitHandler(promise),
      )
      // The observer is added and one poll is made before STOP is sent, so a stop that lands in
      // between is still seen. STOP is sent only if that poll left the wait unsettled.
      CaptureRuntime.addObserver(wait.observer)
      wait.poll()
      if (!wait.isSettled()) {
        try {
          context.startService(
            Intent(context, CaptureService::class.java).setAction("ai.vallavo.capture.STOP")
              .withCaptureOwner(CaptureService.currentOwner()),
          )
        } catch (ex: Exception) {
          // If the service refuses the intent, the wait is settled as TIMED_OUT immediately
          // instead of running out the 2000 ms.
          Log.w("HaloCapture", "capture stop intent refused: ${ex.message}")
          wait.settle(CaptureStopOutcome.TIMED_OUT)
        }
      }
    }

    // Both stored positions are cleared first. The live overlay is told only when running or in
    // error, and false is returned only when that intent throws.
    Function("resetAndroidOverlayPosition") {
      val context = requireContext()
      OverlayGeometryStore(context).resetPosition()
      OverlayPositionStore(context).reset()
      val state = CaptureRuntime.snapshot()
      if (state.running || state.state == "error") {
        try {
          context.startService(
            Intent(context, CaptureService::class.java)
              .setAction("ai.vallavo.capture.RESET_OVERLAY_POSITION")
              .withCaptureOwner(CaptureService.currentOwner()),
          )
        } catch (_: Exception) {
          return@Function false
        }
      }
      true
    }

    Function("initializeAndroidOverlayPreferences") { seed: AndroidOverlayPreferenceSeed ->
      val context = requireContext()
      val store = OverlayPreferencesStore(context)
      // The seed is passed to initialize, and the resulting preferences are returned as a map.
      val preferences = store.initialize(seed.displayMode, seed.fontScale)
      preferences.toMap()
    }

    Function("getAndroidOverlayPreferences") {
      OverlayPreferencesStore(requireContext()).load().toMap()
    }

    // Validation throws, which fails the JavaScript call, before anything is saved. The stored
    // values are then pushed to any live overlay and echoed back.
    Function("updateAndroidOverlayPreferences") { options: AndroidOverlayPreferenceOptions ->
      if (!OverlayPreferences.isValid(
          options.displayMode,
          options.fontScale,
          options.textColor,
          options.backgroundColor,
          options.backgroundTransparencyPercent,
        )
      ) {
        throw IllegalArgumentException("Invalid Android overlay preferences.")
      }
      val preferences = OverlayPreferences.fromWire(
        options.displayMode,
        options.fontScale,
        options.textColor,
        options.backgroundColor,
        options.backgroundTransparencyPercent,
      )
      val context = requireContext()
      OverlayPreferencesStore(context).save(preferences)
      notifyActiveOverlayPreferencesChanged(preferences)
      preferences.toMap()
    }

    Function("resetAndroidOverlayPreferences") {
      val context = requireContext()
      val store = OverlayPreferencesStore(context)
      store.reset()
      // After reset, initialize runs with no seed values. Its result is both pushed to a live
      // overlay and returned, so the caller sees the effective preferences.
      val preserved = store.initialize(null, null)
      notifyActiveOverlayPreferencesChanged(preserved)
      preserved.toMap()
    }

    Function("getAndroidCaptureState") {
      CaptureRuntime.snapshot().toMap()
    }

    Function("getAndroidTranscriptSnapshot") {
      CaptureRuntime.transcriptSnapshot().toMap()
    }

    // Requests microphone permission for interpretation; resolves whether it is granted.
    AsyncFunction("requestInterpretMicPermission") { promise: Promise ->
      val permissions = appContext.permissions
      // Without a permissions module this resolves false rather than rejecting, so callers only
      // ever receive a boolean.
      if (permissions == null) {
        promise.resolve(false)
        return@AsyncFunction
      }
      if (permissions.hasGrantedPermissions(Manifest.permission.RECORD_AUDIO)) {
        promise.resolve(true)
        return@AsyncFunction
      }
      permissions.askForPermissions(
        PermissionsResponseListener { grantResults ->
          val status = grantResults[Manifest.permission.RECORD_AUDIO]?.status
          promise.resolve(status == PermissionsStatus.GRANTED)
        },
        Manifest.permission.RECORD_AUDIO,
      )
    }

    // Starts interpretation capture and emits "onInterpretEvent" for captions, levels, errors
    // and close events. A start issued while the app is backgrounded is deferred until an
    // Activity enters the foreground.
    AsyncFunction("startInterpretCapture") { options: InterpretCaptureOptions, promise: Promise ->
      val context = requireContext()
      // The busy checks and the start share one lock hold, so two concurrent calls cannot both
      // pass the busy check.
      synchronized(interpretLock) {
        // Reject while a capture or a deferred foreground start is already armed.
        if (interpretCapture != null || pendingForegroundStart != null) {
          promise.reject("interpret_busy", "上一段同声传译采集尚未停止。", null)
          return@AsyncFunction
        }
        // The interpret mic and the floating-subtitle microphone capture are mutually exclusive.
        if (interpretStartBlockedByMicCapture(CaptureRuntime.snapshot())) {
          promise.reject("interpret_busy", "悬浮字幕正在使用麦克风收音，请先停止字幕。", null)
          return@AsyncFunction
        }
        if (
          options.endpoint.isBlank() ||
          options.token.isBlank() ||
          options.sessionId.isBlank()
        ) {
          promise.reject("interpret_bad_options", "同声传译会话参数不完整。", null)
          return@AsyncFunction
        }
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
          promise.reject("interpret_permission_missing", "缺少麦克风权限，无法开始录音。", null)
          return@AsyncFunction
        }
        // Defer while not foreground-safe; ON_ACTIVITY_ENTERS_FOREGROUND resumes the start
        // only if it claims the wait.
        if (!isInterpretStartForegroundSafe()) {
          // Stores the application context for the later start. The promise stays open until a
          // foreground entry, a stop, destroy or the 30 s expiry settles it.
          deferInterpretStart(context.applicationContext, options, promise)
          return@AsyncFunction
        }
        // Runs while still holding interpretLock. proceedWithInterpretStart relies on that when it
        // writes interpretCapture.
        proceedWithInterpretStart(context, options, promise)
      }
    }

    // Pause/resume uplink transmission. The paused state is remembered so a later start
    // re-applies it, and is applied to the live session if one exists.
    AsyncFunction("setInterpretPaused") { paused: Boolean, promise: Promise ->
      synchronized(interpretLock) {
        // Recorded even without a live capture, so proceedWithInterpretStart can re-apply it.
        interpretPausedSticky = paused
        val capture = interpretCapture
        if (capture != null) {
          // The promise resolves only when the capture's completion runs, not when the request is
          // issued.
          capture.setPaused(paused) { promise.resolve(null) }
        } else {
          promise.resolve(null)
        }
      }
    }

    // Stops the capture and releases the mic. Resolves immediately when no capture exists.
    AsyncFunction("stopInterpretCapture") { promise: Promise ->
      synchronized(interpretLock) {
        // Clearing the sticky pause means the next start begins unpaused.
        interpretPausedSticky = false
        // A stop that races a still-deferred start cancels it; claim() guards against the
        // wait firing too late.
        pendingForegroundStart?.let { pending ->
          if (pending.wait.claim()) {
            pendingForegroundStart = null
            pending.promise.reject("interpret_start_failed", "采集在启动完成前被停止。", null)
          }
        }
        val capture = interpretCapture
        if (capture == null) {
          promise.resolve(null)
          return@AsyncFunction
        }
        // Capture the generation now so the completion stops the service this session started.
        val generation = interpretServiceGeneration
        // The completion runs later and takes the lock again. The identity check leaves alone a
        // capture started after this stop was requested.
        capture.stop {
          synchronized(interpretLock) {
            if (interpretCapture === capture) {
              interpretCapture = null
            }
          }
          // Uses the generation snapshotted before stop(), not the field's value when the
          // completion runs.
          stopInterpretService(generation)
          promise.resolve(null)
        }
      }
    }

    AsyncFunction("deactivateInterpretAudioSession") { promise: Promise ->
      synchronized(interpretLock) {
        // Reports true only when no interpretation capture is held. Nothing is released here.
        promise.resolve(interpretCapture == null)
      }
    }

    // Other request codes are ignored. A null pending promise means the result was already handled
    // or no request was made, so nothing happens.
    OnActivityResult { _, payload ->
      if (payload.requestCode == REQUEST_MEDIA_PROJECTION) {
        val promise = pendingProjectionPromise ?: return@OnActivityResult
        val options = pendingOptions
        val owner = pendingProjectionOwner
        // Cleared before any check, so every exit path leaves the module ready for a new request.
        pendingProjectionPromise = null
        pendingOptions = null
        pendingProjectionOwner = null
        // projectionConsentTarget reconciles the stored owner with the service's current owner. A
        // null result means the prepared session is gone, so no overlay error can be attributed.
        val targetOwner = projectionConsentTarget(owner, CaptureService.currentOwner())
        if (targetOwner == null) {
          promise.reject(
            "ERR_CAPTURE_PREPARATION_LOST",
            "The floating subtitle session stopped before MediaProjection consent returned.",
            null,
          )
          return@OnActivityResult
        }
        // Cancellation or a missing result Intent is reported on the overlay, then the promise is
        // rejected.
        if (payload.resultCode != Activity.RESULT_OK || payload.data == null) {
          reportPreparedOverlayError(
            targetOwner,
            "projection_rejected",
            "已取消屏幕与音频捕获授权。",
          )
          promise.reject("ERR_PROJECTION_DENIED", "The screen capture request was cancelled.", null)
          return@OnActivityResult
        }
        if (options == null) {
          promise.reject("ERR_CAPTURE_OPTIONS_LOST", "Capture options were lost before consent returned.", null)
          return@OnActivityResult
        }
        // Rechecks the runtime after the consent screen closes, since the session may have stopped
        // or been replaced while it was open.
        val latestState = CaptureRuntime.snapshot()
        if (
          latestState.state != "preparing" ||
          latestState.sessionId != options.sessionId
        ) {
          promise.reject(
            "ERR_CAPTURE_PREPARATION_LOST",
            "The floating subtitle session stopped before MediaProjection consent returned.",
            null,
          )
          return@OnActivityResult
        }
        val context = requireContext()
        // The consent result code and Intent are forwarded with the session options, so the
        // service receives everything needed to begin capture.
        val intent = Intent(context, CaptureService::class.java).setAction("ai.vallavo.capture.START")
          .withCaptureOwner(targetOwner)
          .putExtra("captureMode", "system_audio")
          .putExtra("resultCode", payload.resultCode)
          .putExtra("resultData", payload.data)
          .putExtra("websocketUrl", options.websocketUrl)
          .putExtra("authToken", options.authToken)
          .putExtra("sourceLanguage", options.sourceLanguage)
          .putExtra("targetLanguage", options.targetLanguage)
          .putExtra("subtitleDisplayMode", options.subtitleDisplayMode)
          .putExtra("subtitleFontScale", options.subtitleFontScale)
        // Resolve only once the foreground service start has been accepted.
        try {
          // startForegroundService exists only from API 26, so older versions fall back to
          // startService.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
          } else {
            context.startService(intent)
          }
          // Resolves with started and sessionId once the start intent is accepted, not once audio
          // is flowing.
          promise.resolve(mapOf("started" to true, "sessionId" to options.sessionId))
        } catch (error: Exception) {
          reportPreparedOverlayError(
            targetOwner,
            "foreground_service_start_failed",
            error.message ?: "无法启动媒体投影前台服务。",
          )
          promise.reject("ERR_FOREGROUND_SERVICE_START", error.message, error)
        }
      }
    }

    OnActivityEntersForeground {
      // Any foreground entry settles the settings request, resolving with whatever the permission
      // is now, granted or not.
      pendingOverlayPermissionPromise?.let { promise ->
        pendingOverlayPermissionPromise = null
        promise.resolve(Settings.canDrawOverlays(requireContext()))
      }

      // Drain a deferred interpret start. Only the resume that claims the wait runs the
      // start; a wait already claimed by its timeout is left untouched.
      synchronized(interpretLock) {
        val pending = pendingForegroundStart
        // claim() arbitrates with the 30 s expiry. Only the side that wins runs or rejects the
        // deferred start.
        if (pending != null && pending.wait.claim()) {
          pendingForegroundStart = null
          proceedWithInterpretStart(pending.context, pending.options, pending.promise)
        }
      }
    }

    // Caches the application context for teardown and subscribes the observer that forwards
    // capture runtime events.
    OnCreate {
      val reactContext = appContext.reactContext
      retainedApplicationContext = reactContext?.applicationContext
      CaptureRuntime.addObserver(runtimeObserver)
    }

    // Settle every pending promise owned by this module and stop a capture whose projection
    // consent was still open.
    OnDestroy {
      // Unsubscribed first so no further events are sent to a runtime that is going away.
      CaptureRuntime.removeObserver(runtimeObserver)
      val overlayPermissionPromise = pendingOverlayPermissionPromise
      if (overlayPermissionPromise != null) {
        overlayPermissionPromise.reject(
          "ERR_MODULE_DESTROYED",
          "The React runtime was destroyed while overlay settings was open.",
          null,
        )
      }
      pendingOverlayPermissionPromise = null

      // Recorded before the fields are cleared, because a capture is stopped only when consent was
      // still open.
      val hadPendingProjection = pendingProjectionPromise != null
      pendingProjectionPromise?.reject(
        "ERR_MODULE_DESTROYED",
        "The React runtime was destroyed while MediaProjection consent was open.",
        null,
      )
      val captureOwner = pendingProjectionOwner
      pendingProjectionPromise = null
      pendingOptions = null
      pendingProjectionOwner = null
      if (hadPendingProjection) {
        // moduleDestroyStopTarget picks the owner to stop from the pending owner and the service's
        // current owner. A null result stops nothing.
        val stoppingOwner = moduleDestroyStopTarget(captureOwner, CaptureService.currentOwner())
        if (stoppingOwner != null) {
          CaptureRuntime.stateForSession(
            stoppingOwner,
            "stopping",
            "module_destroyed_during_projection",
          )
          // Tries the cached context, then the React context, then the current Activity's. If all
          // are null, STOP is not sent although the state already reads "stopping".
          val context = retainedApplicationContext
            ?: appContext.reactContext?.applicationContext
            ?: appContext.currentActivity?.applicationContext
          try {
            if (context != null) {
              context.startService(
                Intent(context, CaptureService::class.java).setAction("ai.vallavo.capture.STOP")
                  .withCaptureOwner(stoppingOwner),
              )
            }
          } catch (error: Exception) {
            Log.w("HaloCapture", "module destroy stop refused: ${error.message}")
          }
        }
      }

      synchronized(interpretLock) {
        // The field is cleared only when claim() wins. When it fails, the expiry path owns the
        // rejection and must still find its pending start.
        pendingForegroundStart?.let { pending ->
          if (pending.wait.claim()) {
            pending.promise.reject(
              "interpret_start_failed",
              "The React runtime was destroyed before the interpretation start could run.",
              null,
            )
            pendingForegroundStart = null
          }
        }
        interpretPausedSticky = false
        val capture = interpretCapture
        interpretCapture = null
        // Drops the task-removal hook this module registered, so a later task removal does not run
        // teardown through the destroyed module.
        clearInterpretTaskRemovedHookOwnedBy(interpretServiceGeneration)
        // Hands the detached capture, a 2000 ms budget and the current generation to the teardown
        // helper, with an immediate service stop as its stop action.
        runInterpretModuleDestroyTeardown(
          capture,
          InterpretMicService.TEARDOWN_STOP_TIMEOUT_MS,
          interpretServiceGeneration,
        ) { stopInterpretServiceNow() }
      }
    }
  }

  /**
   * Throws IllegalArgumentException when there is no React context, which fails the calling
   * JavaScript function. Each successful call refreshes the cached application context.
   */
  private fun requireContext(): Context {
    val context = appContext.reactContext ?: throw IllegalArgumentException("React context is unavailable.")
    retainedApplicationContext = context.applicationContext
    return context
  }

  // Hands the owner coordinates to the service only after every prerequisite is validated.
  private fun startMicrophoneCapture(context: Context, options: AndroidCaptureOptions, owner: CaptureSessionOwner, promise: Promise) {
    // Checked before taking the lock. A background start is reported on the prepared overlay and
    // rejected.
    if (!isInterpretStartForegroundSafe()) {
      reportPreparedOverlayError(
        owner,
        "app_not_foreground",
        "请回到 VallaVo 前台后再开启麦克风收音。",
      )
      promise.reject(
        "ERR_APP_NOT_FOREGROUND",
        "Microphone capture must start while VallaVo is in the foreground.",
        null,
      )
      return
    }
    synchronized(interpretLock) {
      // Counterpart to interpretStartBlockedByMicCapture. A live capture or a deferred
      // interpretation start both block microphone subtitles.
      if (
        micCaptureStartBlockedByInterpret(
          interpretCapture != null,
          pendingForegroundStart != null,
        )
      ) {
        reportPreparedOverlayError(
          owner,
          "interpret_capture_active",
          "同声传译正在使用麦克风，请先结束再开启字幕。",
        )
        promise.reject(
          "ERR_INTERPRET_ACTIVE",
          "同声传译正在使用麦克风，请先结束再开启字幕。",
          null,
        )
        return
      }
      // A false result is treated as the prepared session being lost. The promise is rejected
      // without an overlay error.
      if (!CaptureRuntime.captureMode(owner, "microphone")) {
        promise.reject(
          "ERR_CAPTURE_PREPARATION_LOST",
          "The prepared floating subtitle overlay is no longer active.",
          null,
        )
        return
      }
    }

    // Built after the lock is released, once every prerequisite has passed.
    val intent = Intent(context, CaptureService::class.java).setAction("ai.vallavo.capture.START")
      .withCaptureOwner(owner)
      .putExtra("captureMode", "microphone")
      .putExtra("websocketUrl", options.websocketUrl)
      .putExtra("authToken", options.authToken)
      .putExtra("sourceLanguage", options.sourceLanguage)
      .putExtra("targetLanguage", options.targetLanguage)
      .putExtra("subtitleDisplayMode", options.subtitleDisplayMode)
      .putExtra("subtitleFontScale", options.subtitleFontScale)
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent)
      } else {
        context.startService(intent)
      }
      promise.resolve(mapOf("started" to true, "sessionId" to options.sessionId))
    } catch (error: Exception) {
      reportPreparedOverlayError(
        owner,
        "foreground_service_start_failed",
        error.message ?: "无法启动麦克风前台服务。",
      )
      promise.reject("ERR_FOREGROUND_SERVICE_START", error.message, error)
    }
  }

  /**
   * Reads this process's importance through getMyMemoryState, and
   * interpretStartMustAwaitForeground decides whether that importance is too low to start.
   */
  private fun isInterpretStartForegroundSafe(): Boolean =
    try {
      val info = ActivityManager.RunningAppProcessInfo()
      ActivityManager.getMyMemoryState(info)
      !interpretStartMustAwaitForeground(info.importance)
    } catch (error: Exception) {
      // If the process-state query fails, attempt the start anyway.
      true
    }

  /**
   * Called with interpretLock held by startInterpretCapture, so publishing pendingForegroundStart
   * is covered by the lock.
   */
  private fun deferInterpretStart(
    context: Context,
    options: InterpretCaptureOptions,
    promise: Promise,
  ) {
    val pending = PendingForegroundStart(context, options, promise)
    // 30 s expiry. The callback takes the lock and acts only if this same wait is still the
    // pending one.
    pending.wait = InterpretForegroundWait(
      INTERPRET_FOREGROUND_WAIT_MS,
      // Roll back to a clean "not started" state if the app never returns to the foreground.
      { expired ->
        synchronized(interpretLock) {
          val live = pendingForegroundStart
          if (live != null && live.wait === expired) {
            pendingForegroundStart = null
            live.promise.reject(
              "interpret_start_failed",
              "应用退到后台，无法启动麦克风前台服务；请回到 VallaVo 再试一次。",
              null,
            )
          }
        }
      },
    )
    pendingForegroundStart = pending
  }

  /**
   * Both callers hold interpretLock. The service starts first, and the capture is stored before
   * start() so a stop issued meanwhile can find it.
   */
  private fun proceedWithInterpretStart(
    context: Context,
    options: InterpretCaptureOptions,
    promise: Promise,
  ) {
    try {
      // startInterpretService advances the generation before the service start that may throw.
      // That is why the failure path stops by the current generation.
      startInterpretService(context)
    } catch (error: Exception) {
      // The generation is already armed; stop the service it owns before rejecting.
      stopInterpretService(interpretServiceGeneration)
      promise.reject(
        "interpret_start_failed",
        error.message ?: "无法启动麦克风前台服务。",
        error,
      )
      return
    }
    // Events are reshaped by interpretPayload and emitted as "onInterpretEvent".
    val capture = InterpretMicCapture(
      context.applicationContext,
    ) { event -> sendEvent("onInterpretEvent", interpretPayload(event)) }
    interpretCapture = capture
    // Snapshot for the start callback, so a failure stops only this session's service.
    val generation = interpretServiceGeneration
    // Re-apply a pause requested before the session was opened.
    if (interpretPausedSticky) {
      // Applied before start() so no audio goes out before the pause takes effect.
      capture.setPaused(true) { }
    }
    // Only a null rejection resolves the start; any rejection tears the session down.
    capture.start(
      InterpretMicCapture.StartOptions(
        endpoint = options.endpoint,
        token = options.token,
        sourceLanguage = options.sourceLanguage,
        targetLanguage = options.targetLanguage,
        sessionId = options.sessionId,
      ),
    ) { rejection ->
      synchronized(interpretLock) {
        if (rejection == null) {
          promise.resolve(null)
        } else {
          // Cleared only if no newer capture has replaced this one. The service for the
          // snapshotted generation is stopped regardless.
          if (interpretCapture === capture) {
            interpretCapture = null
            interpretPausedSticky = false
          }
          stopInterpretService(generation)
          promise.reject(rejection.code, rejection.message, null)
        }
      }
    }
  }

  /**
   * Order matters: a new generation, then storing it, then registering the teardown hook, and only
   * then the service start.
   */
  private fun startInterpretService(context: Context) {
    val generation = InterpretServiceGeneration.begin()
    interpretServiceGeneration = generation
    // Register the task-removal hook before the first START can create the foreground service.
    InterpretMicService.taskRemovedRegistration.set(
      InterpretTeardownRegistration(generation) { completion ->
        teardownInterpretOnTaskRemoved(generation, completion)
      },
    )
    val intent = Intent(context, InterpretMicService::class.java)
      .setAction("ai.vallavo.capture.interpret.START")
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.startForegroundService(intent)
    } else {
      context.startService(intent)
    }
  }

  /**
   * Called through the service's registration. The lock covers only detaching the capture, and the
   * capture's teardown and completion run outside it.
   */
  private fun teardownInterpretOnTaskRemoved(ownedGeneration: Long, completion: () -> Unit) {
    val capture = synchronized(interpretLock) {
      // A hook from a superseded generation must touch nothing.
      if (!InterpretServiceGeneration.owns(ownedGeneration)) {
        Log.i("HaloInterpret", "stale task-removal hook outbid; touching nothing")
        return@synchronized null
      }
      clearInterpretTaskRemovedHookOwnedBy(ownedGeneration)
      interpretPausedSticky = false
      // also returns the old capture while nulling the field in one step under the lock.
      interpretCapture.also { interpretCapture = null }
    }
    // With no capture to terminate, the completion runs immediately, so the caller is never left
    // waiting.
    if (capture == null) {
      completion.invoke()
    } else {
      capture.terminate(completion)
    }
  }

  // Stops the interpret foreground service if [ownedGeneration] still owns it.
  private fun stopInterpretService(ownedGeneration: Long) {
    // The ownership check is in stopInterpretServiceOwnedBy, and the actual stop is
    // stopInterpretServiceNow.
    stopInterpretServiceOwnedBy(ownedGeneration) { stopInterpretServiceNow() }
  }

  private fun stopInterpretServiceNow() {
    // Prefers the cached context and returns silently when neither context exists.
    val context = retainedApplicationContext ?: appContext.reactContext?.applicationContext ?: return
    try {
      context.stopService(Intent(context, InterpretMicService::class.java))
    } catch (_: Exception) {
      // Best-effort.
    }
  }

  /**
   * One map per event subtype, each tagged with "type". The when is exhaustive over the four shown
   * subtypes.
   */
  private fun interpretPayload(event: InterpretMicCapture.Event): Map<String, Any?> =
    when (event) {
      is InterpretMicCapture.Event.Caption ->
        mapOf(
          "type" to "caption",
          "original" to event.original,
          "translated" to event.translated,
          "isFinal" to event.isFinal,
          "sequence" to event.sequence,
        )
      is InterpretMicCapture.Event.Level ->
        mapOf("type" to "level", "level" to event.level)
      is InterpretMicCapture.Event.Error ->
        mapOf("type" to "error", "code" to event.code, "message" to event.message)
      is InterpretMicCapture.Event.Closed ->
        mapOf("type" to "closed", "reason" to event.reason)
    }

  private fun notifyActiveOverlayPreferencesChanged(preferences: OverlayPreferences) {
    // Forwards the preferences to the capture runtime.
    CaptureRuntime.overlayPreferencesChanged(preferences)
  }

  private fun reportPreparedOverlayError(
    owner: CaptureSessionOwner,
    code: String,
    message: String,
  ): Boolean {
    // Code is cut to 80 characters and message to 500. A blank code or message is replaced by a
    // default. For example, a 600-character message keeps its first 500 characters.
    val safeCode = code.take(80).ifBlank { "preparation_failed" }
    val safeMessage = message.take(500).ifBlank { "无法准备字幕服务，请稍后重试。" }
    // Returns the runtime's verdict, which reportAndroidOverlayErrorV2 passes back to JavaScript.
    return CaptureRuntime.reportOverlayError(
      OverlayErrorReport(owner, safeCode, safeMessage),
    )
  }

  companion object {
    /**
     * Sentinel that prepareAndroidOverlay returns on every failure path in place of a generation.
     */
    private val NO_PREPARED_GENERATION = 0.0
    /**
     * Request code that tags the consent Activity launch, so OnActivityResult can recognize its
     * result.
     */
    private const val REQUEST_MEDIA_PROJECTION = 20411
  }
}

/*
 * Helpers around the interpret foreground service's lifecycle. Each stop or clear is gated on
 * generation ownership through InterpretServiceGeneration, so an older owner cannot stop or
 * unregister a newer session. Module teardown reuses the service's task-removed path, with its
 * watchdog, instead of a separate one. Whether a start must wait for the foreground is decided
 * from a process importance value.
 */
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
