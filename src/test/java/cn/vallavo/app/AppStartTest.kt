/*
 * Boots the app under Robolectric and checks start-up in order: the release level and the React
 * Native load, Expo's application hand-off, then the launcher activity, its theme, and the React
 * host's module registry and current activity.
 */
package cn.vallavo.app

import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun applicationStartsReactAndTheLauncherActivityHostsHaloCapture() {
        val application = RuntimeEnvironment.getApplication() as MainApplication
        assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
        // loadReactNative copies releaseLevel at the moment it runs, so STABLE here means the
        // level was set before React Native was loaded.
        assertEquals(ReleaseLevel.STABLE, ReactNativeApplicationEntryPoint.loadedReleaseLevel)
        assertSame(application, ApplicationLifecycleDispatcher.createdApplication)

        val launcher = application.packageManager.getLaunchIntentForPackage(application.packageName)!!
        assertEquals(MainActivity::class.java.name, launcher.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        assertEquals("AppTheme", application.resources.getResourceEntryName(activity.themeResId))
        val host = application.reactHost as ExpoReactHost
        assertTrue("HaloCapture" in host.appContext.moduleNames())
        // ExpoReactHost sets currentActivity only in onHostResume, so this holds once the
        // activity's resume has reached the host.
        assertSame(activity, host.appContext.currentActivity)
    }
}
