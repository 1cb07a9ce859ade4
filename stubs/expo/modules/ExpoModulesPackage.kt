/*
 * Stand-in for Expo's package of autolinked native modules: the module classes the host creates.
 */
package expo.modules

import com.facebook.react.ReactPackage
import expo.modules.kotlin.modules.Module

class ExpoModulesPackage(val modules: List<Class<out Module>>) : ReactPackage
