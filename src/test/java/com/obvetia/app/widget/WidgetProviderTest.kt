package com.obvetia.app.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RemoteViews
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import habit.color.R
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.TimeUnit

/**
 * Drives WidgetProvider through broadcasts sent to Robolectric's widget host. Results are read
 * back from the inflated widget views, from private fields of the host and its RemoteViews, and
 * from the raw JSON in the store. PartialUpdateShadow merges partial updates into the shown views.
 * setUp makes WorkManager hold every worker until runHeldWorker runs it, so periodic refreshes
 * cannot broadcast in the middle of another step. Tests seed the store, place widgets, then send
 * intents and idle the main looper before asserting.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PartialUpdateShadow::class])
class WidgetProviderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(app)
    private val host = shadowOf(manager)
    /**
     * Holds bare JSON members without braces, so tests can wrap them as {"h1":{...}} or append
     * fields such as "deleted".
     */
    private val habit = """"name":"Read","color":"#f7dbdc","completionsPerDay":1,"streakGoal":"daily","reminders":[{"at":"08:00"}],"categories":["k1"]"""

    @Before
    fun setUp() = startWorkManagerHoldingWork()

    private fun updates() = shadowOf(app).broadcastIntents.filter { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }

    // Runs the main looper, where WorkManager starts workers and broadcasts are delivered, until done.
    private fun waitFor(what: String, done: () -> Boolean) {
        // Allows at most 400 rounds of 25 ms, about 10 seconds. idle runs what WorkManager threads
        // posted to the main looper, and the sleep gives those threads time to post more.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out waiting for $what")
    }

    private fun runHeldWorker() {
        waitFor("a worker to run") { heldWork.isNotEmpty() }
        // Runs the held worker synchronously on the test thread, not on a WorkManager thread.
        heldWork.remove().run()
    }

    private fun place(habitId: String? = null): Int {
        val id = host.createWidget(WidgetProvider::class.java, R.layout.widget_layout)
        // The choice is saved before the update broadcast so that the redraw finds it.
        if (habitId != null) {
            WidgetConfigureActivity.saveHabitId(app, id, habitId)
            send(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        }
        return id
    }

    private fun send(intent: Intent) {
        // Setting the component makes the broadcast explicit for WidgetProvider. Idling delivers
        // it before the caller asserts.
        app.sendBroadcast(intent.setComponent(ComponentName(app, WidgetProvider::class.java)))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun <T : View> view(id: Int, viewId: Int): T = host.getViewFor(id).findViewById(viewId)

    /**
     * mResource is ImageView's private record of the resource id it was given, which the drawable
     * alone would not reveal.
     */
    private fun resource(id: Int, viewId: Int): Int = ReflectionHelpers.getField(view<ImageView>(id, viewId), "mResource")

    private fun clickStarts(id: Int, viewId: Int): Intent {
        view<View>(id, viewId).performClick()
        return shadowOf(app).nextStartedActivity
    }

    /**
     * Returns the first Intent-typed field found among the actions of the last RemoteViews the
     * host received; here that is the grid's adapter intent. firstNotNullOf throws if no action
     * has one.
     */
    private fun adapterIntent(id: Int): Intent {
        val info = ReflectionHelpers.getField<Map<Int, Any>>(host, "widgetInfos")[id]
        val views = ReflectionHelpers.getField<RemoteViews>(info, "lastRemoteViews")
        return ReflectionHelpers.getField<List<Any>>(views, "mActions").firstNotNullOf { action ->
            action.javaClass.declaredFields.firstOrNull { it.type == Intent::class.java }
                ?.apply { isAccessible = true }?.get(action) as Intent?
        }
    }

    private fun checkInsOfToday(habitId: String): Int {
        val checkIns = JSONObject(store().decodeString("checkIns", "{}")!!)
        val startOfToday = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // Counts the habit's check-ins created since local midnight that are not marked deleted.
        // Deleted entries stay in the JSON but are skipped.
        return checkIns.keys().asSequence().map { checkIns.getJSONObject(it) }.count {
            it.getString("habitId") == habitId && !it.getBoolean("deleted") && it.getLong("createdAt") >= startOfToday
        }
    }

    @Test
    fun withoutProTheUpgradeLayoutShows() {
        // No profile is seeded, so there is no Pro entitlement and the widget's root is the
        // upgrade layout.
        val id = place()
        assertEquals(R.id.upgrade_root, host.getViewFor(id).id)
        assertEquals("obvetia://?action=upgrade&source=widget", clickStarts(id, R.id.upgrade_root).dataString)
    }

    @Test
    fun proWithoutAChoiceShowsTheConfigureLayoutThatOpensThePicker() {
        seed("profile" to PRO_PROFILE)
        val id = place()
        assertEquals(R.id.configure_root, host.getViewFor(id).id)
        val picker = clickStarts(id, R.id.configure_root)
        assertEquals(WidgetConfigureActivity::class.java.name, picker.component!!.className)
        assertEquals(id, picker.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
    }

    @Test
    fun aConfiguredWidgetShowsItsHabit() {
        // Check-ins yesterday and today meet the daily goal of 1, which gives the done and
        // active-streak icons. The non-empty reminders list turns reminders on. Category k1 with
        // icon "Running" yields exactly one R.drawable.running icon.
        seed("profile" to PRO_PROFILE, "habits" to """{"h1":{$habit}}""", "categories" to """{"k1":{"icon":"Running"}}""",
            "checkIns" to "{${checkIn("c1", "h1", daysAgo(1))},${checkIn("c2", "h1", daysAgo(0))}}")
        val id = place("h1")

        assertNotNull(view<ImageView>(id, R.id.title_image).drawable)
        assertEquals(View.GONE, view<View>(id, R.id.subtitle_image).visibility)
        assertEquals(R.drawable.check_in_done, resource(id, R.id.check_in_icon))
        assertEquals(R.drawable.streak_active, resource(id, R.id.streak_icon))
        assertEquals(View.VISIBLE, view<View>(id, R.id.goal_label).visibility)
        assertEquals(R.drawable.reminders_on, resource(id, R.id.reminder_icon))
        val categories = view<LinearLayout>(id, R.id.category_icons_container)
        assertEquals(1, categories.childCount)
        assertEquals(R.drawable.running, ReflectionHelpers.getField<Int>(categories.getChildAt(0), "mResource"))
        assertEquals(View.VISIBLE, view<View>(id, R.id.metabar_background_container).visibility)
        val grid = adapterIntent(id)
        assertEquals(WidgetGridService::class.java.name, grid.component!!.className)
        assertEquals("h1", grid.getStringExtra("selectedHabitId"))
        // The column count passed to the grid service must equal the one the GridView was given,
        // so the service builds as many columns as are shown.
        assertEquals(ReflectionHelpers.getField<Int>(view<GridView>(id, R.id.habit_grid), "mRequestedNumColumns"),
            grid.getIntExtra("dynamicNumColumns", 0))
        assertTrue(grid.getIntExtra("dotSizePx", 0) > 0)
        assertEquals("obvetia://?targetHabitId=h1", clickStarts(id, R.id.root_container).dataString)
    }

    @Test
    fun aHabitGoneFromTheStoreShowsAnErrorAndClearsTheChoice() {
        seed("profile" to PRO_PROFILE, "habits" to """{"h2":{$habit}}""")
        // h1 is absent from the store, so the saved choice is dropped, the subtitle image shows,
        // and the metabar and grid are hidden. A habit that is present but deleted gets the
        // configure layout instead.
        val id = place("h1")
        assertNull(WidgetConfigureActivity.getHabitId(app, id))
        assertEquals(View.VISIBLE, view<View>(id, R.id.subtitle_image).visibility)
        assertEquals(View.GONE, view<View>(id, R.id.metabar_background_container).visibility)
        assertEquals(View.GONE, view<View>(id, R.id.habit_grid).visibility)

        seed("habits" to """{"h2":{$habit,"deleted":true}}""")
        val deleted = place("h2")
        assertEquals(R.id.configure_root, host.getViewFor(deleted).id)
    }

    @Test
    fun checkInTogglesTodayAndRedrawsTheButton() {
        seed("profile" to PRO_PROFILE, "habits" to """{"h1":{$habit}}""", "checkIns" to "{${checkIn("c1", "h1", daysAgo(1))}}")
        val id = place("h1")
        assertEquals(R.drawable.check_in_pending, resource(id, R.id.check_in_icon))

        // The click's broadcast is delivered on the main looper, hence the idle before the store
        // is read.
        view<View>(id, R.id.check_in_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, checkInsOfToday("h1"))
        assertEquals(R.drawable.check_in_done, resource(id, R.id.check_in_icon))

        view<View>(id, R.id.check_in_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, checkInsOfToday("h1"))
        assertEquals(R.drawable.check_in_pending, resource(id, R.id.check_in_icon))
        // The second tap marks today's check-in deleted rather than removing it, so the store
        // still holds two entries: c1 and the undone one.
        assertEquals(2, JSONObject(store().decodeString("checkIns", null)!!).length())

        // Without the habit id extra, the action is expected to leave today's count at 0.
        send(Intent("com.obvetia.app.widget.ACTION_WIDGET_CHECK_IN").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        assertEquals(0, checkInsOfToday("h1"))
    }

    @Test
    fun taps_countUpToTheTargetInForceThenUndoTheDay_unlessOverCompletionsAreAllowed() {
        val future = daysAgo(-3)
        // h1's history puts a goal of 2 in force now and a goal of 5 from three days ahead,
        // overriding the top-level 1. Taps therefore give 1, 2, then the third clears the day to
        // 0. h2 allows over-completions, so it keeps counting past its goal of 1. The habit extra,
        // not the widget, picks the habit.
        seed("profile" to PRO_PROFILE, "habits" to """{"h1":{"name":"Read","completionsPerDay":1,
                "settingsHistory":[{"effectiveFrom":0,"completionsPerDay":2},{"effectiveFrom":$future,"completionsPerDay":5}]},
            "h2":{"name":"Run","completionsPerDay":1,"allowOverCompletions":true}}""")
        val id = place("h1")
        fun tap(habitId: String): Int {
            send(Intent("com.obvetia.app.widget.ACTION_WIDGET_CHECK_IN")
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("com.obvetia.app.widget.EXTRA_HABIT_ID", habitId))
            return checkInsOfToday(habitId)
        }
        assertEquals(listOf(1, 2, 0), List(3) { tap("h1") })
        assertEquals(View.VISIBLE, view<View>(id, R.id.check_in_count).visibility)
        assertEquals(listOf(1, 2, 3), List(3) { tap("h2") })
    }

    @Test
    fun resizingRefitsTheGridColumns() {
        seed("profile" to PRO_PROFILE, "habits" to """{"h1":{$habit}}""")
        val id = place("h1")
        val wide = adapterIntent(id).getIntExtra("dynamicNumColumns", 0)
        // Options of 110 by 180 dp must give fewer columns than before, but at least 1, once
        // OPTIONS_CHANGED arrives. The GridView must then use that same count.
        val options = Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 110)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 180)
        }
        manager.updateAppWidgetOptions(id, options)
        send(Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options))
        val narrow = adapterIntent(id).getIntExtra("dynamicNumColumns", 0)
        assertTrue("$narrow < $wide", narrow in 1 until wide)
        assertEquals(narrow, ReflectionHelpers.getField<Int>(view<GridView>(id, R.id.habit_grid), "mRequestedNumColumns"))
    }

    @Test
    fun theRefreshRunsEvery15MinutesForEveryPlacedWidget() {
        val work = WorkManager.getInstance(app)
        // With no widgets placed, one run of the worker succeeds and sends no update broadcast.
        val once = OneTimeWorkRequest.from(WidgetUpdateWorker::class.java)
        work.enqueue(once)
        runHeldWorker()
        waitFor("the worker to succeed") { work.getWorkInfoById(once.id).get()!!.state == WorkInfo.State.SUCCEEDED }
        assertEquals(emptyList<Intent>(), updates())

        // Placing widgets schedules the unique periodic work. ENABLED must keep that same request,
        // and one run of it then broadcasts a single update naming both ids.
        val ids = intArrayOf(place(), place())
        val scheduled = work.getWorkInfosForUniqueWork("WidgetUpdateWorker").get().single()
        assertEquals(TimeUnit.MINUTES.toMillis(15), scheduled.periodicityInfo!!.repeatIntervalMillis)
        send(Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
        assertEquals(scheduled.id, work.getWorkInfosForUniqueWork("WidgetUpdateWorker").get().single().id)
        runHeldWorker()
        val update = updates().single()
        assertArrayEquals(ids, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS))
        assertEquals(WidgetProvider::class.java.name, update.component!!.className)
    }

    @Test
    fun removingClearsTheChoiceAndTheLastCancelsTheRefresh() {
        val id = place()
        WidgetConfigureActivity.saveHabitId(app, id, "h1")
        // DELETED clears the widget's saved choice. DISABLED then cancels the unique periodic work
        // that placing the widget scheduled.
        send(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        assertNull(WidgetConfigureActivity.getHabitId(app, id))
        send(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("WidgetUpdateWorker").get().single()
        assertEquals(WorkInfo.State.CANCELLED, work.state)
    }

    @Test
    fun aThemeChangeUpdatesEveryPlacedWidget() {
        val ids = intArrayOf(place(), place())
        // Broadcasts from placing are cleared, so the check shows the receiver sends nothing for
        // LOCALE_CHANGED. CONFIGURATION_CHANGED sent to the app leads to one update naming both
        // ids.
        shadowOf(app).clearBroadcastIntents()
        ThemeChangeReceiver().onReceive(app, Intent(Intent.ACTION_LOCALE_CHANGED))
        assertEquals(emptyList<Intent>(), shadowOf(app).broadcastIntents)
        app.sendBroadcast(Intent(Intent.ACTION_CONFIGURATION_CHANGED))
        shadowOf(Looper.getMainLooper()).idle()
        val update = shadowOf(app).broadcastIntents.single { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }
        assertArrayEquals(ids, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS))
    }
}
