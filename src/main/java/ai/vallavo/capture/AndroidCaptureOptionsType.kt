/*
 * Supplies the reflected KType of AndroidCaptureOptions, obtained from typeOf each time it is
 * invoked.
 */
package ai.vallavo.capture

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Extracted from the HaloCaptureModule.kt inline expression.
internal object AndroidCaptureOptionsType : () -> KType {
  override fun invoke(): KType {
    return typeOf<AndroidCaptureOptions>()
  }
}
