/*
 * Holds fixed audio-format constants and stateless helpers for the capture pipeline. The helpers
 * build the JSON config message and the OkHttp WebSocket request used for streaming. They also
 * decide whether a capture mode can run on a given SDK level, and whether one capture path blocks
 * the other from starting. The remaining helpers map availability states to diagnostic and status
 * text, merge caption payloads, and choose caption layout. Every value comes in as a parameter, so
 * results depend only on the arguments.
 */
package ai.vallavo.capture

import android.os.Build

import java.util.Locale

import okhttp3.Request

import org.json.JSONObject

internal const val CAPTURE_SAMPLE_RATE = 16000
internal const val CAPTURE_CHANNEL_COUNT = 1
/**
 * At 16000 Hz mono, 320 samples last 320 / 16000 = 0.02 s, which matches the 20 ms in
 * PCM_FRAME_MILLIS.
 */
internal const val PCM_FRAME_SAMPLES = 320
internal const val PCM_FRAME_MILLIS = 20
internal const val SILENCE_PEAK_THRESHOLD = 30
/** Capture protocol generation the bridge reports to JavaScript. */
internal const val CAPTURE_PROTOCOL_VERSION = 2

internal fun buildStreamingConfigurationMessage(
    sourceLanguage: String,
    targetLanguage: String,
    translationToken: String
): String {
    // The token is nested inside "config" under the key "jwt". profanityFilter is always sent as
    // false, whatever the arguments.
    return JSONObject()
        .put("type", "config")
        .put(
            "config",
            JSONObject()
                .put("sourceLanguage", sourceLanguage)
                .put("targetLanguage", targetLanguage)
                .put("profanityFilter", false)
                .put("jwt", translationToken)
        )
        .toString()
}

internal fun buildWebSocketRequest(
    websocketUrl: String,
    authToken: String,
    sessionId: String
): Request {
    val scheme = websocketUrl.substringBefore(':', missingDelimiterValue = "").lowercase(Locale.ROOT)
    require(scheme == "ws" || scheme == "wss") { "WebSocket endpoint must use ws:// or wss://." }
    // The throwaway Request only parses the string into an HttpUrl so the token can be appended
    // with query encoding; an existing "token" parameter is kept, not replaced.
    val url = Request.Builder()
        .url(websocketUrl)
        .build()
        .url
        .newBuilder()
        .addQueryParameter("token", authToken)
        .build()
    return Request.Builder()
        .url(url)
        .header("X-VallaVo-Session", sessionId)
        .build()
}

/**
 * SYSTEM_AUDIO needs API 29 (Q) or higher; for example, sdkInt 28 returns false, while MICROPHONE
 * is accepted at any level.
 */
internal fun isCaptureModeSupported(mode: CaptureSourceMode, sdkInt: Int): Boolean {
    return when (mode) {
        CaptureSourceMode.MICROPHONE -> true
        CaptureSourceMode.SYSTEM_AUDIO -> sdkInt >= Build.VERSION_CODES.Q
    }
}

internal fun interpretStartBlockedByMicCapture(snapshot: CaptureSnapshot): Boolean {
    // The match on the mode string is exact and case-sensitive, and a snapshot that is not running
    // never blocks.
    return snapshot.running && snapshot.captureMode == "microphone"
}

internal fun presentAudioAvailability(
    mode: CaptureSourceMode,
    availability: AudioAvailability
): AudioAvailabilityPresentation {
    // Only SOURCE_UNAVAILABLE fills the placeholder lines, and MUTED_BY_USER gives a null status
    // for both modes.
    return when (availability) {
        AudioAvailability.CAPTURING -> AudioAvailabilityPresentation(
            state = "capturing",
            reason = null,
            overlayStatus = capturingStatusText(mode)
        )
        AudioAvailability.MUTED_BY_USER -> AudioAvailabilityPresentation(
            state = "muted",
            reason = "user_muted",
            overlayStatus = null
        )
        AudioAvailability.SOURCE_SILENT -> when (mode) {
            CaptureSourceMode.SYSTEM_AUDIO -> AudioAvailabilityPresentation(
                state = "source_silent",
                reason = "playback_silent",
                overlayStatus = "播放音频已静音或暂停"
            )
            CaptureSourceMode.MICROPHONE -> AudioAvailabilityPresentation(
                state = "source_silent",
                reason = "microphone_quiet",
                overlayStatus = "周围较安静，正在等待声音"
            )
        }
        AudioAvailability.SOURCE_UNAVAILABLE -> when (mode) {
            CaptureSourceMode.SYSTEM_AUDIO -> AudioAvailabilityPresentation(
                state = "source_unavailable",
                reason = "opt_out_or_drm",
                overlayStatus = "未检测到可捕获音频",
                placeholderOriginal = "此内容可能禁止第三方内录",
                placeholderTranslation = "DRM、Chrome 或来源 app 的 opt-out 都会返回全静音"
            )
            CaptureSourceMode.MICROPHONE -> AudioAvailabilityPresentation(
                state = "source_unavailable",
                reason = "microphone_suppressed",
                overlayStatus = "麦克风没有收到声音",
                placeholderOriginal = "麦克风可能被其他应用占用",
                placeholderTranslation = "通话或其他录音 app 会让麦克风只返回静音"
            )
        }
    }
}

internal fun capturingStatusText(mode: CaptureSourceMode): String = when (mode) {
    CaptureSourceMode.MICROPHONE -> "正在通过麦克风收音"
    CaptureSourceMode.SYSTEM_AUDIO -> "正在监听播放音频"
}

internal fun nextCaptionTextState(current: CaptionTextState, payload: CaptionPayload): CaptionTextState {
    // The two values are passed by position, so they fill the first two constructor parameters in
    // declaration order; all other fields keep their current values.
    return current.copy(
        payload.original,
        payload.translation
    )
}

/** 字幕展示顺序。中文文本总是排在上方；其他情况译文在上、原文在下。 */
internal fun captionDisplayOrder(
    sourceLanguage: String?,
    targetLanguage: String?
): CaptionDisplayOrder {
    // Example: "zh-CN" to "en" puts the original on top. "en" to "zh", both Chinese, or neither
    // Chinese all fall through to translation on top.
    val sourceIsChinese = sourceLanguage.isChineseLanguage()
    val targetIsChinese = targetLanguage.isChineseLanguage()
    return when {
        sourceIsChinese && !targetIsChinese -> CaptionDisplayOrder(
            top = CaptionTextRole.ORIGINAL,
            bottom = CaptionTextRole.TRANSLATION
        )
        targetIsChinese && !sourceIsChinese -> CaptionDisplayOrder(
            top = CaptionTextRole.TRANSLATION,
            bottom = CaptionTextRole.ORIGINAL
        )
        else -> CaptionDisplayOrder(
            top = CaptionTextRole.TRANSLATION,
            bottom = CaptionTextRole.ORIGINAL
        )
    }
}

private fun String?.isChineseLanguage(): Boolean {
    // A null value becomes an empty string and matches nothing; "ZH_tw" lowercases to "zh_tw" and
    // matches, while "zho" does not.
    val value = this?.trim()?.lowercase(Locale.ROOT).orEmpty()
    return value == "zh" ||
        value.startsWith("zh-") ||
        value.startsWith("zh_") ||
        value == "chinese" ||
        value.startsWith("chinese ") ||
        value == "mandarin" ||
        value.contains("中文")
}

/**
 * 「开始」裁决：Interpret 采集在飞或已预登记时，麦克风采集必须拒绝启动。
 */
internal fun micCaptureStartBlockedByInterpret(
    interpretCaptureLive: Boolean,
    interpretStartParked: Boolean
): Boolean = interpretCaptureLive || interpretStartParked
