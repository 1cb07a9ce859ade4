/*
 * Returned by a registry claim: the claimed generation, any retired predecessor, and whether it
 * was adopted.
 */
package ai.vallavo.capture

internal class CaptureGenerationClaim<R : Any>(
  val generation: CaptureSessionGeneration<R>,
  val retired: CaptureSessionGeneration<R>?,
  val adopted: Boolean,
)
