/*
 * Stand-in for React Native's new-architecture switches: the release level set at start-up and
 * the Fabric flag.
 */
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  @Volatile
  var releaseLevel: ReleaseLevel? = null

  val fabricEnabled: Boolean = true
}
