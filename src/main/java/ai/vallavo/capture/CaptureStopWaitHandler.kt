/*
 * Bridges a finished stop wait back to the Expo caller through the stored promise; the
 * CaptureRuntime observer is cleaned up first so the settled wait gets no further updates.
 */
package ai.vallavo.capture

import android.util.Log
import expo.modules.kotlin.Promise

// Called once a stop wait settles: drops the wait's observer, logs when the
// teardown timed out, and resolves the caller with the outcome's wire value.
internal class CaptureStopWaitHandler(
  private val promise: Promise,
) : (CaptureStopWait, CaptureStopOutcome) -> Unit {
  override fun invoke(settledWait: CaptureStopWait, outcome: CaptureStopOutcome) {
    // Removed before resolving, so the wait's observer receives no more runtime callbacks once the
    // caller is answered.
    CaptureRuntime.removeObserver(settledWait.observer)
    if (outcome == CaptureStopOutcome.TIMED_OUT) {
      // The recorder may still be running; the caller is released anyway.
      Log.w(
        "HaloCapture",
        "capture teardown not observed within 2000ms; " +
          "releasing the caller with the recorder possibly still up",
      )
    }
    // Both completed and timed-out outcomes resolve; this handler never rejects the promise.
    promise.resolve(outcome.wire)
  }
}
