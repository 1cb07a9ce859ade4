/*
 * Yields the KType of AndroidOverlayPreparationOptions from typeOf; nothing is cached, so each
 * call computes it.
 */
package ai.vallavo.capture

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Extracted from the HaloCaptureModule.kt inline expression.
internal object AndroidOverlayPreparationOptionsType : () -> KType {
  override fun invoke(): KType {
    return typeOf<AndroidOverlayPreparationOptions>()
  }
}
