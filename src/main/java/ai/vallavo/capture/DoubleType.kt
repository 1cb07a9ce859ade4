/*
 * Supplies the non-nullable Double KType, evaluated through typeOf on every invocation.
 */
package ai.vallavo.capture

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Extracted from the HaloCaptureModule.kt inline expression.
internal object DoubleType : () -> KType {
  override fun invoke(): KType {
    return typeOf<Double>()
  }
}
