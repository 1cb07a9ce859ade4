/*
 * Reports whether the device runs Android API level 29 or newer, ignoring any arguments passed.
 */
package ai.vallavo.capture

import android.os.Build

// Extracted from the HaloCaptureModule.kt trailing-lambda arguments.
internal object SdkAtLeast29Function : (Array<Any?>) -> Any {
  override fun invoke(args: Array<Any?>): Any {
    return Build.VERSION.SDK_INT >= 29
  }
}
