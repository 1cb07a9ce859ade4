/*
 * The stand-in host's permission module. Checks and requests go through the real Android calls:
 * checkSelfPermission, and requestPermissions on the current activity, whose result the activity
 * hands back through onRequestPermissionsResult.
 */
package expo.modules.kotlin

import android.content.pm.PackageManager
import expo.modules.interfaces.permissions.Permissions
import expo.modules.interfaces.permissions.PermissionsResponse
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.interfaces.permissions.PermissionsStatus

class HostPermissions(private val appContext: AppContext) : Permissions {
  private var pending: PermissionsResponseListener? = null

  override fun hasGrantedPermissions(vararg permissions: String): Boolean =
    permissions.all { appContext.reactContext?.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

  override fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String) {
    val activity = appContext.currentActivity
    if (activity == null || hasGrantedPermissions(*permissions)) {
      responseListener.onResult(permissions.associateWith { response(hasGrantedPermissions(it)) })
      return
    }
    pending = responseListener
    activity.requestPermissions(arrayOf(*permissions), REQUEST_CODE)
  }

  fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    if (requestCode != REQUEST_CODE) return
    val listener = pending ?: return
    pending = null
    listener.onResult(
      permissions.indices.associate { permissions[it] to response(grantResults.getOrNull(it) == PackageManager.PERMISSION_GRANTED) },
    )
  }

  /**
   * Answers are only GRANTED or DENIED with canAskAgain left true; Expo's permission module also
   * reports undetermined permissions and whether it may ask again.
   */
  private fun response(granted: Boolean) =
    PermissionsResponse(if (granted) PermissionsStatus.GRANTED else PermissionsStatus.DENIED)

  private companion object {
    const val REQUEST_CODE = 13
  }
}
