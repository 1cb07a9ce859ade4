/*
 * Wraps a promise so a later no-argument callback can complete it.
 */
package ai.vallavo.capture

import expo.modules.kotlin.Promise

// Resolves the caller with no value.
internal class ResolveNullAction(
  private val promise: Promise,
) : () -> Unit {
  override fun invoke() {
    promise.resolve(null)
  }
}
