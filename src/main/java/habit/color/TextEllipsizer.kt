/*
 * Shortens text to fit a pixel width as measured by the given Paint, cutting it and appending
 * three dots when it is too wide.
 */
package habit.color

import android.graphics.Paint
import kotlin.math.max
import kotlin.math.min

object TextEllipsizer {
    fun ellipsize(text: String, paint: Paint, width: Int): String {
        if (width <= 0) return ""
        if (paint.measureText(text) <= width) {
            return text
        }

        val ellipsis = "..."
        val ellipsisWidth = paint.measureText(ellipsis)

        // When even the dots overflow, only as many dots as fit are returned.
        if (ellipsisWidth > width) {
            val numChars = paint.breakText(ellipsis, true, width.toFloat(), null)
            return ellipsis.substring(0, min(ellipsis.length, numChars))
        }

        val availableWidth = width - ellipsisWidth
        val end = paint.breakText(text, true, availableWidth, null)
        return text.substring(0, max(0, min(end, text.length))) + ellipsis
    }
}
