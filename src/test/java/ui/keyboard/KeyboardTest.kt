/*
 * Runs KeyboardInsetsHandler and FocusTracker under Robolectric against a LinearLayout set as an
 * activity's content. The keyboard helper feeds a fake insets state through the view root's insets
 * controller and then dispatches the root's insets. Meanwhile, advance moves the main looper's
 * clock so delayed reports can be timed.
 */
package ui.keyboard

import android.app.Activity
import android.graphics.Rect
import android.os.Looper
import android.view.InsetsSource
import android.view.InsetsState
import android.view.View
import android.view.WindowInsets
import android.widget.EditText
import android.widget.LinearLayout
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KeyboardTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Set as content so the root gets a view root, whose insets controller and window insets the
     * keyboard helper uses.
     */
    private val root = LinearLayout(activity).also { activity.setContentView(it) }

    /**
     * Runs main looper tasks that fall due within the given milliseconds of fake time.
     */
    private fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    // The window reports a keyboard of this height over a 40 px navigation bar, as Android does.
    private fun keyboard(height: Int) {
        val (width, bottom) = root.rootView.run { width to this.height }
        val state = InsetsState()
        state.setDisplayFrame(Rect(0, 0, width, bottom))
        // The IME frame spans the bottom height pixels and is visible only for a positive height,
        // so 0 hides it.
        state.getOrCreateSource(InsetsSource.ID_IME, WindowInsets.Type.ime()).setFrame(Rect(0, bottom - height, width, bottom)).setVisible(height > 0)
        state.getOrCreateSource(1, WindowInsets.Type.navigationBars()).setFrame(Rect(0, bottom - 40, width, bottom)).setVisible(true)
        root.viewRootImpl.insetsController.onStateChanged(state)
        shadowOf(Looper.getMainLooper()).idle()
        root.dispatchApplyWindowInsets(root.rootWindowInsets)
    }

    @Test
    fun keyboardChangesAreReportedAfterTheySettle() {
        val heard = mutableListOf<String>()
        val handler = KeyboardInsetsHandler()
        handler.listener = object : KeyboardListener {
            override fun onKeyboardHeightChanged(from: Int, to: Int, screenChanged: Boolean) { heard += "height $from $to $screenChanged" }
            override fun onKeyboardShown(from: Int, to: Int) { heard += "shown $from $to" }
            override fun onKeyboardHidden(from: Int, to: Int) { heard += "hidden $from $to" }
        }
        handler.attachInsetsListener(root)

        keyboard(120)
        advance(100)
        keyboard(180)
        // The 180 px report came 100 ms after 120 px, so nothing is heard until 250 ms after that
        // last change; 140 is 180 less the 40 px bar.
        advance(249)
        assertEquals(emptyList<String>(), heard)
        advance(1)
        assertEquals(listOf("height 0 140 false", "shown 0 140"), heard)

        heard.clear()
        keyboard(0)
        advance(250)
        assertEquals(listOf("height 140 0 false", "hidden 140 0"), heard)

        heard.clear()
        handler.detachInsetsListener(root)
        keyboard(200)
        advance(250)
        assertEquals(emptyList<String>(), heard)
    }

    @Test
    fun focusChangesAreTrackedUntilDetached() {
        val first = EditText(activity).also { root.addView(it) }
        val second = EditText(activity).also { root.addView(it) }
        first.requestFocus()
        val heard = mutableListOf<Pair<View?, View?>>()
        val tracker = FocusTracker()
        tracker.focusCallback = { old, new -> heard += old to new }
        // Focus is already on the first field when attaching, so only the later move is heard.
        tracker.attach(root)

        second.requestFocus()
        assertSame(second, tracker.currentFocus)
        assertSame(first, tracker.previousFocus)
        assertEquals(listOf<Pair<View?, View?>>(first to second), heard)

        tracker.detach(root)
        // After detach, focus moving back to the first field changes neither the tracked focus nor
        // the callback list.
        first.requestFocus()
        assertSame(second, tracker.currentFocus)
        assertEquals(1, heard.size)
    }
}
