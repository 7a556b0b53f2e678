/*
 * Refreshes every placed instance of WidgetProvider when the device configuration changes. The
 * receiver looks up all widget ids for the provider and sends one update broadcast naming them
 * all, so the provider redraws each one.
 */
package com.obvetia.app.widget

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log

class ThemeChangeReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "ThemeChangeReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "ThemeChangeReceiver: onReceive - action: ${intent.action}")
        // Any other action is logged and otherwise ignored.
        if (intent.action == Intent.ACTION_CONFIGURATION_CHANGED) {
            Log.i(TAG, "Configuration changed (likely theme), attempting to update widgets.")

            val appWidgetManager = AppWidgetManager.getInstance(context)
            // The component is built from the application context, so it names this app's
            // WidgetProvider whatever context the receiver was given.
            val widgetProviderComponent = ComponentName(context.applicationContext, WidgetProvider::class.java)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(widgetProviderComponent)

            // With no widget placed, nothing is broadcast.
            if (appWidgetIds.isNotEmpty()) {
                // Create an intent that simulates the system's request to update the widgets.
                val updateIntent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, context, WidgetProvider::class.java)
                updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
                context.applicationContext.sendBroadcast(updateIntent)
                Log.i(TAG, "Sent ACTION_APPWIDGET_UPDATE broadcast to WidgetProvider for IDs: ${appWidgetIds.joinToString()}")
            } else {
                Log.i(TAG, "No widget instances found to update for theme change.")
            }
        }
    }
}
