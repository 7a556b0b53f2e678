package com.obvetia.app

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.res.Configuration
import com.obvetia.app.widget.WidgetProvider
import com.obvetia.app.widget.checkIn
import com.obvetia.app.widget.daysAgo
import com.obvetia.app.widget.seed
import com.obvetia.app.widget.startWorkManagerFromManifest
import expo.modules.ReactActivityDelegateWrapper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The README's start: Android's part played by Robolectric. The application is created from the
// manifest, the launcher starts MainActivity, and a widget is placed through WidgetProvider over
// a store seeded as the app's JavaScript side writes it (no purchase: the widget asks to upgrade).
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        startWorkManagerFromManifest()
        println("application: ${app.javaClass.name}, JS main module ${app.reactNativeHost.getJSMainModuleName()}")
        app.onConfigurationChanged(Configuration(app.resources.configuration))

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val delegate = activity.reactActivityDelegate as ReactActivityDelegateWrapper
        println("main screen: ${activity.javaClass.name} renders \"${delegate.mainComponentName}\"")

        seed("habits" to """{"h1":{"name":"Read","color":"#f7dbdc","completionsPerDay":1,"streakGoal":"daily","order":0}}""",
            "checkIns" to "{${checkIn("c1", "h1", daysAgo(1))}}")
        val manager = AppWidgetManager.getInstance(app)
        val widgetId = shadowOf(manager).createWidget(WidgetProvider::class.java, R.layout.widget_layout)
        val shown = app.resources.getResourceEntryName(shadowOf(manager).getViewFor(widgetId).id)
        println("widget $widgetId placed, showing $shown")
        app.sendBroadcast(Intent(Intent.ACTION_CONFIGURATION_CHANGED))
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }
}
