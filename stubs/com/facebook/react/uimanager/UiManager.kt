// Stand-in for React Native's display helpers: dp to pixels and the screen's display metrics.
package com.facebook.react.uimanager

import android.content.res.Resources
import android.util.DisplayMetrics
import android.util.TypedValue

object DisplayMetricsHolder {
    @JvmStatic
    fun getScreenDisplayMetrics(): DisplayMetrics = Resources.getSystem().displayMetrics
}

object PixelUtil {
    @JvmStatic
    fun toPixelFromDIP(value: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, DisplayMetricsHolder.getScreenDisplayMetrics())
}
