/*
 * Gives the non-nullable String KType through typeOf whenever this singleton is invoked.
 */
package ai.vallavo.capture

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Extracted from the HaloCaptureModule.kt inline expression.
internal object StringType7 : () -> KType {
  override fun invoke(): KType {
    return typeOf<String>()
  }
}
