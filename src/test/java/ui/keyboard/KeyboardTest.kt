package ui.keyboard

import android.app.Activity
import android.graphics.Rect
import android.os.Looper
import android.view.InsetsState
import android.view.View
import android.view.WindowInsets
import android.widget.FrameLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class KeyboardTest {
    @Test
    fun probe() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = FrameLayout(activity)
        activity.setContentView(view)
        shadowOf(Looper.getMainLooper()).idle()
        val handler = KeyboardInsetsHandler()
        val heard = mutableListOf<String>()
        handler.listener = object : KeyboardListener {
            override fun onKeyboardHeightChanged(from: Int, to: Int, screenChanged: Boolean) { heard += "h $from $to $screenChanged" }
            override fun onKeyboardShown(from: Int, to: Int) { heard += "s $from $to" }
            override fun onKeyboardHidden(from: Int, to: Int) { heard += "x $from $to" }
        }
        handler.attachInsetsListener(view)
        val vri = view.rootView.viewRootImpl
        println("vri=$vri root insets=${view.rootWindowInsets}")
        val state = InsetsState()
        state.setDisplayFrame(Rect(0, 0, 320, 470))
        val src = state.getOrCreateSource(android.view.InsetsSource.ID_IME, WindowInsets.Type.ime())
        src.setFrame(Rect(0, 270, 320, 470)); src.setVisible(true)
        vri.insetsController.onStateChanged(state)
        view.requestApplyInsets()
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        println("heard1=$heard")
        view.dispatchApplyWindowInsets(view.rootWindowInsets)
        println("after: root insets=${view.rootWindowInsets}")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        println("heard=$heard")
    }
}
