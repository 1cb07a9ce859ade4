/*
 * Stand-in for Expo's React host factory: builds the host that holds the Expo modules of the
 * package list.
 */
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    ExpoReactHost(context, packageList.filterIsInstance<ExpoModulesPackage>().flatMap { it.modules })
}
