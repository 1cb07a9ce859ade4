/*
 * Describes the Promise type at runtime: invoking this object returns the KType that typeOf
 * produces.
 */
package ai.vallavo.capture

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Extracted from the HaloCaptureModule.kt inline expression.
internal object PromiseType14 : () -> KType {
  override fun invoke(): KType {
    return typeOf<Promise>()
  }
}
