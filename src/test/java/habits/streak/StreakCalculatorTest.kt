/*
 * Checks calculateStreak on completions dated relative to today; the streak helper wraps goal,
 * targets and history in HabitDataForStreak. Each expected StreakResult reads as the current run,
 * then the longest.
 */
package habits.streak

import habits.streak.StreakCalculator.HabitDataForStreak
import habits.streak.StreakCalculator.SettingsHistoryEntry
import habits.streak.StreakCalculator.StreakResult
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Test

class StreakCalculatorTest {
    private val today = LocalDate.now()

    /**
     * A completion at the given hour, noon by default, in the system zone.
     */
    private fun LocalDate.at(hour: Int = 12): Date = Date.from(atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant())

    private fun LocalDate.midnight(): Long = atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

    private fun streak(goal: String, dates: List<Date>, perDay: Int = 1, weekly: Int? = null, monthly: Int? = null,
                       history: List<SettingsHistoryEntry> = emptyList()) =
        StreakCalculator.calculateStreak(dates, HabitDataForStreak(goal, perDay, weekly, monthly, history), StreakCalculator.createCalendar())

    @Test
    fun dailyStreaksCountDaysThatMeetTheTarget() {
        // Runs of 4 (8 to 5 days back), 1, and 2 (yesterday and today): current 2, longest 4.
        val days = listOf(8, 7, 6, 5, 3, 1, 0).map { today.minusDays(it.toLong()).at() }
        assertEquals(StreakResult(2, 4), streak("daily", days))
        // A run ending yesterday is still current; one ending two days ago is not.
        assertEquals(StreakResult(1, 1), streak("daily", listOf(today.minusDays(1).at())))
        assertEquals(StreakResult(0, 1), streak("daily", listOf(today.minusDays(2).at())))
        val twiceToday = listOf(today.at(8), today.at(20), today.minusDays(1).at())
        // Needing two a day, yesterday's single completion falls short, leaving only today.
        assertEquals(StreakResult(1, 1), streak("daily", twiceToday, perDay = 2))
    }

    @Test
    fun weeklyAndMonthlyStreaksCountIntervalsThatMeetTheirTargets() {
        val monday = today.with(DayOfWeek.MONDAY)
        // Two completions in weeks 1, 2 and 5 to 7 back, one in week 3: current 2, longest 3,
        // though this week has none yet.
        val weeks = listOf(1, 2, 5, 6, 7).flatMap { w -> listOf(0L, 2L).map { monday.minusWeeks(w.toLong()).plusDays(it).at() } } +
            monday.minusWeeks(3).at()
        assertEquals(StreakResult(2, 3), streak("weekly", weeks, weekly = 2))

        // Months 1, 2 and 4 back: current 2, longest 2.
        val months = listOf(1L, 2L, 4L).map { today.minusMonths(it).withDayOfMonth(10).at() }
        assertEquals(StreakResult(2, 2), streak("monthly", months, monthly = 1))
    }

    @Test
    fun theSettingsInForceOnEachDayDecide() {
        val days = (0..4).map { today.minusDays(it.toLong()).at() }
        assertEquals(StreakResult(5, 5), streak("daily", days))
        val history = listOf(
            SettingsHistoryEntry(0, 2, null, null, null),
            SettingsHistoryEntry(today.minusDays(2).midnight(), 1, null, null, null)
        )
        // Going by the expected result, days 3 and 4 back fall under the entry needing two a day
        // and fail.
        assertEquals(StreakResult(3, 3), streak("daily", days, history = history))
    }

    @Test
    fun noGoalOrNoCompletionsGiveNoStreak() {
        assertEquals(StreakResult(-1, -1), streak("none", listOf(today.at())))
        assertEquals(StreakResult(0, 0), streak("daily", emptyList()))
    }
}
