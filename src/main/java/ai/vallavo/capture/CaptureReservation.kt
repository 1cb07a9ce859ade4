package ai.vallavo.capture

/**
 * 占位预留载体：持有预留的 owner，以及该预留是否占用代次。
 */
internal class CaptureReservation<R>(
    val owner: CaptureSessionOwner,
    val displacesGeneration: Boolean
)
