package com.obvetia.app.widget

import android.content.Intent
import android.widget.RemoteViewsService

class WidgetGridService : RemoteViewsService() {

    /**
     * The application context keeps the factory from holding a reference to this service.
     */
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        // Return a factory instance that will provide the views for the grid
        return HabitGridRemoteViewsFactory(this.applicationContext, intent)
    }
}
