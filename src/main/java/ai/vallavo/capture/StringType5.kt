/*
 * Each invocation returns the reflected KType for String, which typeOf marks as non-nullable.
 */
package ai.vallavo.capture

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Extracted from the HaloCaptureModule.kt inline expression.
internal object StringType5 : () -> KType {
  override fun invoke(): KType {
    return typeOf<String>()
  }
}
