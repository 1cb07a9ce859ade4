/*
 * Stand-in for Expo's activity-result payload.
 */
package expo.modules.kotlin.events

import android.content.Intent

data class OnActivityResultPayload(
  val requestCode: Int,
  val resultCode: Int,
  val data: Intent?,
)
