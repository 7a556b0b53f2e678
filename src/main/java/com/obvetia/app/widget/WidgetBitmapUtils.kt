package com.obvetia.app.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.Log
import android.util.TypedValue
import androidx.annotation.ColorInt
import androidx.core.content.res.ResourcesCompat
import habit.color.ColorGradient
import habit.color.R
import java.util.Locale

/**
 * Shared utilities for rendering bitmaps used by the widgets.
 */
object WidgetBitmapUtils {

/**
 * Creates a filled rounded-rectangle [Bitmap] whose size and corner radius
 * are given in dp.
 */
fun createRoundRectBitmapDp(
    context: Context,
    widthDp: Int,
    heightDp: Int,
    @ColorInt color: Int,
    cornerRadiusDp: Float
): Bitmap {
    // For example, 48dp at density 2.625 gives 126.0, which becomes 126px; toInt() truncates
    // fractions.
    val displayMetrics = context.resources.displayMetrics
    val widthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDp.toFloat(), displayMetrics).toInt()
    val heightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp.toFloat(), displayMetrics).toInt()
    val radiusPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cornerRadiusDp, displayMetrics)

    // createBitmap throws if either side is 0 or less, so widthDp and heightDp must convert to at
    // least 1px. ARGB_8888 leaves the corners outside the rounded rect transparent.
    val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.FILL
    }
    canvas.drawRoundRect(RectF(0f, 0f, widthPx.toFloat(), heightPx.toFloat()), radiusPx, radiusPx, paint)
    return bitmap
}

/**
 * Creates a filled rounded-rectangle [Bitmap] whose size and corner radius
 * are given in pixels.
 *
 * @param widthPx  Output bitmap width in pixels.
 * @param heightPx Output bitmap height in pixels.
 * @param color    Fill colour of the rectangle.
 * @param radiusPx Corner radius in pixels.
 */
fun createRoundRectBitmap(widthPx: Int, heightPx: Int, @ColorInt color: Int, radiusPx: Float): Bitmap {
    // Same drawing as the dp variant, without conversion. widthPx and heightPx must be positive or
    // createBitmap throws.
    val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.FILL
    }
    canvas.drawRoundRect(RectF(0f, 0f, widthPx.toFloat(), heightPx.toFloat()), radiusPx, radiusPx, paint)
    return bitmap
}

/**
 * Renders a short piece of text into a [Bitmap] so it can be displayed inside
 * a [android.widget.RemoteViews] image slot.
 *
 * The text is centred horizontally. The bitmap width is the measured text width
 * (clamped to [maxWidth]), and the height fits just the text content.
 *
 * Font size is automatically reduced (in 0.5sp steps) until the text fits
 * within [maxWidth], down to a minimum of [minTextSizeSp].
 *
 * @param context     Used to resolve the font typeface.
 * @param text        The string to render.
 * @param textSizeSp  Preferred text size in scaled pixels (sp).
 * @param color       Text colour.
 * @param maxWidth    Maximum bitmap width in pixels. The text is scaled down
 *                    to fit within this width.
 * @param minTextSizeSp Minimum text size in sp.
 * @return A tightly-sized [Bitmap] with the text drawn on a transparent background,
 *         ready to be set via [android.widget.RemoteViews.setImageViewBitmap].
 */
fun createTextBitmap(
    context: android.content.Context,
    text: String,
    textSizeSp: Float,
    @ColorInt color: Int,
    maxWidth: Int,
    minTextSizeSp: Float = 9f
): Bitmap {
    val displayMetrics = context.resources.displayMetrics

    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        this.textAlign = Paint.Align.CENTER
    }
    // If getFont throws, the paint keeps its default typeface and rendering continues.
    try {
        val font = if (usesPixelFont(context)) R.font.pixel_font else R.font.regular_font
        paint.typeface = ResourcesCompat.getFont(context, font)
    } catch (e: Exception) {
        Log.w("WidgetBitmapUtils", "Preferred font not found for button text, using default.", e)
    }

    // Step 1: Try the preferred text size, scaling down in 0.5sp steps
    // until the text fits within maxWidth or we hit the floor.
    val stepSp = 0.5f
    // Starting at 14sp with the 9sp floor, the loop measures at most 11 sizes (14, 13.5 … 9). A
    // start off the 0.5 grid relative to the floor, such as 9.3, can step to 8.8 before the loop
    // stops, and step 2 corrects that. A start already below the floor exits on the first pass.
    var currentSp = textSizeSp
    var measuredWidth: Float

    while (true) {
        paint.textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, currentSp, displayMetrics
        )
        measuredWidth = paint.measureText(text)
        // The floor check ends the loop even when the text never fits, for example when maxWidth
        // is 0 or negative.
        if (measuredWidth <= maxWidth || currentSp <= minTextSizeSp) {
            break
        }
        currentSp -= stepSp
    }

    // Step 2: If the size ended up below the floor, render at the floor size.
    if (currentSp < minTextSizeSp) {
        paint.textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, minTextSizeSp, displayMetrics
        )
        measuredWidth = paint.measureText(text)
        // measuredWidth may now exceed maxWidth; the bitmap width is clamped below.
    }

    val fm = paint.fontMetrics
    // At the floor, text wider than maxWidth is clipped. Because it is centred, both ends lose the
    // same amount.
    val width = measuredWidth.coerceAtMost(maxWidth.toFloat())
    val height = fm.descent - fm.ascent  // positive value giving text height

    // Both sides are at least 1px, so empty text or a maxWidth of 0 still yields a 1x1 bitmap
    // instead of createBitmap throwing.
    val bitmap = Bitmap.createBitmap(width.toInt().coerceAtLeast(1), height.toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)

    // Draw baseline centred vertically.
    // The bitmap is sized to the actual text width (clamped to maxWidth),
    // so the text is centred horizontally at the bitmap's midpoint.
    val x = bitmap.width / 2f
    // ascent is negative, so this puts the glyph box flush with the bitmap. With ascent −20 and
    // descent 5, the height is 25 and the baseline is y = (25 + 20 − 5) / 2 = 20.
    val y = (bitmap.height - fm.ascent - fm.descent) / 2
    canvas.drawText(text, x, y, paint)

    return bitmap
}

/**
 * Renders a short piece of text into a [Bitmap] with the specified font.
 * 
 * Unlike [createTextBitmap], this function accepts an explicit font resource
 * and renders the text in uppercase.
 * 
 * @param context     Used to resolve the font typeface.
 * @param text        The string to render (will be converted to uppercase).
 * @param textSizeSp  Preferred text size in scaled pixels (sp).
 * @param color       Text colour.
 * @param maxWidth    Maximum bitmap width in pixels. The text is scaled down
 *                    to fit within this width.
 * @param fontResId   Font resource ID to use. If null, the font is chosen from
 *                    the stored pixel-font preference.
 * @param minTextSizeSp Minimum text size in sp.
 * @return A tightly-sized [Bitmap] with the text drawn on a transparent background,
 *         ready to be set via [android.widget.RemoteViews.setImageViewBitmap].
 */
fun createFontTextBitmap(
    context: android.content.Context,
    text: String,
    textSizeSp: Float,
    @ColorInt color: Int,
    maxWidth: Int,
    fontResId: Int? = null,
    minTextSizeSp: Float = 9f
): Bitmap {
    val displayMetrics = context.resources.displayMetrics
    
    // Always render in uppercase
    val displayText = text.uppercase(Locale.getDefault())

    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        this.textAlign = Paint.Align.CENTER
    }
    
    // Load font (use provided fontResId or default)
    if (fontResId != null) {
        try {
            paint.typeface = ResourcesCompat.getFont(context, fontResId)
        } catch (e: Exception) {
            Log.w("WidgetBitmapUtils", "Failed to load custom font, using default.", e)
        }
    } else {
        val font = if (usesPixelFont(context)) R.font.pixel_font else R.font.regular_font
        try {
            paint.typeface = ResourcesCompat.getFont(context, font)
        } catch (e: Exception) {
            Log.w("WidgetBitmapUtils", "Preferred font not found, using default.", e)
        }
    }

    // Step 1: Try the preferred text size, scaling down in 0.5sp steps
    // until the text fits within maxWidth or we hit the floor.
    val stepSp = 0.5f
    var currentSp = textSizeSp
    var measuredWidth: Float

    while (true) {
        paint.textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, currentSp, displayMetrics
        )
        measuredWidth = paint.measureText(displayText)
        if (measuredWidth <= maxWidth || currentSp <= minTextSizeSp) {
            break
        }
        currentSp -= stepSp
    }

    // Step 2: If the size ended up below the floor, render at the floor size.
    if (currentSp < minTextSizeSp) {
        paint.textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, minTextSizeSp, displayMetrics
        )
        measuredWidth = paint.measureText(displayText)
    }

    val fm = paint.fontMetrics
    val width = measuredWidth.coerceAtMost(maxWidth.toFloat())
    val height = fm.descent - fm.ascent  // positive value giving text height

    val bitmap = Bitmap.createBitmap(width.toInt().coerceAtLeast(1), height.toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)

    // Draw baseline centered vertically
    val x = bitmap.width / 2f
    val y = (bitmap.height - fm.ascent - fm.descent) / 2
    canvas.drawText(displayText, x, y, paint)

    return bitmap
}

/**
 * Maps a habit value and resolved colors to a color from the gradient.
 *
 * @param value The habit value
 * @param resolved The resolved color settings containing bounds
 * @param gradient The ColorGradient instance to use
 * @param fallbackMax The color to return if resolved is null
 * @param fallbackColor The color to use if no gradient color could be computed
 * @return The interpolated color for the value
 */
fun resolveHabitColor(
    value: Int,
    resolved: HabitColorSettings.ResolvedColors?,
    gradient: ColorGradient?,
    fallbackMax: Int,
    fallbackColor: Int
): Int {
    // A null resolved returns fallbackMax for every value, including zero and negatives.
    if (resolved == null) {
        return fallbackMax
    }

    // Zero and negative values both count as empty.
    if (value <= 0) {
        return resolved.emptyDotColor    // Use grid color for empty cells
    } else if (gradient != null) {
        // The raw value is passed unscaled, so value 3 becomes colorAt(3.0).
        // A throwing colorAt ends in fallbackColor, the same as a null gradient.
        try {
            return gradient.colorAt(value.toDouble())
        } catch (e: Exception) {
            // Keep the fallback color on failure
        }
    }

    // Fall back to the given color if no gradient color is available
    return fallbackColor
}

/**
 * Reads the pixelFont flag from the stored profile in MMKV.
 * Returns true if the flag is unset or MMKV is unavailable.
 */
private fun usesPixelFont(context: android.content.Context): Boolean {
    // Every failure path returns true: no store, no "profile" key, JSON that does not parse, or a
    // missing pixelFont flag.
    return try {
        com.tencent.mmkv.MMKV.initialize(context.applicationContext)
        // The store ID and the "profile" key must match the ones the profile is written under.
        // Multi-process mode lets this read see values written by another process.
        val mmkv = com.tencent.mmkv.MMKV.mmkvWithID(
            "obsPersist",
            com.tencent.mmkv.MMKV.MULTI_PROCESS_MODE
        )
        val profileJson = mmkv?.decodeString("profile", null)
        if (profileJson != null) {
            org.json.JSONObject(profileJson).optBoolean("pixelFont", true)
        } else {
            true
        }
    } catch (e: Exception) {
        Log.w("WidgetBitmapUtils", "usesPixelFont: fallback to true due to error: ${e.message}")
        true
    }
}
}
