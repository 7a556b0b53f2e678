package ui.keyboard

/**
 * Hears KeyboardInsetsHandler's delayed reports; the caller of the handler hands it in.
 */
interface KeyboardListener {
  fun onKeyboardHeightChanged(from: Int, to: Int, screenChanged: Boolean)

  fun onKeyboardShown(from: Int, to: Int)

  fun onKeyboardHidden(from: Int, to: Int)
}
