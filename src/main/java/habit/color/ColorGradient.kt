/*
 * Maps a number in the range 0 to maxValue onto a multi-stop color gradient. setColorGradient
 * splits the range into equal intervals, one ColorSegment per adjacent pair of hex colors, and
 * keeps segments and intervals as parallel lists indexed alike; setMaxValue rebuilds them for a
 * new range. colorAt clamps the value, finds its interval and lets that segment interpolate.
 * setColorGradient must run before colorAt, and a single color is kept as a flat fill with no
 * segments.
 */
package habit.color

import android.graphics.Color
import android.util.Log

class ColorGradient {
    private var maxValue: Double = 10.0
    /**
     * Empty means the gradient is not set up; a single entry means flat-fill mode with no segments
     * or intervals.
     */
    private var colorHexes: List<String> = emptyList()
    private val colorSegments: MutableList<ColorSegment> = mutableListOf()
    private val intervals: MutableList<Interval> = mutableListOf()

    private data class Interval(val lower: Double, val upper: Double)

    @Throws(ColorSegment.ColorException::class)
    fun colorAt(value: Double): Int {
        if (colorHexes.isEmpty()) {
            throw ColorSegment.ColorException.GradientNotInitializedException("Gradient not initialized. Call setColorGradient first.")
        }

        if (colorHexes.size == 1) {
            return try {
                ColorSegment().apply {
                    setColors(colorHexes[0], colorHexes[0])
                }.colorAt(0.0)
            } catch (e: ColorSegment.ColorException.InvalidColorException) {
                Log.w("Gradient", "Invalid hex for single color gradient: ${colorHexes[0]}")
                Color.TRANSPARENT
            } catch (e: Exception) {
                Log.w("Gradient", "Error parsing single color gradient: ${e.message}")
                Color.TRANSPARENT
            }
        }

        if (colorSegments.isEmpty() || intervals.isEmpty()) {
            throw ColorSegment.ColorException.GradientNotInitializedException("Gradient not initialized properly for multi-color (segments missing).")
        }

        val clampedValue = value.coerceIn(0.0, maxValue)
        var targetSegmentIndex = -1
        for (i in intervals.indices) {
            // Intervals are half-open, so a value on a shared boundary goes to the later segment.
            if (clampedValue >= intervals[i].lower && clampedValue < intervals[i].upper) {
                targetSegmentIndex = i
                break
            }
        }

        // The top value fails the last interval's strict upper test, so it is forced there; with 3
        // colors and maxValue 10 the intervals are 0 to 5 and 5 to 10, and 10 maps to index 1.
        if (targetSegmentIndex == -1 || (clampedValue == maxValue && maxValue > 0)) {
            targetSegmentIndex = intervals.size - 1
        }
        targetSegmentIndex = targetSegmentIndex.coerceIn(0, colorSegments.size - 1)

        return colorSegments[targetSegmentIndex].colorAt(clampedValue)
    }

    @Throws(ColorSegment.ColorException::class)
    fun setColorGradient(gradientHexColors: List<String>): ColorGradient {
        if (gradientHexColors.size < 2) {
            if (gradientHexColors.size == 1) {
                this.colorHexes = gradientHexColors.toList()
                colorSegments.clear()
                intervals.clear()
                return this
            }
            throw ColorSegment.ColorException.GradientNotInitializedException("setColorGradient requires at least 2 colors if not a single color gradient")
        }

        // A floor of 1 keeps segment widths nonzero when maxValue is below 1, while the last
        // segment still ends at maxValue.
        val effectiveMaxRange = maxOf(1.0, this.maxValue)
        val segmentRange = if (gradientHexColors.size > 1) effectiveMaxRange / (gradientHexColors.size - 1) else 0.0

        // Built aside first, so a bad hex throws with the previous colors and segments unchanged.
        val newSegments = mutableListOf<ColorSegment>()
        val newIntervals = mutableListOf<Interval>()
        for (i in 0 until gradientHexColors.size - 1) {
            val segment = ColorSegment()
            val rangeStart = i * segmentRange
            val rangeEnd = if (i == gradientHexColors.size - 2) this.maxValue else (i + 1) * segmentRange

            segment.setColors(gradientHexColors[i], gradientHexColors[i + 1])
            // The small minimum width keeps the range increasing, since setRange replaces an empty
            // range with 0 to 10.
            segment.setRange(rangeStart, maxOf(rangeStart + 1e-6, rangeEnd))
            newSegments.add(segment)
            newIntervals.add(Interval(rangeStart, rangeEnd))
        }
        colorSegments.clear()
        colorSegments.addAll(newSegments)
        intervals.clear()
        intervals.addAll(newIntervals)
        this.colorHexes = gradientHexColors.toList()
        return this
    }

    @Throws(ColorSegment.ColorException::class)
    fun setMaxValue(maxValue: Double): ColorGradient {
        // Negative limits become 0, and any existing colors are rebuilt so the intervals follow
        // the new limit.
        this.maxValue = maxOf(0.0, maxValue)
        if (colorHexes.isNotEmpty()) {
            setColorGradient(colorHexes)
        }
        return this
    }
}
