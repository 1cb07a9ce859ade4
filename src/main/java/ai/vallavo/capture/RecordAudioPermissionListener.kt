/*
 * Turns an Expo permission request result into a yes/no answer about microphone recording access.
 */
package ai.vallavo.capture

import android.Manifest
import expo.modules.interfaces.permissions.PermissionsResponse
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.Promise

internal class RecordAudioPermissionListener(
  private val promise: Promise,
) : PermissionsResponseListener {
  override fun onResult(permissions: Map<String, PermissionsResponse>) {
    val response = permissions[Manifest.permission.RECORD_AUDIO]
    // A missing RECORD_AUDIO entry gives a null response, which resolves false, as does any status
    // other than GRANTED.
    promise.resolve(response?.status == PermissionsStatus.GRANTED)
  }
}
