/*
 * Hosts the React Native root component named main. Expo's delegate wrapper surrounds the default
 * delegate, which follows the new-architecture flag. On creation the activity applies the app
 * theme and drops any saved state. On Android 11 and below, back presses send the task to the
 * background rather than finishing the activity.
 */
package cn.vallavo.app

import android.os.Build
import android.os.Bundle

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {
  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme is set before super.onCreate so the window and views are created with it.
    setTheme(R.style.AppTheme)
    // Passing null ignores the saved instance state, so no prior view state is restored.
    super.onCreate(null)
  }

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate] which
   * allows you to enable New Architecture with a single boolean flag fabricEnabled
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
    ReactActivityDelegateWrapper(
      this,
      true,
      object : DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled) {},
    )

  /**
   * On Android 11 and below, moves the task to the background instead of finishing the activity,
   * falling back to the default behavior if that is not possible.
   */
  override fun invokeDefaultOnBackPressed() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // With nonRoot false, the move only happens if this activity is the task root; a false
      // result falls through to the default back handling.
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
      return
    }

    super.invokeDefaultOnBackPressed()
  }
}
