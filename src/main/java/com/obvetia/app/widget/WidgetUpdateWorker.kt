package com.obvetia.app.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Worker responsible for updating all instances of the home screen widget.
 */
class WidgetUpdateWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {

    companion object {
        private const val TAG = "WidgetUpdateWorker"
    }

    /**
     * Always returns success, even when no widgets exist, so WorkManager never retries this work.
     */
    override fun doWork(): Result {
        Log.d(TAG, "WidgetUpdateWorker: Starting work to update widgets.")
        val context = applicationContext
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // Get the component name for the WidgetProvider
        val thisWidget = ComponentName(context, WidgetProvider::class.java)
        // Get the IDs of all active instances of the widget
        val appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget)

        // No broadcast is sent when no widget is placed.
        if (appWidgetIds.isNotEmpty()) {
            // Create an intent that simulates the system's request to update the widgets.
            val updateIntent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).apply {
                // The explicit component means only this app's WidgetProvider receives the update.
                // The IDs extra limits it to instances that currently exist.
                component = thisWidget // Target specifically our WidgetProvider
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
            }
            // Send the broadcast.
            context.sendBroadcast(updateIntent)
            Log.i(TAG, "Sent ACTION_APPWIDGET_UPDATE broadcast to WidgetProvider for IDs: ${appWidgetIds.joinToString()}")
        } else {
            Log.i(TAG, "No widget instances found to update.")
        }

        // Indicate that the work finished successfully.
        return Result.success()
    }
}
