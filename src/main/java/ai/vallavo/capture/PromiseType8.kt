/*
 * Singleton supplier of Promise's KType; every call evaluates typeOf afresh rather than caching
 * it.
 */
package ai.vallavo.capture

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Extracted from the HaloCaptureModule.kt inline expression.
internal object PromiseType8 : () -> KType {
  override fun invoke(): KType {
    return typeOf<Promise>()
  }
}
