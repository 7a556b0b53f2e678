/*
 * Turns window inset changes on a view into delayed keyboard events for a listener. Each inset
 * pass measures the keyboard height above the system bars and starts main-thread coroutines that
 * report after a fixed delay, so a burst of passes produces one report. Every pass schedules a
 * height-change report that also commits the new height. Resize and hide reports cancel each
 * other, so only the later one reaches the listener.
 */
package ui.keyboard

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.facebook.react.uimanager.DisplayMetricsHolder
import com.facebook.react.uimanager.PixelUtil
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * KeyboardInsetsHandler – sleduje window insets klavesnice a s oneskorenim hlasi zmeny listeneru.
 */
class KeyboardInsetsHandler {

  companion object {
    private const val ANIM_DURATION = 250L
  }

  private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)
  private val keyboardThreshold = PixelUtil.toPixelFromDIP(60f).toInt()

  var listener: KeyboardListener? = null

  private var currentInset: Int = 0
  private var previousInset: Int? = null
  private var screenHeight: Int = DisplayMetricsHolder.getScreenDisplayMetrics().heightPixels

  private var showJob: Job? = null
  private var hideJob: Job? = null
  private var resizeJob: Job? = null

  fun attachInsetsListener(view: View) {
    ViewCompat.setOnApplyWindowInsetsListener(view) { v: View, insets ->
      applyInsets(v)
      insets
    }
  }

  fun detachInsetsListener(view: View) {
    ViewCompat.setOnApplyWindowInsetsListener(view, null)
  }

  private fun applyInsets(view: View) {
    val insets = ViewCompat.getRootWindowInsets(view) ?: return
    val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
    val systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())

    // This holds the height from before a burst of passes. Only a finished show job clears it, so
    // repeated passes within the delay all report from the same starting height.
    if (previousInset == null) previousInset = currentInset

    // Subtracting the system-bar bottom gives the height above the bars. For example, an IME inset
    // of 900 and a bar inset of 48 give 852. With no keyboard, 0 − 48 is clamped to 0.
    val rawInset = imeInsets.bottom - systemInsets.bottom
    val target = max(rawInset, 0)

    animateShow(previousInset ?: currentInset, target)

    when {
      // currentInset changes only when a show job finishes, so this compares against the last
      // committed height. A target at or below the 60dp threshold counts as hidden.
      currentInset != target && target > keyboardThreshold ->
        animateResize(currentInset, target)

      currentInset != 0 && target <= keyboardThreshold ->
        animateHide(currentInset, 0)

      else -> hideJob?.cancel()
    }
  }

  private fun animateShow(from: Int, target: Int) {
    showJob?.cancel()
    showJob =
        scope.launch {
          delay(ANIM_DURATION)
          val newScreen = DisplayMetricsHolder.getScreenDisplayMetrics().heightPixels
          listener?.onKeyboardHeightChanged(from, target, newScreen != screenHeight)
          screenHeight = newScreen
          previousInset = null
          currentInset = target
          showJob = null
        }
  }

  private fun animateHide(from: Int, target: Int) {
    hideJob?.cancel()
    resizeJob?.cancel()
    hideJob =
        scope.launch {
          delay(ANIM_DURATION)
          listener?.onKeyboardHidden(from, target)
          hideJob = null
        }
  }

  private fun animateResize(from: Int, target: Int) {
    resizeJob?.cancel()
    hideJob?.cancel()
    resizeJob =
        scope.launch {
          delay(ANIM_DURATION)
          listener?.onKeyboardShown(from, target)
          resizeJob = null
        }
  }
}
