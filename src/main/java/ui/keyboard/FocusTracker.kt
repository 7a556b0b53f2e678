/*
 * Records the latest focus change anywhere in a view tree and forwards it to an optional callback.
 * Pass the same root view to attach and detach so the listener is removed from the tree it was
 * added to.
 */
package ui.keyboard

import android.view.View
import android.view.ViewTreeObserver

/**
 * FocusTracker – trackuje current focused view i poskytuje callback pri zmene focusu.
 */
class FocusTracker {

  var currentFocus: View? = null
    private set
  var previousFocus: View? = null
    private set

  var focusCallback: ((View?, View?) -> Unit)? = null

  private val focusListener =
      ViewTreeObserver.OnGlobalFocusChangeListener { oldFocus, newFocus ->
        currentFocus = newFocus
        previousFocus = oldFocus
        focusCallback?.invoke(oldFocus, newFocus)
      }

  fun attach(rootView: View) {
    rootView.viewTreeObserver.addOnGlobalFocusChangeListener(focusListener)
  }

  fun detach(rootView: View) {
    rootView.viewTreeObserver.removeOnGlobalFocusChangeListener(focusListener)
  }
}
