package ai.vallavo.capture

/** Returns [pending] when it equals [current], otherwise null. */
internal fun projectionConsentTarget(
    pending: CaptureSessionOwner?,
    current: CaptureSessionOwner?
): CaptureSessionOwner? = pending?.takeIf { it == current }

/** Returns [pending] when it equals [current], otherwise null. */
internal fun moduleDestroyStopTarget(
    pending: CaptureSessionOwner?,
    current: CaptureSessionOwner?
): CaptureSessionOwner? = pending?.takeIf { it == current }
