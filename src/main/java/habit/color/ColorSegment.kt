/*
 * Interpolates linearly between two ARGB colors across a numeric range. setColors normalizes
 * shorthand hex strings and parses them, setRange sets the range, and colorAt clamps a value into
 * that range and blends each channel by its position. Until configured it blends white to black
 * over 0 to 10.
 */
package habit.color

import android.graphics.Color
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class ColorSegment {

    sealed class ColorException(message: String) : Exception(message) {
        class InvalidColorException(message: String) : ColorException(message)
        class GradientNotInitializedException(message: String) : ColorException(message)
    }

    private var minValue: Double = 0.0
    private var maxValue: Double = 10.0
    private var startHex: String = "#FFFFFFFF"
    private var endHex: String = "#FF000000"
    private var startColor: Int = Color.WHITE
    private var endColor: Int = Color.BLACK

    /**
     * Only the leading # and the length are checked here; other characters are left for
     * Color.parseColor to reject.
     */
    private fun normalizeHex(colorStr: String): String {
        if (!colorStr.startsWith("#")) {
            throw ColorException.InvalidColorException("Color must be in hexadecimal format starting with #")
        }
        val hex = colorStr.substring(1)
        return when (hex.length) {
            // Shorthand doubles each digit and a missing alpha becomes FF, so "#F0A" becomes
            // "#FFFF00AA".
            3 -> "#FF${hex[0]}${hex[0]}${hex[1]}${hex[1]}${hex[2]}${hex[2]}"
            4 -> "#${hex[0]}${hex[0]}${hex[1]}${hex[1]}${hex[2]}${hex[2]}${hex[3]}${hex[3]}"
            6 -> "#FF$hex"
            8 -> "#$hex"
            else -> throw ColorException.InvalidColorException("Invalid color format '$colorStr'. Use #RGB, #ARGB, #RRGGBB, or #AARRGGBB.")
        }
    }

    fun colorAt(value: Double): Int {
        val clampedValue = max(minValue, min(value, maxValue))
        // A zero-width range yields ratio 0, which gives the start color.
        val ratio = if ((maxValue - minValue) != 0.0) {
            (clampedValue - minValue) / (maxValue - minValue)
        } else {
            0.0
        }

        val a1 = Color.alpha(startColor)
        val r1 = Color.red(startColor)
        val g1 = Color.green(startColor)
        val b1 = Color.blue(startColor)

        val a2 = Color.alpha(endColor)
        val r2 = Color.red(endColor)
        val g2 = Color.green(endColor)
        val b2 = Color.blue(endColor)

        // Each channel blends separately; at ratio 0.5, red going from 255 to 0 gives 127.5, which
        // rounds to 128.
        val resultA = (a1 + (a2 - a1) * ratio)
        val resultR = (r1 + (r2 - r1) * ratio)
        val resultG = (g1 + (g2 - g1) * ratio)
        val resultB = (b1 + (b2 - b1) * ratio)

        return Color.argb(
            resultA.roundToInt().coerceIn(0, 255),
            resultR.roundToInt().coerceIn(0, 255),
            resultG.roundToInt().coerceIn(0, 255),
            resultB.roundToInt().coerceIn(0, 255)
        )
    }

    @Throws(ColorException.InvalidColorException::class)
    fun setColors(colorStart: String, colorEnd: String) {
        startHex = normalizeHex(colorStart)
        endHex = normalizeHex(colorEnd)
        try {
            startColor = Color.parseColor(startHex)
            endColor = Color.parseColor(endHex)
        } catch (e: IllegalArgumentException) {
            // Parse failures are rethrown as the segment's own exception type, so callers catch
            // one family.
            throw ColorException.InvalidColorException("Failed to parse validated hex colors: ${e.message}")
        }
    }

    fun setRange(minValue: Double, maxValue: Double) {
        // An empty or reversed range falls back to 0 to 10 instead of failing.
        if (maxValue <= minValue) {
            this.minValue = 0.0
            this.maxValue = 10.0
        } else {
            this.minValue = minValue
            this.maxValue = maxValue
        }
    }
}
