/*
 * Stand-in for Expo's permissions interfaces: the permission module that a native module asks for
 * runtime permissions, and the shape of its answer.
 */
package expo.modules.interfaces.permissions

interface Permissions {
  fun hasGrantedPermissions(vararg permissions: String): Boolean

  fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String)
}

fun interface PermissionsResponseListener {
  fun onResult(permissions: Map<String, PermissionsResponse>)
}

data class PermissionsResponse(
  val status: PermissionsStatus,
  val canAskAgain: Boolean = true,
)

enum class PermissionsStatus {
  GRANTED,
  DENIED,
  UNDETERMINED,
}
