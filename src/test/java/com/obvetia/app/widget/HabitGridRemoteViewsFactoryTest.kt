/*
 * Builds the grid factory of WidgetGridService the way a launcher would, then samples the colour
 * drawn at the centre of each cell. The factory gets the habit, 3 columns and a dot size through
 * intent extras. onCreate and onDataSetChanged run before count or getViewAt is read, so the cells
 * reflect the seeded store. Native graphics mode gives the bitmaps real pixels to sample.
 */
package com.obvetia.app.widget

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import habit.color.R
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HabitGridRemoteViewsFactoryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val columns = 3

    private fun factory(habitId: String?): RemoteViewsService.RemoteViewsFactory {
        val intent = Intent(app, WidgetGridService::class.java)
            .putExtra("selectedHabitId", habitId).putExtra("dynamicNumColumns", columns).putExtra("dotSizePx", 10)
        val service = Robolectric.buildService(WidgetGridService::class.java, intent).create().get()
        return service.onGetViewFactory(intent).apply { onCreate(); onDataSetChanged() }
    }

    /**
     * Inflates the RemoteViews under a throwaway FrameLayout, which gives a real view tree to look
     * the image up in.
     */
    private fun RemoteViews.shown(viewId: Int): ImageView = apply(app, FrameLayout(app)).findViewById(viewId)

    private fun ImageView.colour(): Int {
        val bitmap: Bitmap = (drawable as BitmapDrawable).bitmap
        return bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
    }

    // A week a column from Monday, so the grid runs row by row through the days of the week.
    private fun position(date: LocalDate): Int {
        // Cell 0 is the Monday of the week columns-1 weeks back. With 3 columns and today a
        // Wednesday, that Monday is 16 days back, so today sits at (16 % 7) * 3 + 16 / 7 = 8: row
        // 2, third column.
        val monday = LocalDate.now().minusWeeks(columns - 1L).with(java.time.DayOfWeek.MONDAY)
        val days = java.time.temporal.ChronoUnit.DAYS.between(monday, date).toInt()
        return (days % 7) * columns + days / 7
    }

    @Test
    fun eachDayIsColouredByItsCheckInsAndTheGoalInForce() {
        val today = LocalDate.now()
        val startOfToday = today.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // The goal is 1 from time 0 and 2 from the start of today. So today's single check-in
        // falls short, while last week's single check-in meets its goal. Yesterday holds only a
        // deleted check-in, and that cell is expected in #d94c4e.
        seed("habits" to """{"h1":{"name":"Read","color":"#f7dbdc","completionsPerDay":2,
                "settingsHistory":[{"effectiveFrom":0,"completionsPerDay":1},{"effectiveFrom":$startOfToday,"completionsPerDay":2}]}}""",
            "checkIns" to "{${checkIn("c1", "h1", daysAgo(0))},${checkIn("c2", "h1", daysAgo(7))},${checkIn("c3", "h1", daysAgo(1), deleted = true)}}")
        val grid = factory("h1")
        assertEquals(columns * 7, grid.count)

        val todayCell = grid.getViewAt(position(today))
        // Today has one check-in against a goal of 2, so the outer dot takes this colour and the
        // inner dot shows the habit's own colour.
        assertEquals(Color.rgb(242, 193, 194), todayCell.shown(R.id.grid_dot_image_view).colour())
        assertEquals(View.VISIBLE, todayCell.shown(R.id.grid_dot_image_view_inner).visibility)
        assertEquals(Color.parseColor("#f7dbdc"), todayCell.shown(R.id.grid_dot_image_view_inner).colour())
        val lastWeek = grid.getViewAt(position(today.minusDays(7)))
        // A week ago the goal in force was 1, so one check-in fills the outer dot with the habit
        // colour and hides the inner dot.
        assertEquals(Color.parseColor("#f7dbdc"), lastWeek.shown(R.id.grid_dot_image_view).colour())
        assertEquals(View.GONE, lastWeek.shown(R.id.grid_dot_image_view_inner).visibility)
        val deletedDay = grid.getViewAt(position(today.minusDays(1)))
        assertEquals(Color.parseColor("#d94c4e"), deletedDay.shown(R.id.grid_dot_image_view).colour())
    }

    @Test
    fun withoutAHabitEveryCellIsEmpty() {
        // The null habit id is still put as an extra. The grid keeps its 21 cells, every one in
        // the empty-dot colour, and the loading view (an ImageView at its root) uses that colour
        // too.
        val grid = factory(null)
        val empty = app.getColor(R.color.widget_grid_dot_empty)
        assertEquals(columns * 7, grid.count)
        for (position in 0 until grid.count) {
            assertEquals(empty, grid.getViewAt(position).shown(R.id.grid_dot_image_view).colour())
        }
        val loading = grid.loadingView.apply(app, FrameLayout(app)) as ImageView
        assertEquals(empty, loading.colour())
    }
}
