/*
 * Error code and message tied to a capture session owner.
 */
package ai.vallavo.capture

internal data class OverlayErrorReport(
    val owner: CaptureSessionOwner,
    val code: String,
    val message: String,
) {
    val sessionId: String get() = owner.sessionId
}
