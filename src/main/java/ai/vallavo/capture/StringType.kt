/*
 * Supplies the KType of non-nullable String, produced by typeOf on every call.
 */
package ai.vallavo.capture

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Extracted from the HaloCaptureModule.kt inline expression.
internal object StringType : () -> KType {
  override fun invoke(): KType {
    return typeOf<String>()
  }
}
