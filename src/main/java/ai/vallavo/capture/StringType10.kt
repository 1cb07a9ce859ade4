/*
 * Singleton supplier of typeOf<String>(), computed fresh on each call rather than stored between
 * calls.
 */
package ai.vallavo.capture

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Extracted from the HaloCaptureModule.kt inline expression.
internal object StringType10 : () -> KType {
  override fun invoke(): KType {
    return typeOf<String>()
  }
}
