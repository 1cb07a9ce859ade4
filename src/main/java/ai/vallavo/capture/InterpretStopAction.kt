/*
 * Runs as a callback once interpret capture finishes, changing HaloCaptureModule's interpret state
 * only while holding its lock.
 */
package ai.vallavo.capture

import expo.modules.kotlin.Promise

// Capture-completed tail of stopInterpretCapture: clears the module's capture
// only if it is still this one, stops the service owned by this generation,
// and resolves the caller with nothing.
internal class InterpretStopAction(
  private val module: HaloCaptureModule,
  private val capture: InterpretMicCapture,
  private val ownedGeneration: Long,
  private val promise: Promise,
) : () -> Unit {
  override fun invoke() {
    synchronized(module.interpretLock) {
      // If another capture has replaced this one, that capture stays in place.
      if (module.interpretCapture === capture) {
        module.interpretCapture = null
      }
      // Runs whatever the identity check found, limited to the generation this action was built
      // with.
      module.stopInterpretService(ownedGeneration)
      promise.resolve(null)
    }
  }
}
