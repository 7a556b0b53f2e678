/*
 * Holds three hex color strings: upper bound, lower bound and grid.
 */
package habit.color

data class HabitColorSet(
    val upperBoundHex: String,
    val lowerBoundHex: String,
    val gridHex: String,
)
