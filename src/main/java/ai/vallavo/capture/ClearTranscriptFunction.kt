/*
 * Clears CaptureRuntime's current transcript and ignores any arguments.
 */
package ai.vallavo.capture

internal object ClearTranscriptFunction : (Array<Any?>) -> Any {
  override fun invoke(args: Array<Any?>): Any {
    CaptureRuntime.clearCurrentTranscript()
    // True is returned once the clearing call comes back.
    return true
  }
}
