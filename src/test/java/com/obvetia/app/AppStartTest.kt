/*
 * Checks, under Robolectric, what the app sets up when it starts: the React Native and Expo wiring
 * of the application, the activity that a deep link reaches, and how back behaves on either side
 * of Android 11. Each test builds its own MainActivity from the manifest, and the one test that
 * lowers Build.VERSION.SDK_INT relies on the @After hook to put it back.
 */
package com.obvetia.app

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import androidx.work.WorkManager
import com.facebook.soloader.SoLoader
import com.obvetia.app.widget.startWorkManagerFromManifest
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.ReactNativeHostWrapper
import expo.modules.splashscreen.SplashScreenManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    /**
     * SDK_INT is a static field, so this hook sets it back to 35 after every test. Otherwise a
     * test that runs later in the same environment could still see the lowered value from the back
     * test.
     */
    @After
    fun restoreSdk() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)

    @Test
    fun applicationStartsReactNativeAndExpo() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        assertSame(app, SoLoader.context)
        assertTrue(DefaultNewArchitectureEntryPoint.fabricEnabled)
        assertSame(app, ApplicationLifecycleDispatcher.application)
        // Clears the WorkManager singletons and runs the manifest's startup provider, so
        // getInstance below finds an instance that was set up the way Android sets it up.
        startWorkManagerFromManifest()
        assertNotNull(WorkManager.getInstance(app))
        val host = app.reactNativeHost as ReactNativeHostWrapper
        assertEquals(".expo/.virtual-metro-entry", host.getJSMainModuleName())
        assertFalse(host.getUseDeveloperSupport())
        assertTrue(host.isNewArchEnabled && host.isHermesEnabled)
        assertSame(host, app.reactHost.reactNativeHost)
        // Passes a copy of the current configuration, so assertSame proves that
        // onConfigurationChanged hands this exact object to the dispatcher.
        val config = Configuration(app.resources.configuration)
        app.onConfigurationChanged(config)
        assertSame(config, ApplicationLifecycleDispatcher.configuration)
    }

    @Test
    fun mainActivityRendersMainFromALink() {
        // setPackage limits resolution to this app, so resolveActivity shows that the manifest's
        // filter for the obvetia scheme routes the link to MainActivity.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("obvetia://?targetHabitId=h1")).setPackage("com.obvetia.app")
        val resolved = RuntimeEnvironment.getApplication().packageManager.resolveActivity(link, 0)
        assertEquals(MainActivity::class.java.name, resolved!!.activityInfo.name)
        val activity = Robolectric.buildActivity(MainActivity::class.java, link).setup().get()
        val wrapper = activity.reactActivityDelegate as ReactActivityDelegateWrapper
        val delegate = wrapper.delegate as DefaultReactActivityDelegate
        assertEquals("main", delegate.mainComponentName)
        assertTrue(delegate.fabricEnabled)
        assertSame(activity, SplashScreenManager.activity)
    }

    @Test
    fun backSendsTheTaskBackUpToAndroid11AndIsDefaultAbove() {
        // At the SDK level the tests otherwise run at, back finishes the activity and leaves the
        // task where it is.
        val modern = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        modern.onBackPressed()
        assertTrue(modern.isFinishing)
        assertFalse(shadowOf(modern).isTaskMovedToBack)

        // At Android 11 (R), a root activity moves its task back instead of finishing. The
        // setIsTaskRoot(false) case below shows that a non-root activity still finishes.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        val root = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        root.onBackPressed()
        assertTrue(shadowOf(root).isTaskMovedToBack)
        assertFalse(root.isFinishing)

        val notRoot = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(notRoot).setIsTaskRoot(false)
        notRoot.onBackPressed()
        assertFalse(shadowOf(notRoot).isTaskMovedToBack)
        assertTrue(notRoot.isFinishing)
    }
}
