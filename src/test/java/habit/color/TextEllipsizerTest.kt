/*
 * Checks TextEllipsizer.ellipsize against widths measured with the same 20-pixel Paint. Text that
 * fits is kept, and a half width cuts it to a prefix plus "...". Narrower widths give ".." or "".
 */
package habit.color

import android.graphics.Paint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TextEllipsizerTest {
    private val paint = Paint().apply { textSize = 20f }
    private val text = "Morning run"

    @Test
    fun textIsKeptCutOrReducedToDots() {
        // The +1 makes up for toInt dropping the fractional part of the measured width.
        val full = paint.measureText(text).toInt() + 1
        assertEquals(text, TextEllipsizer.ellipsize(text, paint, full))

        val cut = TextEllipsizer.ellipsize(text, paint, full / 2)
        assertTrue(cut, cut.endsWith("...") && text.startsWith(cut.removeSuffix("...")) && cut.length > 3)
        assertTrue(paint.measureText(cut) <= full / 2)

        val twoDots = paint.measureText("..").toInt() + 1
        assertEquals("..", TextEllipsizer.ellipsize(text, paint, twoDots))
        assertEquals("", TextEllipsizer.ellipsize(text, paint, 0))
    }
}
