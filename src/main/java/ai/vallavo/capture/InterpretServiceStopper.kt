/*
 * Lets the module's immediate service stop be passed around as a plain callback.
 */
package ai.vallavo.capture

// Stops the module's interpret service immediately.
internal class InterpretServiceStopper(
  private val module: HaloCaptureModule,
) : () -> Unit {
  override fun invoke() {
    module.stopInterpretServiceNow()
  }
}
