/*
 * Tracks which session owner holds the capture slot and which resource generation is active, with
 * every change made under one lock. A caller reserves a session id, which retires any active
 * generation into pending teardown. It then either claims, which creates or adopts a generation,
 * or abandons the reservation. Leases and release act only on the owner's live generation.
 */
package ai.vallavo.capture

import java.util.concurrent.atomic.AtomicLong

internal class CaptureGenerationRegistry<R : Any> {
  @Volatile
  private var active: CaptureSessionGeneration<R>? = null

  @Volatile
  private var pendingTeardown: CaptureSessionGeneration<R>? = null

  @Volatile
  private var reserved: CaptureSessionOwner? = null

  private val lock = Any()
  private val sequence = AtomicLong()

  fun currentOwner(): CaptureSessionOwner? = reserved

  fun lease(owner: CaptureSessionOwner?): CaptureEffectLease<R>? = synchronized(lock) {
    owned(owner)?.let { CaptureEffectLease(this, it) }
  }

  internal fun stillOwned(generation: CaptureSessionGeneration<R>): Boolean = synchronized(lock) {
    active === generation && !generation.isRetired && reserved == generation.owner
  }

  internal fun <T> atomically(block: () -> T): T = synchronized(lock) { block() }

  /**
   * Re-check this reservation while another waiter still cannot reserve, adopt, or retire it.
   */
  fun <T> withReservation(owner: CaptureSessionOwner, block: () -> T): T? = synchronized(lock) {
    if (reserved != owner) null else block()
  }

  fun reserve(sessionId: String): CaptureReservation<R>? {
    if (sessionId.isBlank()) return null
    return synchronized(lock) {
      // When no generation is active, an earlier pending teardown is kept, so it is still carried
      // forward until a claim or abandon hands it out.
      val retired = active?.also { it.retire() } ?: pendingTeardown
      active = null
      pendingTeardown = retired
      val owner = CaptureSessionOwner(sessionId, sequence.incrementAndGet())
      reserved = owner
      CaptureReservation(owner, displacesGeneration = retired != null)
    }
  }

  fun claim(
    owner: CaptureSessionOwner,
    resources: () -> R,
  ): CaptureGenerationClaim<R>? = synchronized(lock) {
    if (reserved != owner) return null
    // A repeated claim by the same owner returns its live generation as adopted instead of
    // building new resources.
    active?.let { if (it.owner == owner && !it.isRetired) {
      return CaptureGenerationClaim(it, retired = null, adopted = true)
    } }
    val retired = active?.also { it.retire() } ?: pendingTeardown
    pendingTeardown = null
    // resources() runs while the lock is held, so other registry calls wait until it returns.
    CaptureSessionGeneration(owner, resources()).also { active = it }
      .let { CaptureGenerationClaim(it, retired, adopted = false) }
  }

  fun abandon(reservation: CaptureReservation<R>): CaptureSessionGeneration<R>? = synchronized(lock) {
    if (reserved != reservation.owner) return null
    // Returns null and leaves all state as it is when this owner already holds a live generation.
    if (active?.owner == reservation.owner && !active!!.isRetired) return null
    pendingTeardown.also {
      pendingTeardown = null
      active = null
      reserved = null
    }
  }

  /**
   * Reads active without taking the lock itself; lease calls it while holding the lock.
   */
  fun owned(owner: CaptureSessionOwner?): CaptureSessionGeneration<R>? {
    if (owner == null) return null
    active?.let { if (it.owner == owner && !it.isRetired) return it }
    return null
  }

  fun release(owner: CaptureSessionOwner): CaptureSessionGeneration<R>? = synchronized(lock) {
    val generation = active
    if (generation == null || generation.owner != owner || generation.isRetired) return null
    generation.retire()
    active = null
    // reserved is cleared only if this owner still holds it, so a newer reservation survives the
    // release.
    if (reserved == owner) reserved = null
    generation
  }
}
