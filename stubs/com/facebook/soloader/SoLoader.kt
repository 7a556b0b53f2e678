// Stand-in for Facebook's SoLoader: the real one fails here (the host gives no native library
// folder) and no native library is loaded; init only records the context.
package com.facebook.soloader

import android.content.Context

object SoLoader {
    // The context SoLoader was initialised with; null until init runs.
    var context: Context? = null
        private set

    @JvmStatic
    fun init(context: Context, externalSoMapping: Any) {
        this.context = context
    }
}
