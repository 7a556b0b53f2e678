// Stand-in for Expo's host wrappers and lifecycle dispatcher. No Expo module is linked here, so
// the dispatcher only keeps what it was told and the wrappers pass on what they wrap.
package expo.modules

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost

object ApplicationLifecycleDispatcher {
    var application: Application? = null
        private set
    var configuration: Configuration? = null
        private set

    @JvmStatic
    fun onApplicationCreate(application: Application) {
        this.application = application
    }

    @JvmStatic
    fun onConfigurationChanged(application: Application, newConfig: Configuration) {
        // The application argument is ignored and nothing is forwarded, whereas Expo's dispatcher
        // passes configuration changes on to the lifecycle listeners of its packages.
        configuration = newConfig
    }
}

class ReactNativeHostWrapper(application: Application, val host: ReactNativeHost) :
    DefaultReactNativeHost(application) {
    override fun getPackages(): List<ReactPackage> = host.getPackages()
    override fun getJSMainModuleName(): String = host.getJSMainModuleName()
    override fun getUseDeveloperSupport(): Boolean = host.getUseDeveloperSupport()
    override val isNewArchEnabled: Boolean = (host as? DefaultReactNativeHost)?.isNewArchEnabled ?: false
    override val isHermesEnabled: Boolean = (host as? DefaultReactNativeHost)?.isHermesEnabled ?: true

    companion object {
        @JvmStatic
        fun createReactHost(context: Context, reactNativeHost: ReactNativeHost): ReactHost =
            ReactHost(context, reactNativeHost)
    }
}

class ReactActivityDelegateWrapper(
    activity: ReactActivity,
    val isNewArchitectureEnabled: Boolean,
    val delegate: ReactActivityDelegate
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
    override fun onBackPressed(): Boolean = delegate.onBackPressed()
}
