/*
 * Stand-in for Expo's application lifecycle dispatcher. No module of this app listens to the
 * application lifecycle, so it only records the application it was told about.
 */
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  @Volatile
  var createdApplication: Application? = null
    private set

  fun onApplicationCreate(application: Application) {
    createdApplication = application
  }

  fun onConfigurationChanged(application: Application, newConfig: Configuration) = Unit
}
