// Stand-in for React Native's defaults package: the new-architecture flags and entry point.
package com.facebook.react.defaults

import android.app.Application
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactNativeHost
import com.facebook.soloader.SoLoader

abstract class DefaultReactNativeHost(application: Application) : ReactNativeHost(application) {
    open val isNewArchEnabled: Boolean = false
    open val isHermesEnabled: Boolean = true
}

open class DefaultReactActivityDelegate(
    activity: ReactActivity,
    mainComponentName: String,
    val fabricEnabled: Boolean = false
) : ReactActivityDelegate(activity, mainComponentName)

object DefaultNewArchitectureEntryPoint {
    var fabricEnabled: Boolean = false
        private set

    // Loads the new architecture's native libraries, which needs SoLoader set up first.
    fun load() {
        checkNotNull(SoLoader.context) { "SoLoader.init must run before the entry point loads" }
        fabricEnabled = true
    }
}
