/*
 * Returns typeOf<Boolean>(), the non-nullable Boolean KType, each time it is called.
 */
package ai.vallavo.capture

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Extracted from the HaloCaptureModule.kt inline expression.
internal object BooleanType12 : () -> KType {
  override fun invoke(): KType {
    return typeOf<Boolean>()
  }
}
