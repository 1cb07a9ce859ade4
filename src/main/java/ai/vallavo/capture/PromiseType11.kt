/*
 * A no-argument function object yielding typeOf<Promise>(), the runtime type description of Expo's
 * Promise class.
 */
package ai.vallavo.capture

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Extracted from the HaloCaptureModule.kt inline expression.
internal object PromiseType11 : () -> KType {
  override fun invoke(): KType {
    return typeOf<Promise>()
  }
}
