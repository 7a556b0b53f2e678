// Stand-in for React Native's host classes: they keep what the application gives them (packages,
// JS main module, developer support) and run no JavaScript.
package com.facebook.react

import android.app.Application
import android.content.Context

interface ReactPackage

interface ReactApplication {
    val reactNativeHost: ReactNativeHost
    val reactHost: ReactHost
}

abstract class ReactNativeHost(val application: Application) {
    abstract fun getPackages(): List<ReactPackage>

    open fun getJSMainModuleName(): String = "index"

    abstract fun getUseDeveloperSupport(): Boolean
}

// The new-architecture host made from a ReactNativeHost.
class ReactHost(val context: Context, val reactNativeHost: ReactNativeHost)

// Autolinking's generated list of native packages: none are linked in this project.
class PackageList(private val reactNativeHost: ReactNativeHost) {
    val packages: List<ReactPackage> = ArrayList()
}

open class ReactActivityDelegate(val activity: ReactActivity?, val mainComponentName: String?) {
    // True when a JavaScript handler took the back press; none runs here.
    open fun onBackPressed(): Boolean = false
}
