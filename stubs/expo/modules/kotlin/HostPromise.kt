/*
 * The stand-in host's side of a JavaScript promise: it records the one settlement an AsyncFunction
 * makes and lets the caller wait for it.
 */
package expo.modules.kotlin

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class HostPromise : Promise {
  private val latch = CountDownLatch(1)

  @Volatile var value: Any? = null
    private set
  @Volatile var code: String? = null
    private set
  @Volatile var message: String? = null
    private set

  val isSettled: Boolean get() = latch.count == 0L

  @Synchronized
  override fun resolve(value: Any?) {
    check(!isSettled) { "Promise settled twice." }
    this.value = value
    latch.countDown()
  }

  @Synchronized
  override fun reject(code: String, message: String?, cause: Throwable?) {
    check(!isSettled) { "Promise settled twice." }
    this.code = code
    this.message = message
    latch.countDown()
  }

  fun await(timeoutMs: Long): Boolean = latch.await(timeoutMs, TimeUnit.MILLISECONDS)

  override fun toString(): String =
    if (!isSettled) "pending" else if (code != null) "rejected $code: $message" else "resolved $value"
}
