/*
 * Returns typeOf<InterpretCaptureOptions>(), giving callers the runtime type description of those
 * options on demand.
 */
package ai.vallavo.capture

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Extracted from the HaloCaptureModule.kt inline expression.
internal object InterpretCaptureOptionsType : () -> KType {
  override fun invoke(): KType {
    return typeOf<InterpretCaptureOptions>()
  }
}
