/*
 * Returns typeOf<AndroidOverlayPreferenceOptions>(), so callers get that options class's reflected
 * KType on demand with each call.
 */
package ai.vallavo.capture

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Extracted from the HaloCaptureModule.kt inline expression.
internal object AndroidOverlayPreferenceOptionsType : () -> KType {
  override fun invoke(): KType {
    return typeOf<AndroidOverlayPreferenceOptions>()
  }
}
