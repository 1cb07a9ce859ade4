/*
 * Function object returning typeOf<String>(), the runtime description of a non-null String.
 */
package ai.vallavo.capture

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Extracted from the HaloCaptureModule.kt inline expression.
internal object StringType4 : () -> KType {
  override fun invoke(): KType {
    return typeOf<String>()
  }
}
