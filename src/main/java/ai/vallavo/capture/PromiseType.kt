/*
 * Provides the KType for Expo's Promise via typeOf, rebuilt on each invocation of this singleton.
 */
package ai.vallavo.capture

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Extracted from the HaloCaptureModule.kt inline expression.
internal object PromiseType : () -> KType {
  override fun invoke(): KType {
    return typeOf<Promise>()
  }
}
