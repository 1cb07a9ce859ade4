/*
 * Returns CaptureRuntime's current capture snapshot as a map; arguments passed in are never read.
 */
package ai.vallavo.capture

// Extracted from the HaloCaptureModule.kt trailing-lambda arguments.
internal object SnapshotMapFunction : (Array<Any?>) -> Any {
  override fun invoke(args: Array<Any?>): Any {
    return CaptureRuntime.snapshot().toMap()
  }
}
