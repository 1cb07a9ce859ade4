/*
 * Returns the reflected KType of Promise through typeOf whenever this singleton function is
 * invoked.
 */
package ai.vallavo.capture

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Extracted from the HaloCaptureModule.kt inline expression.
internal object PromiseType5 : () -> KType {
  override fun invoke(): KType {
    return typeOf<Promise>()
  }
}
