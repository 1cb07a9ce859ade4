/*
 * Stand-in for React Native's ReactHost: the lifecycle calls an activity delegate makes on the
 * host that runs the JavaScript side and its native modules.
 */
package com.facebook.react

import android.app.Activity
import android.content.Intent

interface ReactHost {
  fun start()

  fun onHostResume(activity: Activity)

  fun onHostPause(activity: Activity)

  fun onHostDestroy(activity: Activity)

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)

  fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray)

  /** Tears the JavaScript runtime down, which destroys its native modules. */
  fun destroy()
}
