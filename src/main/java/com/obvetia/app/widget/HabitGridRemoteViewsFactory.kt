/*
 * Supplies the cells of a home-screen widget grid that shows one habit's daily check-ins as
 * colored dots, with one column per week and one row per weekday. onDataSetChanged reads the habit
 * id, column count and dot size from the intent. It then loads the habit and all check-ins as JSON
 * from a multi-process MMKV store, resolves the habit's colors, counts check-ins per local date
 * and builds the date for every cell. getViewAt reads this shared state per position, picks the
 * daily goal in effect on the cell's date and draws the dot from a gradient cached per goal. Until
 * onDataSetChanged has run, no colors are resolved, so every cell is drawn in the global empty
 * color.
 */
package com.obvetia.app.widget

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import androidx.core.content.ContextCompat
import com.obvetia.app.widget.WidgetBitmapUtils.createRoundRectBitmap
import com.obvetia.app.widget.WidgetBitmapUtils.resolveHabitColor
import com.tencent.mmkv.MMKV
import habit.color.ColorGradient
import habit.color.R
import habits.streak.StreakCalculator
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.WeekFields
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * All state is rebuilt by onDataSetChanged and only read by getViewAt and getLoadingView, so the
 * order in which the host calls them decides what a cell shows.
 */
class HabitGridRemoteViewsFactory(private val context: Context, private val intent: Intent) : RemoteViewsService.RemoteViewsFactory {

    private val logTag = "GridFactory"
    private var selectedHabitId: String? = null
    private var resolvedHabitColors: HabitColorSettings.ResolvedColors? = null
    private var dotGradient: ColorGradient? = null
    /**
     * Number of non-deleted check-ins of the selected habit per calendar date in the system time
     * zone. Two check-ins on the same day give a value of 2.
     */
    private val checkInCounts = mutableMapOf<LocalDate, Int>()
    /**
     * Side length in pixels of each square dot bitmap. After a reload it is at least 1, so bitmap
     * sizes stay positive.
     */
    private var dotSizePx: Int = 0

    private var todayHighlightColor: Int = 0
    /**
     * The habit's daily goal. It is used whenever the settings history has no entry, or no goal,
     * for a cell's date. A reload forces it to at least 1.
     */
    private var completionsPerDay: Int = 1

    /**
     * Holds the date for each adapter position, in row-major order, as filled at the end of
     * onDataSetChanged.
     */
    private var gridDates: MutableList<LocalDate> = mutableListOf()

    private var numColumns: Int = 7
    /**
     * Empty-dot color from the last reload, so the loading placeholder matches the real empty
     * cells.
     */
    private var lastKnownEmptyDotColor: Int? = null


    private val mmkvInstanceId = "obsPersist"
    private val habitsKey = "habits"
    private val checkInsKeySuffix = "_checkins"
    private val defaultCompletionsPerDay = 1
    /**
     * Used as the corner radius as a fraction of the bitmap size. A 40 px dot gets an 8 px radius.
     */
    private val emptyDotRatio = 0.2f
    /**
     * Size of today's inner marker relative to the dot. A 40 px dot gets a 16 px marker.
     */
    private val todayRingRatio = 0.4f

    private var settingsHistory: List<StreakCalculator.SettingsHistoryEntry> = emptyList()
    /**
     * One gradient per effective daily goal, so cells that share a goal reuse one instance. It is
     * cleared on reload because the habit's colors may have changed.
     */
    private val gradientCache = mutableMapOf<Int, ColorGradient>()

    override fun onCreate() {
        Log.d(logTag, "onCreate")
        // MMKV must be initialized before onDataSetChanged opens its store.
        MMKV.initialize(context.applicationContext)
    }

    override fun onDataSetChanged() {
        Log.i(logTag, "onDataSetChanged BEGIN")

        selectedHabitId = intent.getStringExtra("selectedHabitId")

        numColumns = intent.getIntExtra("dynamicNumColumns", 7)

        val defaultDotSize = context.resources.getDimensionPixelSize(R.dimen.widget_grid_dot_size)
        // Falls back to the dimension resource when the intent has no size.
        dotSizePx = intent.getIntExtra("dotSizePx", defaultDotSize).coerceAtLeast(1)
        Log.d(logTag, "Habit ID from intent: $selectedHabitId, Dynamic Columns: $numColumns, Dot Size: $dotSizePx")

        // State is reset first so that a failed or partial load never shows data from the previous
        // reload.
        checkInCounts.clear()
        gridDates.clear()
        resolvedHabitColors = null
        dotGradient = null
        val defaultHabitColor = ContextCompat.getColor(context, R.color.widget_grid_dot_default)
        todayHighlightColor = ContextCompat.getColor(context, R.color.widget_grid_dot_today_highlight)

        // Replaced by the habit's resolved empty dot color once it is known
        var fallbackEmptyDotColor = ContextCompat.getColor(context, R.color.widget_grid_dot_empty)

        Log.d(logTag, "Resolved @color/widget_grid_dot_empty in factory context: #${String.format("%08X", fallbackEmptyDotColor)}")
        Log.d(logTag, "FallbackEmptyDotColor: #${String.format("%08X", fallbackEmptyDotColor)}, TodayHighlightColor: #${String.format("%08X", todayHighlightColor)}")


        // With no habit, getCount still reports numColumns * 7 cells. Because gridDates is empty
        // and no colors are resolved, each of those cells gets the global empty color.
        if (selectedHabitId == null || numColumns <= 0) {
            Log.w(logTag, "No habit ID or zero/negative columns ($numColumns), grid will be empty. END onDataSetChanged.")
            lastKnownEmptyDotColor = fallbackEmptyDotColor
            return
        }

        try {
            // Multi-process mode lets this store be read while another process writes it. A null
            // instance is thrown into the outer catch.
            val habitsMmkv = MMKV.mmkvWithID(mmkvInstanceId, MMKV.MULTI_PROCESS_MODE) ?: throw Exception("MMKV instance null in factory")
            val habitsJsonString = habitsMmkv.decodeString(habitsKey, null)

            // The stored habits value is one JSON object keyed by habit id.
            if (!habitsJsonString.isNullOrEmpty()) {
                val habitsJsonObject = JSONObject(habitsJsonString)
                Log.d(logTag, "Habits JSON loaded. Checking for habitId: $selectedHabitId")

                if (habitsJsonObject.has(selectedHabitId!!)) {
                    val habitData = habitsJsonObject.getJSONObject(selectedHabitId!!)
                    Log.d(logTag, "HabitData for $selectedHabitId: ${habitData.toString(2)}")
                    val primaryColorHex = habitData.optString("color")
                    completionsPerDay = habitData.optInt("completionsPerDay", defaultCompletionsPerDay)
                    // A zero or negative goal would break the gradient scale, so it is replaced by
                    // the default of 1.
                    if (completionsPerDay <= 0) completionsPerDay = defaultCompletionsPerDay

                    Log.d(logTag, "Factory - primaryHabitColorHex: '$primaryColorHex', completionsPerDay: $completionsPerDay")

                    resolvedHabitColors = HabitColorSettings.resolveColors(primaryColorHex, defaultHabitColor, fallbackEmptyDotColor)

                    if (resolvedHabitColors != null) {
                        Log.d(logTag, "Factory - ResolvedColors: emptyDot= #${String.format("%08X", resolvedHabitColors!!.emptyDotColor)}, gradLow=${resolvedHabitColors!!.gradientLowerBoundHex}, gradHigh=${resolvedHabitColors!!.gradientUpperBoundHex}")
                        // The habit's own empty color replaces the resource color, so it is what
                        // lastKnownEmptyDotColor stores below.
                        fallbackEmptyDotColor = resolvedHabitColors!!.emptyDotColor
                    } else {
                        Log.e(logTag, "Factory - resolvedHabitColors is NULL after call to resolveColors!")
                        dotGradient = null
                    }

                    if (resolvedHabitColors != null) {
                        try {
                            dotGradient = ColorGradient().setColorGradient(
                                listOf(
                                    resolvedHabitColors!!.gradientLowerBoundHex,
                                    resolvedHabitColors!!.gradientUpperBoundHex
                                )
                            ).setMaxValue(maxOf(1.0, completionsPerDay.toDouble()))
                            Log.i(logTag, "Factory - Dot gradient configured.")
                        } catch (e: Exception) {
                            Log.e(logTag, "Factory - Error configuring dot gradient: ${e.message}", e)
                            dotGradient = null
                        }
                    } else {
                        dotGradient = null
                    }
                    Log.d(logTag, "Factory - dotGradient is ${if (dotGradient == null) "NULL" else "NOT NULL"}")
                    settingsHistory = parseSettingsHistory(habitData)
                    // Cached gradients were built from the previous reload's colors.
                    gradientCache.clear()
                    checkInCounts.clear()
                    // All check-ins of all habits are stored under one key as a JSON object. They
                    // are filtered here by habitId.
                    val checkInsJsonString = habitsMmkv.decodeString("checkIns", null)

                    if (!checkInsJsonString.isNullOrEmpty()) {
                        val checkInsJsonObject = JSONObject(checkInsJsonString)
                        checkInsJsonObject.keys().forEach { key ->
                            val checkInData = checkInsJsonObject.optJSONObject(key)
                            if (checkInData != null) {
                                val checkinHabitId = checkInData.optString("habitId")
                                val isDeleted = checkInData.optBoolean("deleted", false)
                                // A check-in counts only if it belongs to the selected habit and
                                // is not flagged as deleted.
                                if (checkinHabitId == selectedHabitId && !isDeleted) {
                                    val createdAtTimestamp = checkInData.optLong("createdAt")
                                    // optLong returns 0 when createdAt is missing, so check-ins
                                    // without a timestamp are skipped.
                                    if (createdAtTimestamp > 0) {
                                        try {
                                            val date = LocalDateTime.ofInstant(Instant.ofEpochMilli(createdAtTimestamp), ZoneId.systemDefault()).toLocalDate()
                                            checkInCounts[date] = (checkInCounts[date] ?: 0) + 1
                                        } catch (e: Exception) { Log.w(logTag, "Error parsing createdAt timestamp for check-in $key: $createdAtTimestamp", e) }
                                    }
                                }
                            }
                        }
                        Log.d(logTag, "Factory - Final checkInCounts map size: ${checkInCounts.size}. Content: ${checkInCounts.entries.joinToString { "${it.key}=${it.value}" }}")
                    } else {
                        Log.w(logTag, "Factory - 'checkIns' JSON string is null or empty")
                    }
                } else {
                    Log.w(logTag, "Factory - Selected habit ID $selectedHabitId not found in habits object.")
                }
            } else {
                Log.w(logTag, "Factory - Habits JSON string is null or empty")
            }
        } catch (e: Exception) {
            // Any failure here, such as bad JSON or a null store, clears colors and counts. Grid
            // dates are still built below, so cells fall back to the global empty color.
            Log.e(logTag, "Factory - MAJOR Error during data loading: ${e.message}", e)
            resolvedHabitColors = null
            dotGradient = null
            checkInCounts.clear()
        }

        // This is stored on every path that reaches here, including after a load error.
        lastKnownEmptyDotColor = fallbackEmptyDotColor
        Log.d(logTag, "Stored lastKnownEmptyDotColor: #${String.format("%08X", fallbackEmptyDotColor)}")

        gridDates.clear()
        val today = LocalDate.now()
        val weekFields = WeekFields.ISO

        // Monday of the week shown in the first column
        val startOfFirstColumnWeek = today.minusWeeks((numColumns - 1).toLong()).with(weekFields.dayOfWeek(), DayOfWeek.MONDAY.value.toLong())

        // There are seven rows, one per weekday, for each week column.
        val totalCells = numColumns * 7

        if (totalCells > 0) {
            val list = ArrayList<LocalDate>(totalCells)
            // Cells are filled row by row: the first numColumns positions are the Mondays of
            // successive weeks, the next numColumns the Tuesdays, and so on. With numColumns = 3,
            // position 4 gives rowIdx 1 and columnIdx 1, so start + 1 week + 1 day, the Tuesday of
            // the second week.
            for (i in 0 until totalCells) {
                // Day offset within the week (0 to 6, where 0 is Monday)
                val rowIdx = i / numColumns
                // Week offset (0 to numColumns-1)
                val columnIdx = i % numColumns
                // Calculate the date
                list.add(startOfFirstColumnWeek.plusWeeks(columnIdx.toLong()).plusDays(rowIdx.toLong()))
            }
            gridDates = list
            Log.d(logTag, "Populated ${gridDates.size} dates using direct position calculation. First: ${gridDates.firstOrNull()}, Last: ${gridDates.lastOrNull()}")
        } else {
            Log.w(logTag, "Total cells is 0 or negative, gridDates remains empty.")
        }

        Log.i(logTag, "onDataSetChanged END")
    }

    /**
     * The count is derived from numColumns, not from gridDates. Positions without a date get a
     * null cellDate, which getViewAt handles.
     */
    override fun getCount(): Int = numColumns * 7

    override fun getViewAt(position: Int): RemoteViews {
        // getOrNull keeps an out-of-range position from throwing.
        val cellDate = gridDates.getOrNull(position)
        val rv = RemoteViews(context.packageName, R.layout.widget_grid_dot_item)

        val colors = resolvedHabitColors
        val globalEmptySlotColor = ContextCompat.getColor(context, R.color.widget_grid_dot_empty)
        val currentTodayHighlightColor = ContextCompat.getColor(context, R.color.widget_grid_dot_today_highlight)

        // Without resolved colors, no gradient or today marker can be built, so every cell is
        // drawn as a plain empty dot.
        if (colors == null) {
            Log.w(logTag, "getViewAt($position) - resolvedHabitColors is NULL. Using global fallback empty dot color.")
            val dotBitmap = createRoundRectBitmap(dotSizePx, dotSizePx, globalEmptySlotColor, dotSizePx * emptyDotRatio)
            rv.setImageViewBitmap(R.id.grid_dot_image_view, dotBitmap)
            rv.setViewVisibility(R.id.grid_dot_image_view_inner, View.GONE)
            return rv
        }

        if (cellDate == null) {
            Log.w(logTag, "getViewAt($position) - cellDate is NULL. Using resolved empty dot color.")
            rv.setImageViewBitmap(
                R.id.grid_dot_image_view,
                createRoundRectBitmap(dotSizePx, dotSizePx, colors.emptyDotColor, (dotSizePx.toFloat() * emptyDotRatio))
            )
            rv.setViewVisibility(R.id.grid_dot_image_view_inner, View.GONE)
            return rv
        }

        // A date with no check-ins counts as 0.
        val count = checkInCounts[cellDate] ?: 0

        // Use the latest settings entry that was already in effect on this date
        val effectiveCompletionsPerDay = if (settingsHistory.isNotEmpty()) {
            // The comparison uses the start of the cell's day. An entry whose effectiveFrom falls
            // at 10:00 on some day is later than that day's midnight, so it only applies from the
            // next day on.
            val dateEpochMilli = cellDate.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
            val applicableEntry = settingsHistory
                .sortedByDescending { it.effectiveFrom }
                .firstOrNull { dateEpochMilli >= it.effectiveFrom }
            // If the latest applicable entry has no goal, the habit's current goal is used, not an
            // older entry's goal.
            applicableEntry?.completionsPerDay ?: completionsPerDay
        } else completionsPerDay
        // This guards against zero or negative goals stored in the history.
        val gradientGoal = effectiveCompletionsPerDay.coerceAtLeast(1)
        // Build or obtain cached gradient for this goal
        val effectiveGradient = gradientCache.getOrPut(gradientGoal) {
            ColorGradient().apply {
                try {
                    setColorGradient(
                        listOf(
                            colors.gradientLowerBoundHex,
                            colors.gradientUpperBoundHex
                        )
                    )
                    setMaxValue(maxOf(1.0, gradientGoal.toDouble()))
                } catch (e: Exception) {
                    Log.e(logTag, "Error building gradient for goal $gradientGoal: ${e.message}")
                }
            }
        }

        // Resolve dot color with goal-specific gradient
        val dotColorToUse = resolveHabitColor(
            count,
            colors,
            effectiveGradient,
            globalEmptySlotColor,
            currentTodayHighlightColor
        )

        Log.d(logTag, "getViewAt($position) Date: $cellDate, Count: $count, ChosenDotColor: #${String.format("%08X", dotColorToUse)}")

        rv.setImageViewBitmap(
            R.id.grid_dot_image_view,
            createRoundRectBitmap(dotSizePx, dotSizePx, dotColorToUse, (dotSizePx.toFloat() * emptyDotRatio))
        )
        // Today is checked at draw time, so the marker follows the current date even if the data
        // was loaded earlier.
        if (cellDate.isEqual(LocalDate.now())) {
            val colorHex = colors.gradientUpperBoundHex
            try {
                val upperColor = Color.parseColor(colorHex)
                // A small dot can round the marker size down to 0. For example, 2 px * 0.4 = 0.8
                // becomes 0, and max raises it to 1.
                val innerSize = max((dotSizePx * todayRingRatio).toInt(), 1)
                rv.setImageViewBitmap(
                    R.id.grid_dot_image_view_inner,
                    createRoundRectBitmap(innerSize, innerSize, upperColor, innerSize*emptyDotRatio)
                )
                rv.setViewVisibility(R.id.grid_dot_image_view_inner, View.VISIBLE)
                Log.d(logTag, "getViewAt($position) - Today: Set inner dot with color $colorHex")
            } catch (e: IllegalArgumentException) {
                Log.e(logTag, "getViewAt($position) - Invalid hex for upperBoundColor: $colorHex. Hiding inner dot.", e)
                rv.setViewVisibility(R.id.grid_dot_image_view_inner, View.GONE)
            }
        } else {
            // Every branch sets the inner view's visibility explicitly, so only today's cell shows
            // the marker.
            rv.setViewVisibility(R.id.grid_dot_image_view_inner, View.GONE)
        }

        return rv
    }

    /**
     * Draws the placeholder dot at the current dot size in the last known empty color. Before any
     * reload it uses the resource color.
     */
    override fun getLoadingView(): RemoteViews {
        Log.d(logTag, "getLoadingView called")
        val rv = RemoteViews(context.packageName, R.layout.widget_grid_dot_loading)

        val loadingColorToUse = lastKnownEmptyDotColor ?: ContextCompat.getColor(context, R.color.widget_grid_dot_empty)
        Log.d(logTag, "getLoadingView using color: #${String.format("%08X", loadingColorToUse)}")

        val loadingDotBitmap = createRoundRectBitmap(dotSizePx, dotSizePx, loadingColorToUse, dotSizePx * emptyDotRatio)
        rv.setImageViewBitmap(R.id.grid_dot_loading_image_view, loadingDotBitmap)
        return rv
    }

    override fun getViewTypeCount(): Int = 1
    /**
     * Each position is its own id. Since the same position always maps to the same slot in the
     * grid, the ids stay stable across reloads.
     */
    override fun getItemId(position: Int): Long = position.toLong()
    override fun hasStableIds(): Boolean = true
    override fun onDestroy() {
        Log.d(logTag, "onDestroy")
        checkInCounts.clear()
        gridDates.clear()
    }

    /**
     * Turns the habit's settingsHistory array into entries in stored order; getViewAt sorts them
     * itself. A missing array gives an empty list. Items that are not objects, or whose
     * effectiveFrom is missing (defaulting to -1) or negative, are skipped.
     */
    private fun parseSettingsHistory(habitData: JSONObject): List<StreakCalculator.SettingsHistoryEntry> {
        val entries = ArrayList<StreakCalculator.SettingsHistoryEntry>()
        val historyArray: JSONArray = habitData.optJSONArray("settingsHistory") ?: return emptyList()
        for (index in 0 until historyArray.length()) {
            val entryObject = historyArray.optJSONObject(index)
            if (entryObject != null) {
                val effectiveFrom = entryObject.optLong("effectiveFrom", -1L)
                if (effectiveFrom >= 0L) {
                    entries.add(
                        StreakCalculator.SettingsHistoryEntry(
                            effectiveFrom,
                            if (entryObject.has("completionsPerDay")) entryObject.optInt("completionsPerDay") else null,
                            entryObject.optString("streakGoal", null),
                            if (entryObject.has("weeklyCompletionPerInterval")) entryObject.optInt("weeklyCompletionPerInterval") else null,
                            if (entryObject.has("monthlyCompletionPerInterval")) entryObject.optInt("monthlyCompletionPerInterval") else null
                        )
                    )
                }
            }
        }
        return entries
    }
}
