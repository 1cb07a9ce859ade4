/*
 * Binds one generation to the registry that issued it, so callers act only while it is still that
 * registry's active, unretired, reserved generation. Each guarded method re-checks ownership and
 * runs its block under the registry lock, so ownership cannot change between the check and the
 * effect.
 */
package ai.vallavo.capture

internal class CaptureEffectLease<R : Any> internal constructor(
  private val registry: CaptureGenerationRegistry<R>,
  val generation: CaptureSessionGeneration<R>,
) {
  /** Stable only for comparing a later owner; this handle intentionally does not carry resources. */
  val owner: CaptureSessionOwner get() = generation.owner

  fun stillOwns(): Boolean = registry.stillOwned(generation)

  fun <T> ifStillOwns(effect: () -> T): T? = registry.atomically {
    if (!registry.stillOwned(generation)) null else effect()
  }

  fun <T> ifLive(block: (R) -> T): T? = registry.atomically {
    if (!registry.stillOwned(generation)) null else generation.ifLive(block)
  }

  fun <T> ifOwning(block: (R) -> T): T? = registry.atomically {
    if (!registry.stillOwned(generation)) null else generation.ifOwning(block)
  }

  /** The caller may invoke process-global service teardown only after this succeeds. */
  fun claimServiceStop(reason: String): Boolean = registry.atomically {
    // The stopping claim is attempted before ownership is checked, and both happen under the
    // registry lock.
    generation.claimStopping(reason) && registry.stillOwned(generation)
  }
}
