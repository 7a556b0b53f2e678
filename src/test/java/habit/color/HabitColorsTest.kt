/*
 * Checks HabitColorSettings.resolveColors and the ColorGradient and ColorSegment classes. It
 * covers palette lookup with fallbacks, linear blends across a value range with clamping at both
 * ends, and which bad inputs return transparent and which throw.
 */
package habit.color

import android.graphics.Color
import com.obvetia.app.widget.HabitColorSettings
import com.obvetia.app.widget.HabitColorSettings.ResolvedColors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HabitColorsTest {
    private fun gradient(vararg hexes: String) = ColorGradient().setColorGradient(hexes.toList())

    @Test
    fun habitColoursResolveFromThePalette() {
        // Lookup ignores case, and "#F7DBDC" returns lowercase hex strings. A valid hex that is
        // not in the palette keeps both fallback colours and repeats its own hex. Input that
        // cannot be used gets the fallbacks plus the "#eca6a7"/"#f7dbdc" pair.
        assertEquals(
            ResolvedColors(Color.parseColor("#eca6a7"), Color.parseColor("#d94c4e"), "#eca6a7", "#f7dbdc"),
            HabitColorSettings.resolveColors("#F7DBDC", Color.RED, Color.BLUE)
        )
        assertEquals(ResolvedColors(Color.RED, Color.BLUE, "#123456", "#123456"), HabitColorSettings.resolveColors("#123456", Color.RED, Color.BLUE))
        for (unusable in listOf("teal-ish", "", null)) {
            assertEquals(ResolvedColors(Color.RED, Color.BLUE, "#eca6a7", "#f7dbdc"), HabitColorSettings.resolveColors(unusable, Color.RED, Color.BLUE))
        }
    }

    @Test
    fun gradientsBlendAndClampAlongTheirSegments() {
        val twoColours = gradient("#000000", "#ffffff")
        // The range runs 0 to 10, so 5.0 is halfway from black to white: 255 × 0.5 = 127.5, which
        // rounds to 128. Values outside the range clamp to the ends.
        assertEquals(Color.rgb(128, 128, 128), twoColours.colorAt(5.0))
        assertEquals(Color.BLACK, twoColours.colorAt(-3.0))
        assertEquals(Color.WHITE, twoColours.colorAt(99.0))
        assertEquals(Color.WHITE, twoColours.setMaxValue(2.0).colorAt(2.0))

        val threeColours = gradient("#ff0000", "#00ff00", "#0000ff")
        // Three colours make two equal segments, so 5.0 lands exactly on green and 10.0 on blue.
        // The single four-digit "#8abc" reads as ARGB at any value.
        assertEquals(Color.GREEN, threeColours.colorAt(5.0))
        assertEquals(Color.BLUE, threeColours.colorAt(10.0))
        assertEquals(Color.argb(0x88, 0xaa, 0xbb, 0xcc), gradient("#8abc").colorAt(7.0))
    }

    @Test
    fun badOrMissingColoursAreRefused() {
        // A two-digit colour yields transparent, while five-digit ones throw. A gradient with no
        // colours throws both when read and when set.
        assertEquals(Color.TRANSPARENT, gradient("#12").colorAt(1.0))
        assertThrows(ColorSegment.ColorException.InvalidColorException::class.java) { gradient("#000000", "12345") }
        assertThrows(ColorSegment.ColorException.InvalidColorException::class.java) { gradient("#000000", "#12345") }
        assertThrows(ColorSegment.ColorException.GradientNotInitializedException::class.java) { ColorGradient().colorAt(1.0) }
        assertThrows(ColorSegment.ColorException.GradientNotInitializedException::class.java) { ColorGradient().setColorGradient(emptyList()) }
    }

    @Test
    fun aSegmentWithAnEmptyRangeFallsBackToZeroToTen() {
        val segment = ColorSegment().apply { setColors("#000", "#fff"); setRange(4.0, 4.0) }
        assertEquals(Color.rgb(128, 128, 128), segment.colorAt(5.0))
    }
}
