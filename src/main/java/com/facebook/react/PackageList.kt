/*
 * The app's autolinking output: the packages its React host is built from. The Expo package holds
 * the HaloCapture module.
 */
package com.facebook.react

import android.app.Application
import ai.vallavo.capture.HaloCaptureModule
import expo.modules.ExpoModulesPackage

class PackageList(private val application: Application) {
  val packages: ArrayList<ReactPackage>
    get() = arrayListOf(ExpoModulesPackage(listOf(HaloCaptureModule::class.java)))
}
