package habits.streak

import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import kotlin.math.max

/**
 * StreakCalculator
 *
 * Calculates the current and longest streak of a habit from its completions and settings.
 */
object StreakCalculator {

    /**
     * Data class to hold the result of a streak calculation.
     */
    data class StreakResult(
        val currentStreak: Int,
        val longestStreak: Int
    )

    /**
     * Data class to hold combined, resolved settings for a specific day.
     */
    private data class Resolved(
        val completionsPerDay: Int,
        val streakGoal: String,
        val weeklyGoal: Int?,
        val monthlyGoal: Int?
    )

    /**
     * Represents a single successful interval (daily, weekly, or monthly)
     */
    private data class SuccessfulInterval(val start: Date, val goalType: String)

    /**
     * Main streak calculation function.
     * @param completionDates A list of completion dates (as java.util.Date).
     * @param habitData Context needed for complex streak logic (all the habit definitions).
     * @param calendar A Calendar instance to use for all date math.
     * @return StreakResult containing currentStreak and longestStreak
     */
    fun calculateStreak(
        completionDates: List<Date>,
        habitData: HabitDataForStreak,
        calendar: Calendar
    ): StreakResult {
        // RULE: "none" streak behavior
        if (habitData.streakGoal == "none") return StreakResult(-1, -1)
        if (completionDates.isEmpty()) return StreakResult(0, 0)

        // Today at local midnight
        val today = calendar.clone() as Calendar
        /**
         * Today comes from the system clock, so the same input gives different current streaks on
         * different days.
         */
        today.time = Date()
        clearTime(today)

        // Cache resolveSettingsForDate results
        val resolvedSettingsCache = mutableMapOf<Long, Resolved>()

        // Helper: normalize completion dates to midnight and count per-day
        val perDayCounts = mutableMapOf<Date, Int>()
        completionDates.forEach { raw ->
            val dayCal = calendar.clone() as Calendar
            dayCal.time = raw
            clearTime(dayCal)
            val day = dayCal.time
            // Several completions on the same local day add up toward completionsPerDay.
            perDayCounts[day] = (perDayCounts[day] ?: 0) + 1
        }

        if (perDayCounts.isEmpty()) return StreakResult(0, 0)

        // Phase 1: Find all successful intervals
        val successfulIntervals = mutableListOf<SuccessfulInterval>()
        val successfulWeeks = mutableMapOf<Date, Int>() // week start -> count
        val successfulMonths = mutableMapOf<Date, Int>() // month start -> count
        perDayCounts.forEach { (date, count) ->
            val resolvedSettings = resolveSettingsForDate(habitData, date, resolvedSettingsCache)
            when (resolvedSettings.streakGoal) {
                "daily" -> {
                    if (count >= resolvedSettings.completionsPerDay) {
                        successfulIntervals.add(SuccessfulInterval(date, "daily"))
                    }
                }
                "weekly" -> {
                    // A day counts toward its week only if it meets the daily completion target in
                    // force on that day.
                    if (count >= resolvedSettings.completionsPerDay) {
                        val weekStart = weekStart(calendar, date)
                        successfulWeeks[weekStart] = (successfulWeeks[weekStart] ?: 0) + 1
                    }
                }
                "monthly" -> {
                    if (count >= resolvedSettings.completionsPerDay) {
                        val monthStart = monthStart(calendar, date)
                        successfulMonths[monthStart] = (successfulMonths[monthStart] ?: 0) + 1
                    }
                }
            }
        }
        successfulWeeks.forEach { (weekStart, count) ->
            val resolvedSettings = resolveSettingsForDate(habitData, weekStart, resolvedSettingsCache)
            // The weekly target comes from the settings in force on the week start. With no weekly
            // target, one qualifying day is enough.
            if (count >= (resolvedSettings.weeklyGoal ?: 1)) {
                successfulIntervals.add(SuccessfulInterval(weekStart, "weekly"))
            }
        }
        successfulMonths.forEach { (monthStart, count) ->
            val resolvedSettings = resolveSettingsForDate(habitData, monthStart, resolvedSettingsCache)
            // The monthly target likewise comes from the settings in force on the first of the
            // month, with one qualifying day when unset.
            if (count >= (resolvedSettings.monthlyGoal ?: 1)) {
                successfulIntervals.add(SuccessfulInterval(monthStart, "monthly"))
            }
        }
        if (successfulIntervals.isEmpty()) return StreakResult(0, 0)

        // Sort intervals: oldest first
        if (successfulIntervals.size > 1) {
            // Intervals were added daily first, then weekly, then monthly, so mixed goal types
            // must be ordered by start before adjacency is checked.
            successfulIntervals.sortWith(IntervalComparator())
        }

        // Phase 2: Calculate longest streak
        var longestStreak = 1
        var currentLongest = 1
        for (i in 1 until successfulIntervals.size) {
            val prev = successfulIntervals[i - 1]
            val curr = successfulIntervals[i]
            val prevEnd = intervalEnd(calendar, prev)
            val expected = Calendar.getInstance().apply {
                time = prevEnd
                add(Calendar.DAY_OF_YEAR, 1)
                // The day after the previous interval ends. A week starting on a Monday ends on
                // Sunday, so the next adjacent interval must start the following Monday.
                clearTime(this)
            }.time
            val currStart = Calendar.getInstance()
            currStart.time = curr.start
            clearTime(currStart)
            if (currStart.time == expected) {
                currentLongest++
            } else {
                longestStreak = max(longestStreak, currentLongest)
                currentLongest = 1
            }
        }
        longestStreak = max(longestStreak, currentLongest)

        // Phase 3: Calculate current streak
        val latest = successfulIntervals.last()
        // Helper: diff in intervals between latest.start and today
        val daysSinceLatest = when (latest.goalType) {
            "daily" -> Math.round((today.time.time - latest.start.time) / (24*60*60*1000.0)).toInt()
            "weekly" -> {
                val currWeekStart = weekStart(calendar, today.time)
                // Weeks between the latest successful week start and the current week start: 14
                // days apart gives 14 / 7 = 2.
                Math.round((currWeekStart.time - latest.start.time) / (24*60*60*1000.0) / 7).toInt()
            }
            else -> {
                val currMonthStart = monthStart(calendar, today.time)
                val start = Calendar.getInstance().apply { time = latest.start }
                val end = Calendar.getInstance().apply { time = currMonthStart }
                // Calculate month diff
                val yearsDiff = end.get(Calendar.YEAR) - start.get(Calendar.YEAR)
                // Month distance across years, e.g. from November to January of the next year is 1
                // * 12 + (0 - 10) = 2.
                val monthsDiff = end.get(Calendar.MONTH) - start.get(Calendar.MONTH)
                (yearsDiff * 12 + monthsDiff)
            }
        }
        val todaySettings = resolveSettingsForDate(habitData, today.time, resolvedSettingsCache)
        val isActive = when {
            // With an unchanged goal type the streak stays alive through the current or the
            // immediately preceding interval. After a goal type change, only an interval that
            // includes today counts.
            latest.goalType == todaySettings.streakGoal -> daysSinceLatest <= 1
            else -> daysSinceLatest == 0
        }
        /**
         * After the loop, currentLongest holds the length of the run that ends at the latest
         * interval, so that run becomes the current streak.
         */
        val currentStreak = if (isActive) currentLongest else 0
        return StreakResult(currentStreak, longestStreak)
    }

    // ---------- Helper functions ----------

    // Resolve settings for a specific date
    private fun resolveSettingsForDate(
        habitData: HabitDataForStreak,
        date: Date,
        cache: MutableMap<Long, Resolved>
    ): Resolved {
        // Cached by exact millisecond, so only identical midnights share an entry.
        val key = date.time
        val cached = cache[key]
        if (cached != null) return cached
        // History sorted descending
        val applicableChange = habitData.settingsHistory
            .sortedWith(Comparator { a, b -> b.effectiveFrom.compareTo(a.effectiveFrom) })
            .firstOrNull { date.time >= it.effectiveFrom }
        val completionsPerDay = applicableChange?.completionsPerDay ?: habitData.completionsPerDay
        val streakGoal = applicableChange?.streakGoal ?: habitData.streakGoal
        val weekly = applicableChange?.weeklyCompletionPerInterval ?: habitData.weeklyCompletionPerInterval
        val monthly = applicableChange?.monthlyCompletionPerInterval ?: habitData.monthlyCompletionPerInterval
        val resolved = Resolved(completionsPerDay, streakGoal, weekly, monthly)
        cache[key] = resolved
        return resolved
    }

    // Week start
    private fun weekStart(calendar: Calendar, date: Date): Date {
        val cal = calendar.clone() as Calendar
        cal.time = date
        // Use calendar's firstDayOfWeek
        val firstDay = calendar.firstDayOfWeek
        // Moves the date back or forward within its own week to the calendar's first day of week,
        // so all days of one week share one key.
        cal.set(Calendar.DAY_OF_WEEK, firstDay)
        clearTime(cal)
        return cal.time
    }

    // Month start
    private fun monthStart(calendar: Calendar, date: Date): Date {
        val cal = calendar.clone() as Calendar
        cal.time = date
        cal.set(Calendar.DAY_OF_MONTH, 1)
        clearTime(cal)
        return cal.time
    }

    private fun intervalEnd(calendar: Calendar, interval: SuccessfulInterval): Date {
        val cal = calendar.clone() as Calendar
        cal.time = interval.start
        return when (interval.goalType) {
            "daily" -> interval.start
            "weekly" -> {
                cal.add(Calendar.DAY_OF_YEAR, 6)
                cal.time
            }
            else -> {
                cal.add(Calendar.MONTH, 1)
                // One month forward, then one day back, gives the month's last day, e.g. from
                // February 1 to March 1, then back to February 28 in a non-leap year.
                cal.add(Calendar.DAY_OF_YEAR, -1)
                cal.time
            }
        }
    }

    // Zero out time-of-day for calendar
    private fun clearTime(cal: Calendar) {
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
    }

    // Data classes for API
    data class HabitDataForStreak(
        val streakGoal: String,
        val completionsPerDay: Int,
        val weeklyCompletionPerInterval: Int?,
        val monthlyCompletionPerInterval: Int?,
        val settingsHistory: List<SettingsHistoryEntry>
    )

    data class SettingsHistoryEntry(
        val effectiveFrom: Long,  // epoch milliseconds
        val completionsPerDay: Int?,
        val streakGoal: String?,
        val weeklyCompletionPerInterval: Int?,
        val monthlyCompletionPerInterval: Int?
    )

    // Sort successful intervals by date ascending
    private class IntervalComparator : Comparator<SuccessfulInterval> {
        override fun compare(a: SuccessfulInterval, b: SuccessfulInterval): Int {
            // Equal starts compare as 0, and sortWith keeps their existing order.
            return a.start.compareTo(b.start)
        }
    }

    /**
     * Convenience function to create a properly configured Calendar instance.
     * @param firstDayOfWeek First day of week (1=Sunday, 2=Monday, etc.)
     * @param timeZone TimeZone to use (defaults to system default)
     * @return Calendar instance configured for streak calculations
     */
    fun createCalendar(
        firstDayOfWeek: Int = Calendar.MONDAY,
        timeZone: TimeZone = TimeZone.getDefault()
    ): Calendar {
        return Calendar.getInstance(timeZone).apply {
            this.firstDayOfWeek = firstDayOfWeek
        }
    }
}
