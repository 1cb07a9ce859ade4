/*
 * Returns String's KType from typeOf; the type carries no nullable marker here.
 */
package ai.vallavo.capture

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Extracted from the HaloCaptureModule.kt inline expression.
internal object StringType9 : () -> KType {
  override fun invoke(): KType {
    return typeOf<String>()
  }
}
