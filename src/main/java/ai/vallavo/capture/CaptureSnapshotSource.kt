/*
 * Hands callers CaptureRuntime's current snapshot, read anew on every invocation.
 */
package ai.vallavo.capture

// Extracted from the HaloCaptureModule.kt trailing-lambda arguments.
internal object CaptureSnapshotSource : () -> CaptureSnapshot {
  override fun invoke(): CaptureSnapshot {
    return CaptureRuntime.snapshot()
  }
}
