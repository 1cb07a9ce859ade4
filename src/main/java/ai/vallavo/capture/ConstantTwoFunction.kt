/*
 * Ignores its arguments and always returns the integer 2.
 */
package ai.vallavo.capture

// Extracted from the HaloCaptureModule.kt trailing-lambda arguments.
internal object ConstantTwoFunction : (Array<Any?>) -> Any {
  override fun invoke(args: Array<Any?>): Any {
    return 2
  }
}
