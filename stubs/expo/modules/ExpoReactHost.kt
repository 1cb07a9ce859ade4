/*
 * Stand-in for the React host with Expo's module registry: it plays the part of the JavaScript
 * runtime. start() creates each module and runs its OnCreate; the activity's resume, results and
 * the host's destroy reach the modules as OnActivityEntersForeground, OnActivityResult and
 * OnDestroy. JavaScript calls come in through appContext.callFunction / callAsyncFunction.
 */
package expo.modules

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.facebook.react.ReactHost
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.modules.Module

class ExpoReactHost(
  context: Context,
  private val moduleClasses: List<Class<out Module>>,
) : ReactHost {
  val appContext = AppContext(context)

  @Synchronized
  override fun start() {
    if (appContext.modules.isNotEmpty()) return
    moduleClasses.forEach { type ->
      val module = type.getDeclaredConstructor().newInstance()
      module.appContext = appContext
      appContext.register(module, module.definition())
    }
    appContext.definitions().forEach { it.onCreate?.invoke() }
  }

  override fun onHostResume(activity: Activity) {
    appContext.currentActivity = activity
    appContext.definitions().forEach { it.onActivityEntersForeground?.invoke() }
  }

  override fun onHostPause(activity: Activity) = Unit

  override fun onHostDestroy(activity: Activity) {
    if (appContext.currentActivity === activity) appContext.currentActivity = null
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    val payload = OnActivityResultPayload(requestCode, resultCode, data)
    appContext.definitions().forEach { it.onActivityResult?.invoke(activity, payload) }
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    appContext.permissions.onRequestPermissionsResult(requestCode, permissions, grantResults)
  }

  @Synchronized
  override fun destroy() {
    appContext.definitions().forEach { it.onDestroy?.invoke() }
    appContext.modules.clear()
  }
}
