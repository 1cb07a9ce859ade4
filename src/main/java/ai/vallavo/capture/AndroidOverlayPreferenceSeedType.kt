/*
 * Supplies the runtime KType of AndroidOverlayPreferenceSeed, built by typeOf whenever this
 * function object is invoked.
 */
package ai.vallavo.capture

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Extracted from the HaloCaptureModule.kt inline expression.
internal object AndroidOverlayPreferenceSeedType : () -> KType {
  override fun invoke(): KType {
    return typeOf<AndroidOverlayPreferenceSeed>()
  }
}
