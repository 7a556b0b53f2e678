package com.obvetia.app.widget

import android.graphics.Color
import android.util.Log
import androidx.annotation.ColorInt
import habit.color.HabitColorSet

/**
 * Palette of color sets. resolveColors finds a set by its upperBoundHex, so upper bounds must stay
 * unique across sets. All 24 are currently distinct; a duplicate would always resolve to the
 * earlier set.
 */
object HabitColorSettings {

    // Define the master list of all habit color sets.
    private val colorSets: List<HabitColorSet> = listOf(
        // Set 0: vibrant red
        HabitColorSet(gridHex = "#d94c4e", lowerBoundHex = "#eca6a7", upperBoundHex = "#f7dbdc"),
        // Set 1: bold red
        HabitColorSet(gridHex = "#c0392b", lowerBoundHex = "#e6b0aa", upperBoundHex = "#f2d7d5"),
        // Set 2: bright yellow
        HabitColorSet(gridHex = "#f1c40f", lowerBoundHex = "#f7dc6f", upperBoundHex = "#fdf2d0"),
        // Set 3: lime green
        HabitColorSet(gridHex = "#75c358", lowerBoundHex = "#d5e8d4", upperBoundHex = "#e3f3de"),
        // Set 4: rich green
        HabitColorSet(gridHex = "#27ae60", lowerBoundHex = "#a9dfbf", upperBoundHex = "#d4efdf"),
        // Set 5: teal / sea green
        HabitColorSet(gridHex = "#16a085", lowerBoundHex = "#a2d9ce", upperBoundHex = "#d0ece7"),
        // Set 6: sky blue
        HabitColorSet(gridHex = "#52aedc", lowerBoundHex = "#b4e5f7", upperBoundHex = "#e8f4fb"),
        // Set 7: deep blue
        HabitColorSet(gridHex = "#2980b9", lowerBoundHex = "#9cc4e4", upperBoundHex = "#e1f0fa"),
        // Set 8: purple
        HabitColorSet(gridHex = "#8052a1", lowerBoundHex = "#d9c8e8", upperBoundHex = "#e6dcec"),
        // Set 9: lilac / light purple
        HabitColorSet(gridHex = "#9b59b6", lowerBoundHex = "#d1acdf", upperBoundHex = "#e8d5ef"),
        // Set 10: grape / dark purple
        HabitColorSet(gridHex = "#8e44ad", lowerBoundHex = "#c9a6d6", upperBoundHex = "#e4d3ea"),
        // Set 11: pink / fuchsia
        HabitColorSet(gridHex = "#c71585", lowerBoundHex = "#e091b9", upperBoundHex = "#f7d7e7"),
        // Set 12: grey
        HabitColorSet(gridHex = "#7f8c8d", lowerBoundHex = "#bfc9c9", upperBoundHex = "#dfe4e4"),
        // Solarized-inspired additions ──────────────────────────────────
        // Set 13: solarized cyan
        HabitColorSet(gridHex = "#2aa198", lowerBoundHex = "#85c7c0", upperBoundHex = "#cce8e6"),
        // Set 14: solarized orange
        HabitColorSet(gridHex = "#cb6d2d", lowerBoundHex = "#ffb280", upperBoundHex = "#ffe0cc"),
        // Set 15: solarized green
        HabitColorSet(gridHex = "#859900", lowerBoundHex = "#c2c280", upperBoundHex = "#e8e8cc"),
        // Set 16: solarized magenta / deep pink
        HabitColorSet(gridHex = "#d33682", lowerBoundHex = "#e885d0", upperBoundHex = "#f8ccf0"),
        // Set 17: solarized light blue (darker than sky blue)
        HabitColorSet(gridHex = "#268bd2", lowerBoundHex = "#80a7c2", upperBoundHex = "#ccdbe8"),
        // Set 18: gold / amber
        HabitColorSet(gridHex = "#b58900", lowerBoundHex = "#ffd966", upperBoundHex = "#fff0b3"),
        // Set 19: solarized periwinkle / slate blue
        HabitColorSet(gridHex = "#6c71c4", lowerBoundHex = "#b099d4", upperBoundHex = "#e0d8f0"),
        // Set 20: solarized red / crimson
        HabitColorSet(gridHex = "#dc322f", lowerBoundHex = "#e88080", upperBoundHex = "#f8cccc"),
        // Set 21: warm brown
        HabitColorSet(gridHex = "#8b6b4c", lowerBoundHex = "#c9b2a2", upperBoundHex = "#eaded6"),
        // Set 22: warm green (forest)
        HabitColorSet(gridHex = "#3d8b3d", lowerBoundHex = "#99c290", upperBoundHex = "#d4e8d0"),
        // Set 23: blue-grey (steel-like, present but not flat grey)
        HabitColorSet(gridHex = "#607d8b", lowerBoundHex = "#a8b6c2", upperBoundHex = "#d9e0e6")
    )

    // Fallback colors taken from the first set
    val defaultGridHex = colorSets.firstOrNull()?.gridHex ?: "#FFEAEAEA"
    /**
     * colorSets is never empty, so these fallbacks are always set 0's values. The literals after
     * ?: are reached only if the list is emptied.
     */
    private val defaultLowerBoundHex = colorSets.firstOrNull()?.lowerBoundHex ?: "#FFAAAAAA"
    private val defaultUpperBoundHex = colorSets.firstOrNull()?.upperBoundHex ?: "#FF888888"

    /**
     * Icon background and empty dot come back as parsed color ints. The gradient bounds stay as
     * hex strings for the caller to parse.
     */
    data class ResolvedColors(
        val iconBackgroundColor: Int,
        val emptyDotColor: Int, // Grid color used for empty dots
        val gradientLowerBoundHex: String,
        val gradientUpperBoundHex: String
    )

    /**
     * A case-insensitive match on upperBoundHex gives icon background = lowerBound, empty dot =
     * grid and gradient lowerBound..upperBound. An unmatched but parseable colorHex gives a
     * single-color gradient and keeps both caller defaults. Null, empty or unparseable input gives
     * the caller defaults plus set 0's bounds.
     */
    fun resolveColors(
        colorHex: String?,
        @ColorInt defaultIconBgColorInt: Int,
        @ColorInt defaultEmptyDotColorInt: Int
    ): ResolvedColors {
        // Initialize with fallbacks
        var resolvedIconBgColor = defaultIconBgColorInt
        var resolvedEmptyDotColor = defaultEmptyDotColorInt

        // Initialize mutable gradient bounds with defaults.
        // These will hold the final effective bounds for dot gradients.
        var effectiveGradientLowerBoundHex = defaultLowerBoundHex
        var effectiveGradientUpperBoundHex = defaultUpperBoundHex

        /**
         * A null colorHex never equals a non-null string, so null always reaches the else branch.
         * "#F7DBDC" matches set 0 despite the case difference.
         */
        val colorSet = colorSets.firstOrNull {
            it.upperBoundHex.equals(colorHex, ignoreCase = true) // Assume colorHex = primaryHabitColorHex is the upperBoundHex for the colored dots
        }

        if (colorSet != null) {
            Log.d("HabitColorSettings", "Matched set for $colorHex: lower=${colorSet.lowerBoundHex}, grid=${colorSet.gridHex}")
            // Each parse falls back on its own, so a bad lowerBoundHex does not stop gridHex from
            // being applied.
            try {
                resolvedIconBgColor = Color.parseColor(colorSet.lowerBoundHex) // Use lowerBound for icon background
            } catch (e: Exception) {
                Log.w("HabitColorSettings", "Invalid lowerBoundHex from matched set: ${colorSet.lowerBoundHex}")
                // resolvedIconBgColor remains the fallback defaultIconBgColorInt
            }
            try {
                resolvedEmptyDotColor = Color.parseColor(colorSet.gridHex) // Use gridHex for empty dot color
            } catch (e: Exception) {
                Log.w("HabitColorSettings", "Invalid gridHex from matched set: ${colorSet.gridHex}")
                // resolvedEmptyDotColor remains the fallback defaultEmptyDotColorInt
            }
            // The gradient's upper end is the same string that matched colorHex.
            effectiveGradientLowerBoundHex = colorSet.lowerBoundHex
            effectiveGradientUpperBoundHex = colorSet.upperBoundHex
        } else {
            Log.d("HabitColorSettings", "No matched set for $colorHex. Using defaults/fallbacks.")

            // An empty string is treated like null: nothing is parsed and the default bounds stay.
            if (!colorHex.isNullOrEmpty()) {
                // A primary habit color was specified, but not found in the predefined sets.
                // We will use this primary color as a solid base for the dot gradient.
                // The icon background and empty dot colors will retain their initial fallback values.
                try {
                    // The parsed value is discarded because the call only checks validity. The
                    // original string, not a normalized form, becomes both bounds, which gives a
                    // flat gradient.
                    Color.parseColor(colorHex) // Validate if it's a usable color string
                    Log.d("HabitColorSettings", "Using custom color $colorHex for solid dot gradient.")
                    effectiveGradientLowerBoundHex = colorHex
                    effectiveGradientUpperBoundHex = colorHex
                } catch (e: Exception) {
                    Log.w("HabitColorSettings", "Custom primaryHabitColorHex '$colorHex' is invalid, using default gradient bounds.")
                    // effectiveGradientLowerBoundHex and effectiveGradientUpperBoundHex remain defaults
                }
            }
            // If colorHex is null or empty, effectiveGradientLowerBoundHex and effectiveGradientUpperBoundHex
            // keep the default values set above.
        }
        return ResolvedColors(
            iconBackgroundColor = resolvedIconBgColor,
            emptyDotColor = resolvedEmptyDotColor,
            gradientLowerBoundHex = effectiveGradientLowerBoundHex,
            gradientUpperBoundHex = effectiveGradientUpperBoundHex
        )
    }
}
