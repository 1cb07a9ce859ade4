/*
 * Supplies the KType for Kotlin's non-nullable Boolean, evaluated through typeOf on each call.
 */
package ai.vallavo.capture

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Extracted from the HaloCaptureModule.kt inline expression.
internal object BooleanType : () -> KType {
  override fun invoke(): KType {
    return typeOf<Boolean>()
  }
}
