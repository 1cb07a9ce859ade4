/*
 * Returns CaptureRuntime's current transcript snapshot converted to a map, ignoring any arguments
 * passed.
 */
package ai.vallavo.capture

// Extracted from the HaloCaptureModule.kt trailing-lambda arguments.
internal object TranscriptSnapshotFunction : (Array<Any?>) -> Any {
  override fun invoke(args: Array<Any?>): Any {
    return CaptureRuntime.transcriptSnapshot().toMap()
  }
}
