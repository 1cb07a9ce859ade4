/*
 * Stand-in for React Native's ReactActivityDelegate: forwards the activity's lifecycle to the
 * application's React host.
 */
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle

open class ReactActivityDelegate(
  private val activity: Activity,
  private val mainComponentName: String?,
) {
  protected open val reactHost: ReactHost
    get() = (activity.application as ReactApplication).reactHost

  /**
   * Only starts the host; React Native's delegate also loads mainComponentName into the activity's
   * content view, which this stub never does.
   */
  open fun onCreate(savedInstanceState: Bundle?) {
    reactHost.start()
  }

  open fun onResume() {
    reactHost.onHostResume(activity)
  }

  open fun onPause() {
    reactHost.onHostPause(activity)
  }

  open fun onDestroy() {
    reactHost.onHostDestroy(activity)
  }

  open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    reactHost.onActivityResult(activity, requestCode, resultCode, data)
  }

  open fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    reactHost.onRequestPermissionsResult(requestCode, permissions, grantResults)
  }
}
