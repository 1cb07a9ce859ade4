/*
 * Each of the first three array slots is cast to String?, which accepts null but throws on any
 * other type.
 */
package ai.vallavo.capture

// Extracted from the HaloCaptureModule.kt trailing-lambda arguments.
// Accepts three string arguments and always answers false.
internal object DestructuringArgsHandler : (Array<Any?>) -> Any {
  override fun invoke(args: Array<Any?>): Any {
    // An array shorter than three elements throws here, before the other slots are read.
    val errorMessage = args[2] as String?
    val errorClass = args[1] as String?
    val contentsId = args[0] as String?
    return false
  }
}
