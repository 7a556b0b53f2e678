/*
 * Drives WidgetConfigureActivity, started with widget id 7 unless a test passes null to leave the
 * extra out. A tap stores the chosen habit for the widget, asks WidgetProvider to redraw just that
 * id and finishes with RESULT_OK. A missing id cancels, and an empty or unparseable store is
 * reported by a toast.
 */
package com.obvetia.app.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.ListView
import com.obvetia.app.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WidgetConfigureActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun start(widgetId: Int? = 7): WidgetConfigureActivity {
        val intent = Intent(app, WidgetConfigureActivity::class.java)
        if (widgetId != null) intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        return Robolectric.buildActivity(WidgetConfigureActivity::class.java, intent).setup().get()
    }

    @Test
    fun aTapSavesTheHabitForTheWidget() {
        // The list keeps only object entries that are not deleted and sorts them by order, so Beta
        // (0) comes before Alpha (2). Gone and the malformed string entry are dropped.
        seed("habits" to """{"a":{"name":"Alpha","order":2},"b":{"name":"Beta","order":0},
            "c":{"name":"Gone","order":1,"deleted":true},"d":"malformed"}""")
        val activity = start()
        val list = activity.findViewById<ListView>(R.id.habitListView)
        assertEquals(listOf("Beta", "Alpha"), (0 until list.adapter.count).map { list.adapter.getItem(it) })

        // Position 1 is Alpha, so its key "a" is what gets saved for widget 7.
        list.performItemClick(null, 1, 1)
        assertEquals("a", WidgetConfigureActivity.getHabitId(app, 7))
        val update = shadowOf(app).broadcastIntents.single { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }
        assertEquals(WidgetProvider::class.java.name, update.component!!.className)
        assertArrayEquals(intArrayOf(7), update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(7, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutAWidgetIdItCancels() {
        val activity = start(widgetId = null)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anEmptyOrUnreadableStoreIsToldByAToast() {
        // Expects the store to hold no habits yet. The second start then sees the unparseable
        // value.
        start()
        assertEquals("No habits found", ShadowToast.getTextOfLatestToast())
        seed("habits" to "[not json")
        start()
        assertEquals("Error loading habits", ShadowToast.getTextOfLatestToast())
    }
}
