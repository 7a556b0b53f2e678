/*
 * Renders a habit-tracking home-screen widget from JSON that the app keeps in the multi-process
 * MMKV store "obsPersist", under the keys "profile", "habits", "checkIns" and "categories".
 * onUpdate and onAppWidgetOptionsChanged both go through performUpdate. For each widget it draws
 * one of three layouts: an upgrade prompt when the profile lacks an active "Pro" entitlement, a
 * needs-configuration prompt when no usable habit is selected, or the full layout. The full layout
 * has a title, a check-in button, a metabar (streak, goal label, reminders, category icons) and a
 * GridView filled by WidgetGridService. Tapping the check-in button broadcasts a custom action
 * back to onReceive, which calls handleCheckInToggle. That method adds a check-in or soft-deletes
 * today's check-ins, writes the check-ins back, may vibrate, and patches the same views with a
 * partial update. onEnabled and onDisabled start and cancel a periodic WorkManager job under one
 * shared unique name.
 */
package com.obvetia.app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Layout.Alignment
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.GridView
import android.widget.RemoteViews
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.createBitmap
import androidx.core.net.toUri
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.tencent.mmkv.MMKV
import habit.color.ColorGradient
import habit.color.R
import habit.color.TextEllipsizer
import habits.streak.StreakCalculator
import org.json.JSONException
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

/**
 * As an AppWidgetProvider this is a BroadcastReceiver, so every callback below, including the
 * check-in toggle, runs on the main thread inside onReceive. The mmkv field belongs to one
 * receiver instance and only records whether MMKV.initialize has run through that instance.
 */
class WidgetProvider : AppWidgetProvider() {
    // Root directory returned by MMKV initialization; null until MMKV has been initialized here.
    private var mmkv: String? = null

    /**
     * Creates a Bitmap containing multi-line text, with configurable alignment, wrapping based on a target width.
     * Uses StaticLayout for line breaking and drawing.
     *
     * @param context Context
     * @param text The text to render (will be uppercased). Newline characters (\n) will be preserved.
     * @param textSizeSp Base text size in SP.
     * @param textColor Text color.
     * @param targetWidthPx The maximum width in pixels the bitmap should aim for. The actual bitmap width
     * will be this value, and the height will be calculated by StaticLayout.
     * @param textAlign The alignment for each line of text within the bitmap (e.g., Alignment.ALIGN_CENTER).
     * @return Bitmap with the rendered multi-line text.
     */
    private fun createMultiLineBitmap(
        context: Context,
        text: String,
        textSizeSp: Float,
        textColor: Int,
        targetWidthPx: Int, // Max width for the text to wrap within, and the final bitmap width
        textAlign: Alignment // Use android.text.Layout.Alignment
    ): Bitmap {
        // Display metrics drive the sp-to-px conversion, so the rendered text follows both screen
        // density and the user's font scale setting.
        val metrics = context.resources.displayMetrics
        // The text is uppercased before it is measured, so line breaks are computed on the
        // uppercase glyphs actually drawn. The default locale matters here, because some locales
        // map letters differently when uppercasing.
        val upperText = text.uppercase(Locale.getDefault())
        // Converts sp to px including the font scale; for example, 16sp on a density-3 screen at
        // scale 1.0 becomes 48px.
        val textSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp, metrics)

        // Logs the uppercased text and the final pixel size, which helps when a bitmap comes out
        // clipped or oversized.
        Log.d("WidgetProvider", "createMultiLine: text='$upperText', textSizePx=$textSizePx, targetWidthPx=$targetWidthPx, textAlign=$textAlign")

        // StaticLayout needs a TextPaint rather than a plain Paint. Anti-aliasing keeps the glyph
        // edges smooth once the bitmap is scaled into an ImageView.
        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = textSizePx
            color = textColor
            // getFontResId reads the profile from MMKV on every call, so a change to the
            // pixel-font setting shows up on the next render without any caching.
            try {
                // ResourcesCompat.getFont can throw when the font resource cannot be loaded. The
                // catch below keeps the paint's default typeface in that case, so rendering still
                // completes.
                typeface = ResourcesCompat.getFont(context, getFontResId(context))
            } catch (e: Exception) {
                // Only logs the problem; the bitmap is still drawn with the fallback typeface.
                Log.w("WidgetProvider", "Preferred font not found for multi-line '$text', using default.")
            }
        }

        // Width for StaticLayout is the target width
        val layoutWidth = max(1, targetWidthPx)

        // Use StaticLayout.Builder for line wrapping and alignment
        val layout = StaticLayout.Builder.obtain(upperText, 0, upperText.length, textPaint, layoutWidth)
            .setAlignment(textAlign)
            .setLineSpacing(0f, 1f) // No extra space between lines (multiplier=1, extra=0)
            .setIncludePad(false) // Don't include font padding for more compact height
            .build()

        // Bitmap dimensions: width is the layoutWidth, height is from StaticLayout
        val bitmapWidth = layoutWidth
        // StaticLayout reports the total height of all wrapped lines, without font padding because
        // setIncludePad is false. The max guard keeps the height at least 1px, because a zero
        // dimension would make bitmap creation throw.
        val bitmapHeight = max(1, layout.height)

        // The logged width always equals the clamped target width; only the height depends on how
        // many lines the text wrapped into.
        Log.d("WidgetProvider", "createMultiLine: final bitmapW=$bitmapWidth, bitmapH=$bitmapHeight")

        // Uses the androidx createBitmap helper with its default ARGB_8888 config, so pixels
        // outside the glyphs stay transparent and the widget background shows through.
        val bitmap = createBitmap(bitmapWidth, bitmapHeight)
        // The canvas draws straight into the new bitmap; nothing else holds a reference to it.
        val canvas = Canvas(bitmap)

        // Draw the text. StaticLayout handles alignment, so x=0 is fine.
        layout.draw(canvas)

        // The caller hands this bitmap to a RemoteViews ImageView, which sends it across
        // processes. Its size therefore grows with the target width and the number of lines.
        return bitmap
    }

    /**
     * Creates a Bitmap of a specified width and height (in DP) with a filled,
     * rounded rectangle drawn as a background.
     * This is used to programmatically create the background for the metabar,
     * adapting its appearance to the selected grid color.
     *
     * @param context The Context.
     * @param widthDp The desired width of the bitmap in density-independent pixels (dp).
     * @param heightDp The desired height of the bitmap in density-independent pixels (dp).
     * @param backgroundColor The color (e.g., Color.parseColor("#FF0000")) to fill the rectangle.
     * @param cornerRadiusDp The corner radius in density-independent pixels (dp).
     * @return A Bitmap with the generated rounded rectangle; each side is at least 1px.
     */
    private fun createRoundedRectBitmap(
        context: Context,
        widthDp: Float,
        heightDp: Float,
        @ColorInt backgroundColor: Int,
        cornerRadiusDp: Float
    ): Bitmap {
        // Density converts dp to px. For example, a 300dp width at density 2.5 becomes 750px.
        val density: Float = context.resources.displayMetrics.density
        // toInt truncates toward zero, so 0.3dp at density 2 gives 0.6 and then 0; the max raises
        // that to 1px so createBitmap does not throw.
        val widthPx: Int = max((widthDp * density).toInt(), 1) // Ensure min 1px
        val heightPx: Int = max((heightDp * density).toInt(), 1) // Ensure min 1px
        // The radius is scaled but not clamped; it is passed as is for both the x and y radii.
        val cornerRadiusPx: Float = cornerRadiusDp * density

        // The bitmap starts fully transparent, so only the rounded rectangle drawn below becomes
        // visible.
        val bitmap: Bitmap = createBitmap(widthPx, heightPx)
        val canvas = Canvas(bitmap)
        // FILL style paints the whole interior; no stroke outline is drawn.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = backgroundColor
            style = Paint.Style.FILL // Fill the background
        }

        // The rectangle spans the entire bitmap, so only the rounded corners remain transparent.
        val rect = RectF(0f, 0f, widthPx.toFloat(), heightPx.toFloat())
        // Draws the single filled shape; this is the only drawing step, so the bitmap is a solid
        // color block with rounded corners.
        canvas.drawRoundRect(rect, cornerRadiusPx, cornerRadiusPx, paint)

        // Used by setMetabarBackground as the metabar's background image.
        return bitmap
    }

    /**
     * Draws one line of uppercased text into a bitmap exactly targetWidthPx wide. Text too wide
     * for that width minus padding is first passed through TextEllipsizer. The height comes from
     * the measured glyph bounds plus 2dp of padding above and below, so the bitmap is only as tall
     * as the text actually drawn. targetWidthPx must be positive, because it becomes the bitmap
     * width unchanged.
     */
    private fun createSingleLineBitmap(
        context: Context,
        text: String,
        textSizeSp: Float,
        textColor: Int,
        targetWidthPx: Int,
        textAlign: Paint.Align = Paint.Align.LEFT
    ): Bitmap {
        // The same display metrics supply both the dp-based padding and the sp-based text size.
        val metrics = context.resources.displayMetrics
        val density = metrics.density
        // Uppercasing happens before measuring and ellipsizing, so the fit is judged on the text
        // that is actually drawn.
        val upperText = text.uppercase(Locale.getDefault())
        // Padding is 2dp per side, truncated to whole pixels; at density 3 that is 6px, and at
        // density 1.5 it is 3px.
        val paddingPx = (2 * density).toInt() // Padding around the text on each side

        // Same sp conversion as in the multi-line renderer: 14sp at density 3 and scale 1.0
        // becomes 42px.
        val textSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp, context.resources.displayMetrics)
        // Logs the inputs before any truncation, for comparison with the log line after
        // ellipsizing.
        Log.d("WidgetProvider", "createSingleLine: text='$upperText', textSizePx=$textSizePx, targetWidthPx=$targetWidthPx, textAlign=$textAlign")

        // Setting textAlign here changes what the x passed to drawText means: the left edge, the
        // center, or the right edge of the text.
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.textSize = textSizePx
            color = textColor
            // The parameter has the same name as the paint property, so this.textAlign is needed
            // to assign the property rather than the parameter.
            this.textAlign = textAlign
            try {
                // A missing font falls back to the default typeface; see the catch below.
                typeface = ResourcesCompat.getFont(context, getFontResId(context))
            } catch (_: Exception) {
                // The warning logs the original, not the uppercased, text.
                Log.w("WidgetProvider", "Preferred font not found for '$text', using default.")
            }
        }

        // getTextBounds fills this rect relative to the baseline, so top is negative for glyphs
        // that rise above it.
        val bounds = Rect()
        // This first measurement of the untruncated text is overwritten by the measurement after
        // ellipsizing.
        textPaint.getTextBounds(upperText, 0, upperText.length, bounds)

        // Determine the maximum text width available for drawing (paddedTargetWidthPx)
        val paddedTargetWidthPx = max(targetWidthPx - (2 * paddingPx), (10 * density).toInt()) // Ensure a min text area of 10dp
        // The string returned here, not upperText, is what gets re-measured and drawn below.
        val truncatedText = TextEllipsizer.ellipsize(upperText, textPaint, paddedTargetWidthPx)

        // Re-measure text bounds if truncated
        textPaint.getTextBounds(truncatedText, 0, truncatedText.length, bounds)

        // The bitmap keeps the full target width even when the text is short, so ImageViews that
        // receive these bitmaps get a consistent width.
        val bitmapWidth: Int = targetWidthPx // Use the original targetWidthPx for consistent layout
        // The height follows the actual ink bounds. For example, bounds from −30 to 0 with 6px
        // padding give 30 + 12 = 42px. Digits without descenders therefore give shorter bitmaps
        // than text containing "g" or "y".
        val bitmapHeight = max(bounds.height() + (2 * paddingPx), 1)

        Log.d("WidgetProvider", "createSingleLine: truncatedText='$truncatedText', final bitmapW=$bitmapWidth, bitmapH=$bitmapHeight")

        // Creates a transparent ARGB_8888 bitmap of the computed size.
        val bitmap = createBitmap(bitmapWidth, bitmapHeight)
        // Below, the baseline is placed at paddingPx − bounds.top, which puts the top of the
        // tallest glyph exactly paddingPx below the bitmap's top edge. For example, padding 6 and
        // top −30 put the baseline at y = 36.
        val canvas = Canvas(bitmap)

        // Text baseline is calculated from the top of the bitmap (positive Y is down).
        val yPos = paddingPx - bounds.top

        // Calculate X position based on alignment
        val xPos = when (textAlign) {
            // With CENTER alignment drawText centers the text on x, so half the bitmap width
            // centers it. LEFT starts it after the padding, and RIGHT ends it one padding width
            // before the right edge.
            Paint.Align.CENTER -> bitmapWidth / 2f
            Paint.Align.LEFT -> paddingPx.toFloat()
            Paint.Align.RIGHT -> bitmapWidth.toFloat() - paddingPx
        }

        // Draws the possibly ellipsized text at the computed baseline and alignment point.
        canvas.drawText(truncatedText, xPos, yPos.toFloat(), textPaint)
        // The bitmap is returned for use in an ImageView of a RemoteViews.
        return bitmap
    }

    /**
     * Chooses between the two bundled font resources using the profile's "pixelFont" flag. Because
     * usesPixelFont falls back to true, the pixel font is used whenever the profile is missing or
     * unreadable.
     */
    private fun getFontResId(context: Context): Int {
        // Both resources must exist in the app; a failed load is handled by each caller's
        // try/catch around getFont.
        return if (usesPixelFont(context)) R.font.pixel_font else R.font.regular_font
    }

    /**
     * Parses the 'settingsHistory' array from habit data into a list of SettingsHistoryEntry objects.
     */
    private fun parseSettingsHistory(habitData: JSONObject): List<StreakCalculator.SettingsHistoryEntry> {
        // Entries are collected in the array's own order; nothing here sorts them by
        // effectiveFrom.
        val history = mutableListOf<StreakCalculator.SettingsHistoryEntry>()
        // A habit without a "settingsHistory" array yields an empty list, not null.
        val historyArray = habitData.optJSONArray("settingsHistory") ?: return emptyList()
        // Each index is read with opt methods, so a non-object element yields null and is skipped
        // rather than throwing.
        for (i in 0 until historyArray.length()) {
            val entry = historyArray.optJSONObject(i)
            if (entry != null) {
                // A missing effectiveFrom defaults to −1, so entries without it, or with a
                // negative value, are dropped by the check below.
                val effectiveFrom = entry.optLong("effectiveFrom", -1L)
                if (effectiveFrom >= 0) {
                    // Each optional field becomes null when its key is absent, not 0, so
                    // StreakCalculator can tell "not set" apart from an explicit value. optString
                    // with a null fallback returns null for a missing streakGoal.
                    history.add(
                        StreakCalculator.SettingsHistoryEntry(
                            effectiveFrom = effectiveFrom,
                            completionsPerDay = if (entry.has("completionsPerDay")) entry.optInt("completionsPerDay") else null,
                            streakGoal = entry.optString("streakGoal", null),
                            weeklyCompletionPerInterval = if (entry.has("weeklyCompletionPerInterval")) entry.optInt("weeklyCompletionPerInterval") else null,
                            monthlyCompletionPerInterval = if (entry.has("monthlyCompletionPerInterval")) entry.optInt("monthlyCompletionPerInterval") else null
                        )
                    )
                }
            }
        }
        // May be empty. It is passed as settingsHistory into StreakCalculator.HabitDataForStreak
        // by both the full and the partial update.
        return history
    }

    /**
     * Looks up the habit's "color" string and resolves it through
     * HabitColorSettings.resolveColors, passing the app's default lower gradient color and default
     * empty-dot color. Returns null when the habits JSON is empty, the habit is absent or the JSON
     * cannot be parsed; callers then fall back to default resources.
     */
    private fun resolveHabitColorsForPartialUpdate(
        context: Context,
        mmkv: MMKV,
        habitId: String
    ): HabitColorSettings.ResolvedColors? {
        // The habits JSON is read again from the store here, rather than reusing the string the
        // caller already parsed.
        val habitsJsonString = mmkv.decodeString("habits", null)
        // An absent or empty "habits" value means there is nothing to resolve, so the method
        // returns null.
        if (habitsJsonString.isNullOrEmpty()) return null
        return try {
            val habitsObject = JSONObject(habitsJsonString)
            // A return inside the try block exits the whole method with null.
            if (!habitsObject.has(habitId)) return null
            val habit = habitsObject.getJSONObject(habitId)
            // Returns whatever resolveColors produces for the stored color name, with the two
            // resource colors as fallback inputs.
            HabitColorSettings.resolveColors(
                habit.optString("color"),
                ContextCompat.getColor(context, R.color.default_gradient_lower),
                ContextCompat.getColor(context, R.color.default_empty_dot)
            )
        } catch (e: JSONException) {
            // Parse failures are logged and turned into null, so the partial update still runs
            // with default colors.
            Log.e("WidgetProvider", "resolveHabitColorsForPartialUpdate: Failed parse", e)
            null
        }
    }

    /**
     * Runs when the check-in button is tapped. It reads the habit's effective completions per day
     * and counts today's active check-ins. It then adds one check-in, or soft-deletes all of
     * today's check-ins when the target is already met and over-completions are off, and writes
     * the whole "checkIns" object back. Afterwards it vibrates if the profile enables that, and
     * sends a partial RemoteViews update for the button and metabar. Finally it tells the grid
     * adapter its data changed. Any early return happens before the store is written.
     */
    private fun handleCheckInToggle(context: Context, appWidgetId: Int, habitId: String) {
        // MMKV must be initialized before mmkvWithID is used. The field is set only on this
        // instance, so each new receiver instance initializes again.
        if (mmkv == null) mmkv = MMKV.initialize(context.applicationContext)
        // This local shadows the field. MULTI_PROCESS_MODE opens the same "obsPersist" store in
        // multi-process mode, so data written by other processes of the app is visible here.
        val mmkv = MMKV.mmkvWithID("obsPersist", MMKV.MULTI_PROCESS_MODE)

        // Read the haptic setting from the profile
        var enableHapticsOnCheckInSetting = false
        // A malformed profile only disables haptics; the check-in itself still proceeds.
        try {
            val profileJsonString = mmkv.decodeString("profile", null)
            if (!profileJsonString.isNullOrEmpty()) {
                val profileObject = JSONObject(profileJsonString)
                // Haptics stay off unless the profile explicitly sets "enableHapticsOnCheckIn" to
                // true.
                enableHapticsOnCheckInSetting = profileObject.optBoolean("enableHapticsOnCheckIn", false)
            }
        } catch (e: JSONException) {
            Log.e("WidgetProvider", "handleCheckInToggle: Failed to parse profile JSON for haptics", e)
        }
        Log.d("WidgetProvider", "handleCheckInToggle: enableHapticsOnCheckIn = $enableHapticsOnCheckInSetting")

        // The raw habits string is kept; the metabar section below parses it again.
        val habitsJsonString = mmkv.decodeString("habits", null)
        // Without habit data there is nothing to toggle, so the method returns without writing
        // anything or updating the widget.
        if (habitsJsonString.isNullOrEmpty()) { Log.w("WidgetProvider", "handleCheckInToggle: Habits JSON string is null or empty."); return }

        val currentHabitObject: JSONObject
        try {
            val habitsObject = JSONObject(habitsJsonString)
            // A habit ID that is no longer in the data ends the toggle silently; the next full
            // update shows the configuration prompt.
            if (!habitsObject.has(habitId)) { Log.w("WidgetProvider", "handleCheckInToggle: HabitID $habitId not found in habits data."); return }
            currentHabitObject = habitsObject.getJSONObject(habitId)
        } catch (e: JSONException) { Log.e("WidgetProvider", "handleCheckInToggle: Failed to parse habits JSON", e); return }

        // The habit's own completionsPerDay is the starting value, defaulting to 1, before
        // settings history can override it.
        var completionsPerDay = currentHabitObject.optInt("completionsPerDay", 1)
        // Use the most recent settingsHistory entry whose effectiveFrom is not in the future
        val settingsHistory = currentHabitObject.optJSONArray("settingsHistory")
        // Picks the entry with the largest effectiveFrom that is not in the future. For example,
        // entries {100, cpd 2} and {300, cpd 3} plus one dated tomorrow give 3 when now is 500. An
        // entry without completionsPerDay still advances latest but keeps the previous value. An
        // older entry listed after a newer one is ignored because its effectiveFrom is not greater
        // than latest. The full update repeats this same selection.
        if (settingsHistory != null && settingsHistory.length() > 0) {
            // Doubles are compared here because effectiveFrom is read with optDouble, which covers
            // values stored as either integers or decimals.
            val now = System.currentTimeMillis().toDouble()
            var latest = -1.0
            for (i in 0 until settingsHistory.length()) {
                val entry = settingsHistory.optJSONObject(i) ?: continue
                val from = entry.optDouble("effectiveFrom", -1.0)
                if (from >= 0 && now >= from && from > latest) {
                    if (entry.has("completionsPerDay")) {
                        // The current value is the fallback, so an unparseable completionsPerDay
                        // leaves the count unchanged.
                        completionsPerDay = entry.optInt("completionsPerDay", completionsPerDay)
                    }
                    latest = from
                }
            }
        }
        // When true, check-ins beyond the daily target are added instead of the button turning
        // into an undo.
        val allowOverCompletions = currentHabitObject.optBoolean("allowOverCompletions", false)
        // Zero or negative targets are raised to 1, so the completion comparisons below always
        // have a positive divisor-like target.
        if (completionsPerDay <= 0) completionsPerDay = 1
        Log.d("WidgetProvider", "handleCheckInToggle: completionsPerDay for $habitId is $completionsPerDay")

        // Missing check-ins default to an empty JSON object string.
        val checkInsJsonString = mmkv.decodeString("checkIns", "{}")
        // An unparseable check-ins string is treated as an empty object.
        val checkIns = try { JSONObject(checkInsJsonString) } catch (e: JSONException) { JSONObject() }
        // "Today" is the device's local date, and each createdAt is converted with the same system
        // zone, so the day boundary follows the current time zone.
        val today = LocalDate.now()

        // Count non-deleted check-ins of this habit that fall on today's local date
        var todaysCheckInCount = 0
        // Check-ins are keyed by uid, so the scan visits every entry regardless of habit and
        // filters by habitId.
        val countIterator = checkIns.keys()
        while (countIterator.hasNext()) {
            val checkIn = checkIns.optJSONObject(countIterator.next()) ?: continue
            // Soft-deleted check-ins (deleted = true) are excluded from the count.
            if (checkIn.optString("habitId") == habitId && !checkIn.optBoolean("deleted", false)) {
                val createdAt = checkIn.optLong("createdAt")
                // A missing createdAt reads as 0 and is skipped, as is any non-positive timestamp.
                if (createdAt > 0) {
                    try {
                        if (LocalDateTime.ofInstant(Instant.ofEpochMilli(createdAt), ZoneId.systemDefault())
                                .toLocalDate().isEqual(today)
                        ) {
                            // Only check-ins created on today's local date count toward today's
                            // progress.
                            todaysCheckInCount++
                        }
                    } catch (_: Exception) {
                    }
                }
            }
        }

        Log.d("WidgetProvider", "handleCheckInToggle: todaysCheckInCount for $habitId is $todaysCheckInCount")

        Log.d("WidgetProvider", "handleCheckInToggle: Before toggle - todaysCheckInCount: $todaysCheckInCount, completionsPerDay: $completionsPerDay")

        // The toggle adds a check-in unless over-completions are off and today's count already
        // meets the target. For example, with a target of 2 and 2 check-ins today, it undoes when
        // allowOverCompletions is false and adds a third when it is true.
        val isCheckingIn = !(!allowOverCompletions && todaysCheckInCount >= completionsPerDay)
        if (isCheckingIn) {
            // A random UUID serves both as the map key and as the stored uid, which keeps the two
            // identical.
            val newUid = UUID.randomUUID().toString()
            val now = System.currentTimeMillis() // Used for createdAt/updatedAt
            val newCheckInObject = JSONObject()
            newCheckInObject.put("uid", newUid)
            newCheckInObject.put("habitId", habitId)
            // createdAt and updatedAt share one timestamp. createdAt is what the counting and the
            // streak read.
            newCheckInObject.put("createdAt", now)
            newCheckInObject.put("updatedAt", now)
            newCheckInObject.put("deleted", false)
            // Adding the entry under its uid key changes only the in-memory object; it is
            // persisted below together with all other check-ins.
            checkIns.put(newUid, newCheckInObject)
            Log.i("WidgetProvider", "handleCheckInToggle: Added new check-in for $habitId. UID: $newUid")
        } else {
            // Undo soft-deletes every active check-in of this habit from today, not just the last
            // one, so the count returns to 0.
            val keysIterator = checkIns.keys()
            val now = System.currentTimeMillis() // Used for updatedAt
            var softDeletedCount = 0
            while (keysIterator.hasNext()) {
                val currentCheckInKey = keysIterator.next()
                val checkIn = checkIns.optJSONObject(currentCheckInKey) ?: continue
                if (checkIn.optString("habitId") == habitId && !checkIn.optBoolean("deleted", false)) {
                    val createdAt = checkIn.optLong("createdAt")
                    // Unlike the counting loop above, this date conversion has no try/catch around
                    // it.
                    if (createdAt > 0 && LocalDateTime.ofInstant(Instant.ofEpochMilli(createdAt), ZoneId.systemDefault())
                            .toLocalDate().isEqual(today)
                    ) {
                        // Entries are marked deleted and stamped with updatedAt instead of being
                        // removed, so the records stay in the store.
                        checkIn.put("deleted", true)
                        checkIn.put("updatedAt", now)
                        softDeletedCount++
                    }
                }
            }
            Log.i("WidgetProvider", "handleCheckInToggle: Reset (marked as deleted) $softDeletedCount today's check-ins for $habitId")
        }
        // The entire check-ins object is serialized and written back in one encode call.
        val encodeSuccess = mmkv.encode("checkIns", checkIns.toString())
        Log.d("WidgetProvider", "handleCheckInToggle: MMKV encode success: $encodeSuccess")

        // When the write fails, the method returns before haptics and before any widget update, so
        // the widget keeps showing the old state.
        if (!encodeSuccess) { Log.e("WidgetProvider", "Failed to save updated checkIns to MMKV!"); return }

        // Haptic feedback
        if (enableHapticsOnCheckInSetting) {
            // The system service is cast to Vibrator directly.
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (vibrator.hasVibrator()) {
                // Calculate the new completion state based on the action
                val newCompletionsCount = if (isCheckingIn) todaysCheckInCount + 1 else 0
                // A stronger effect marks the tap that reaches or exceeds the target; otherwise a
                // lighter tick plays.
                val isNowComplete = newCompletionsCount >= completionsPerDay && completionsPerDay > 0

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(
                        // Create a success vibration
                        if (isNowComplete) {
                            // EFFECT_HEAVY_CLICK is used from Android Q on; between O and Q a 75ms
                            // one-shot at the default amplitude plays instead.
                            if (SDK_INT >= Build.VERSION_CODES.Q) {
                                VibrationEffect.createPredefined(VibrationEffect.EFFECT_HEAVY_CLICK)
                            } else {
                                VibrationEffect.createOneShot(75, VibrationEffect.DEFAULT_AMPLITUDE)
                            }
                        }
                        // Create a lighter single tick vibration if not yet complete
                        else {
                            VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK)
                        }
                    )
                    Log.d("WidgetProvider", "handleCheckInToggle: Triggered haptic feedback (New API). isNowComplete: $isNowComplete")
                } else {
                    // Fallback for older APIs (uses milliseconds for duration)
                    if (isNowComplete) {
                        // Before O, the deprecated duration-based vibrate is used: 75ms on
                        // completion, 30ms otherwise.
                        vibrator.vibrate(75L) // Slightly longer for success
                    } else {
                        vibrator.vibrate(30L) // Shorter tick for non-complete
                    }
                    Log.d("WidgetProvider", "handleCheckInToggle: Triggered haptic feedback (Old API). isNowComplete: $isNowComplete")
                }
            } else {
                // Devices without a vibrator only log; the visual update still happens.
                Log.w("WidgetProvider", "handleCheckInToggle: Vibrator service not available or no vibrator present.")
            }
        }

        Log.d("WidgetProvider", "handleCheckInToggle: Preparing partial update.")
        // The manager is obtained for the partial update and the grid data notification below.
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // A fresh RemoteViews of the full layout carries only the setters called below;
        // partiallyUpdateAppWidget applies just those, leaving everything else from the last full
        // update in place.
        val views = RemoteViews(context.packageName, R.layout.widget_layout)

        // Undo results in 0 check-ins for today
        val newTodaysCheckInCount = if (isCheckingIn) {
            // Mirrors the state written above: the previous count plus one new check-in.
            todaysCheckInCount + 1
        } else {
            // Undo soft-deleted all of today's check-ins, so the new count is 0.
            0
        }
        // Logs the post-toggle count that drives the button, count text and icon below.
        Log.d("WidgetProvider", "handleCheckInToggle: After toggle - newTodaysCheckInCount: $newTodaysCheckInCount")

        // Get resolved colors for the current habit
        val habitColors = resolveHabitColorsForPartialUpdate(context, mmkv, habitId)
        // When completed, the button is filled with the habit's empty-dot color; the resource
        // default covers habits whose colors cannot be resolved.
        val dotColorForState = habitColors?.emptyDotColor ?: ContextCompat.getColor(context, R.color.default_empty_dot)
        // The check_in_incomplete color fills the button whenever the target is not yet met.
        val defaultGridColor = ContextCompat.getColor(context, R.color.check_in_incomplete)

        if (habitColors != null) {
            try {
                val gradientForDots = ColorGradient()
                    .setColorGradient(
                        listOf(
                            habitColors.gradientLowerBoundHex,
                            habitColors.gradientUpperBoundHex
                        )
                    )
                    .setMaxValue(if (completionsPerDay > 1.0) completionsPerDay.toDouble() else 1.0)
            } catch (e: Exception) {
                Log.e("WidgetProvider", "handleCheckInToggle - Error configuring dot gradient: ${e.message}", e)
            }
        }

        // Complete means the new count is at least the target. For example, with a target of 3,
        // the count moving from 2 to 3 switches the button from the incomplete color to the habit
        // color.
        val mainButtonBackgroundColor = if (newTodaysCheckInCount >= completionsPerDay && completionsPerDay > 0) dotColorForState else defaultGridColor
        // The display metrics are reused for the dp-to-px conversions of the count text and the
        // streak number.
        val displayMetrics = context.resources.displayMetrics

        // Called with the same size and radius arguments that performUpdate uses for
        // check_in_background, so a partial update looks the same as a full render.
        val checkInToggleIconBitmap = WidgetBitmapUtils.createRoundRectBitmapDp(
            context,
            40, 40,
            mainButtonBackgroundColor,
            8.0f
        )
        // Replaces only the button background bitmap; the click PendingIntent set by the last full
        // update stays attached.
        views.setImageViewBitmap(R.id.check_in_background, checkInToggleIconBitmap)

        // Conditional display logic for count text and icon
        val showCountText = completionsPerDay > 1 || (completionsPerDay == 1 && allowOverCompletions && newTodaysCheckInCount > 1)

        if (showCountText) {
            // Plain "count/target" text, uppercased later by the bitmap helper has no effect on
            // digits and the slash.
            val countText = "$newTodaysCheckInCount/$completionsPerDay"
            // The text width is 40 − 8 = 32dp converted to px, the same value the full update
            // uses.
            val countTextBitmap = WidgetBitmapUtils.createTextBitmap(
                context,
                countText,
                12.0f,
                Color.BLACK,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40 - 8.0f, displayMetrics).toInt()
            )
            // The count bitmap replaces the icon; the two views are shown one at a time.
            views.setImageViewBitmap(R.id.check_in_count, countTextBitmap)
            views.setViewVisibility(R.id.check_in_count, View.VISIBLE)
            // GONE removes the icon from layout, so the count text takes its place.
            views.setViewVisibility(R.id.check_in_icon, View.GONE)
        } else {
            views.setViewVisibility(R.id.check_in_count, View.GONE)
            views.setViewVisibility(R.id.check_in_icon, View.VISIBLE)
            // With no count text shown, the icon shows done or pending using the same completion
            // rule as the background color.
            views.setImageViewResource(R.id.check_in_icon, if (newTodaysCheckInCount >= completionsPerDay && completionsPerDay > 0) R.drawable.check_in_done else R.drawable.check_in_pending)
        }

        // --- Partial Update for Metabar Streak ---
        val iconKeysHabit = ArrayList<String>()
        // These defaults stay if the streak section fails before assigning them, so the metabar
        // hides the goal label and shows reminders off.
        var goalLabel = ""
        var hasReminders = false
        // 0 makes the streak icon inactive while keeping the number visible, because only negative
        // values are hidden.
        var currentStreakValue = 0
        try {
            // Always true at this point, because the method already returned when the habits
            // string was empty; the check mirrors the full update.
            if (!habitsJsonString.isNullOrEmpty()) {
                val habitsObject = JSONObject(habitsJsonString)
                if (habitsObject.has(habitId)) {
                    val habitData = habitsObject.getJSONObject(habitId)
                    // The name is used only for logging; it defaults to the habit ID.
                    val habitName = habitData.optString("name", habitId)
                    // Missing streakGoal is treated as "daily".
                    val goal = habitData.optString("streakGoal", "daily")
                    val weeklyPer = habitData.optInt("weeklyCompletionPerInterval", 1)
                    val monthlyPer = habitData.optInt("monthlyCompletionPerInterval", 1)
                    // Builds the short goal label. For example, weekly with 3 per interval gives
                    // "3XW", monthly with 2 gives "2XM", and any unknown goal gives an empty
                    // label, which hides the label and its divider.
                    goalLabel = when (goal) {
                        "daily" -> "D"
                        "weekly" -> "${weeklyPer}XW"
                        "monthly" -> "${monthlyPer}XM"
                        else -> ""
                    }

                    val reminders = habitData.optJSONArray("reminders")
                    // Any non-empty "reminders" array turns the reminders icon on; the array's
                    // contents are not inspected.
                    hasReminders = reminders != null && reminders.length() > 0

                    // Resolve the icon keys of the habit's categories
                    val categoryUids = habitData.optJSONArray("categories")
                    // Category UIDs are resolved through the separate "categories" object in the
                    // store; a habit with none gets no category icons.
                    if (categoryUids != null && categoryUids.length() > 0) {
                        val catsJson = mmkv.decodeString("categories", "{}")
                        // A malformed categories string is treated as empty, which hides all
                        // category icons.
                        val cats = try { JSONObject(catsJson) } catch (_: JSONException) { JSONObject() }
                        for (i in 0 until categoryUids.length()) {
                            val uid = categoryUids.optString(i)
                            // UIDs that are empty or not present in the categories object are
                            // skipped silently.
                            if (!uid.isNullOrEmpty() && cats.has(uid)) {
                                val cat = cats.optJSONObject(uid)
                                if (cat != null) {
                                    val icon = cat.optString("icon")
                                    // Only non-empty "icon" values are collected, in the order the
                                    // habit lists its categories.
                                    if (!icon.isNullOrEmpty()) iconKeysHabit.add(icon)
                                }
                            }
                        }
                    }

                    // Uses the completionsPerDay already resolved from settings history and
                    // clamped to at least 1. Per-interval counts are passed only for the matching
                    // goal type and are null otherwise.
                    val streakData = StreakCalculator.HabitDataForStreak(
                        streakGoal = goal,
                        completionsPerDay = completionsPerDay,
                        weeklyCompletionPerInterval = if (goal == "weekly") weeklyPer else null,
                        monthlyCompletionPerInterval = if (goal == "monthly") monthlyPer else null,
                        settingsHistory = parseSettingsHistory(habitData)
                    )
                    // Every non-deleted check-in date of this habit
                    val completionDates = mutableListOf<Date>()
                    // Iterates the in-memory check-ins as modified by this toggle, so the streak
                    // already reflects the new check-in or the undo.
                    val datesIterator = checkIns.keys()
                    while (datesIterator.hasNext()) {
                        val checkIn = checkIns.optJSONObject(datesIterator.next())
                        if (checkIn != null && checkIn.optString("habitId") == habitId && !checkIn.optBoolean("deleted", false)) {
                            val createdAt = checkIn.optLong("createdAt")
                            // Each active check-in with a positive createdAt becomes one date;
                            // several on the same day all go in and StreakCalculator receives them
                            // all.
                            if (createdAt > 0) completionDates.add(Date(createdAt))
                        }
                    }
                    // StreakCalculator works on these dates with a calendar from its own
                    // createCalendar; only currentStreak is used here.
                    val streakResult = StreakCalculator.calculateStreak(completionDates, streakData, StreakCalculator.createCalendar())
                    currentStreakValue = streakResult.currentStreak
                    Log.d("WidgetProviderMetabar", "Partial Update - Calculated streak for $habitName ($habitId): Current: ${streakResult.currentStreak}")
                } else {
                    // Unreachable in practice, because the earlier lookup already returned for a
                    // missing habit; the resets keep the defaults explicit.
                    Log.w("WidgetProviderMetabar", "Partial Update - HabitID $habitId not found in habits data for streak calc.")
                    currentStreakValue = 0
                    goalLabel = ""
                    hasReminders = false
                }
            } else {
                Log.w("WidgetProviderMetabar", "Partial Update - Habits JSON null/empty for streak calc.")
                currentStreakValue = 0
                goalLabel = ""
                hasReminders = false
            }
        } catch (e: Exception) {
            // Any failure, including a JSON error, zeroes only the streak; goalLabel, hasReminders
            // and the category icons keep whatever was set before the failure.
            Log.e("WidgetProviderMetabar", "Partial Update - Error calculating streak for $habitId: ${e.message}", e)
            currentStreakValue = 0
        }

        // Update Streak Number
        val streakNumBitmap = createSingleLineBitmap(
            context,
            currentStreakValue.toString(),
            10f,
            Color.BLACK,
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, displayMetrics).toInt()
        )
        // The streak number is drawn at 10sp into a 30dp-wide bitmap, the same arguments as the
        // full update.
        views.setImageViewBitmap(R.id.streak_count, streakNumBitmap)
        // Only a negative streak hides the number; 0 stays visible.
        views.setViewVisibility(R.id.streak_count, if (currentStreakValue < 0) View.GONE else View.VISIBLE)

        // Update Streak Icon
        views.setImageViewResource(R.id.streak_icon, if (currentStreakValue > 0) R.drawable.streak_active else R.drawable.streak_inactive)

        // Update Goal Label
        if (goalLabel.isNotEmpty()) {
            // The goal label is drawn with the profile's chosen font resource at 11sp within a
            // 100dp width.
            val goalLabelBitmap = WidgetBitmapUtils.createFontTextBitmap(
                context,
                goalLabel,
                11f,
                Color.BLACK,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100f, displayMetrics).toInt(),
                getFontResId(context)
            )
            // Label and divider are shown or hidden together.
            views.setImageViewBitmap(R.id.goal_label, goalLabelBitmap)
            views.setViewVisibility(R.id.goal_label, View.VISIBLE)
            views.setViewVisibility(R.id.goal_label_divider, View.VISIBLE)
        } else {
            // An empty label hides both the label and the divider before it.
            views.setViewVisibility(R.id.goal_label, View.GONE)
            views.setViewVisibility(R.id.goal_label_divider, View.GONE)
        }

        // Update Reminders Icon
        views.setImageViewResource(R.id.reminder_icon, if (hasReminders) R.drawable.reminders_on else R.drawable.reminders_off)
        // Logs the reminder state that was just applied to the icon.
        Log.d("WidgetProviderMetabar", "Partial Update - Habit $habitId hasReminders: $hasReminders")

        // Update Category Icons
        Log.d("WidgetProviderMetabar", "Partial Update - Habit $habitId categoryIconKeys: ${iconKeysHabit.joinToString()}")
        // Clearing the container first keeps repeated updates from stacking duplicate category
        // icons.
        views.removeAllViews(R.id.category_icons_container)
        for (iconKey in iconKeysHabit) {
            // Each icon is its own small RemoteViews inflated from widget_category_icon and added
            // as a child of the container.
            val catView = RemoteViews(context.packageName, R.layout.widget_category_icon)
            // Unknown icon keys resolve to the default icon through getIconResId.
            catView.setImageViewResource(R.id.category_icon, getIconResId(iconKey))
            views.addView(R.id.category_icons_container, catView)
        }
        // The whole category section is hidden when no icon keys were found.
        views.setViewVisibility(R.id.category_section, if (iconKeysHabit.isNotEmpty()) View.VISIBLE else View.GONE)

        // Merges these changes into the widget's current views instead of replacing its whole
        // layout.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views)
        Log.d("WidgetProvider", "handleCheckInToggle: Applied partial update for button and streak state.")

        // Causes the grid's RemoteViewsFactory to reload its data via onDataSetChanged, so the
        // dots reflect the new check-in state.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.habit_grid)
        Log.d("WidgetProvider", "handleCheckInToggle: Notified GridView adapter data changed.")
    }

    /**
     * Returns true only when the profile JSON has a non-null entry "Pro" inside
     * customerInfo.entitlements.active. Any missing level, empty profile or parse error yields
     * false, which makes performUpdate show the upgrade layout.
     */
    private fun isUserPro(context: Context): Boolean {
        // Initializes MMKV once per instance before opening the store, as the other entry points
        // do.
        if (mmkv == null) {
            mmkv = MMKV.initialize(context.applicationContext)
        }
        val mmkv = MMKV.mmkvWithID("obsPersist", MMKV.MULTI_PROCESS_MODE)
        return try {
            val profileJsonString = mmkv.decodeString("profile", null)
            if (profileJsonString.isNullOrEmpty()) {
                Log.i("WidgetProvider", "isUserPro: Profile JSON string is null or empty.")
                // This return inside the try block exits the method directly with false.
                return false
            }
            val profileObject = JSONObject(profileJsonString)
            val customerInfo = profileObject.optJSONObject("customerInfo")
            if (customerInfo == null) {
                Log.i("WidgetProvider", "isUserPro: 'customerInfo' not found in profile.")
                return false
            }
            val entitlements = customerInfo.optJSONObject("entitlements")
            if (entitlements == null) {
                Log.i("WidgetProvider", "isUserPro: 'entitlements' not found in customerInfo.")
                return false
            }
            val active = entitlements.optJSONObject("active")
            if (active == null) {
                Log.i("WidgetProvider", "isUserPro: 'active' entitlements not found.")
                return false
            }
            // The key must exist and must not hold JSON null; its contents are not inspected.
            val hasProEntitlement = active.has("Pro") && !active.isNull("Pro")

            if (hasProEntitlement) {
                Log.i("WidgetProvider", "isUserPro: Pro entitlement found.")
                true
            } else {
                Log.i("WidgetProvider", "isUserPro: Pro entitlement not found or is null.")
                false
            }
        } catch (e: JSONException) {
            Log.e("WidgetProvider", "isUserPro: Failed to parse profile JSON: ${e.localizedMessage}", e)
            // A parse error is treated the same as not being Pro.
            false
        } catch (e: Exception) {
            Log.e("WidgetProvider", "isUserPro: An unexpected error occurred: ${e.localizedMessage}", e)
            // Any other exception also yields false, so the upgrade layout appears rather than the
            // widget failing.
            false
        }
    }

    /**
     * Builds and pushes the complete RemoteViews for every given widget ID. optionsBundle is
     * non-null only from onAppWidgetOptionsChanged, which passes a single ID; otherwise each
     * widget's options are fetched from the manager. Three layouts are possible: the upgrade
     * prompt for everyone when not Pro, the needs-configuration prompt, or the full habit layout.
     * The full layout also sets up the grid adapter, the metabar background and the click targets.
     */
    private fun performUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        optionsBundle: Bundle?
    ) {
        Log.i("WidgetProvider", "WidgetProvider: performUpdate. Has optionsBundle: ${optionsBundle != null}")
        // MMKV must be initialized before isUserPro and the store reads below run.
        if (mmkv == null) mmkv = MMKV.initialize(context.applicationContext)

        // The Pro check runs once per call and applies to all widget IDs passed in.
        if (!isUserPro(context)) {
            appWidgetIds.forEach { widgetId ->
                Log.i("WidgetProvider", "User is not Pro. Displaying upgrade layout for widget ID: $widgetId")
                val views = RemoteViews(context.packageName, R.layout.widget_upgrade)
                val titleColor = ContextCompat.getColor(context, R.color.widget_title_text)
                val subtitleColor = ContextCompat.getColor(context, R.color.widget_subtitle_text)

                // A supplied bundle is used for every ID; this is correct because only the
                // options-changed path supplies one, and it passes a single ID.
                val effectiveOptions = optionsBundle ?: appWidgetManager.getAppWidgetOptions(widgetId)
                // Minimum width in dp, defaulting to 200 when the launcher did not report it.
                val minWidthDp = effectiveOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 200)
                val metrics = context.resources.displayMetrics
                val horizontalPaddingDp = 2 * 16f
                val subtitlePaddingDp = 2 * 20f
                // Title width is the minimum width minus 32dp, clamped at 50px (not dp). For
                // example, 250dp at density 3 gives 218dp = 654px. The subtitle also subtracts
                // 40dp more, giving 178dp = 534px.
                val topLayoutWidthPx = max(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minWidthDp - horizontalPaddingDp, metrics).toInt(), 50)
                val subtitleLayoutWidthPx = max(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minWidthDp - horizontalPaddingDp - subtitlePaddingDp, metrics).toInt(), 50)

                // A failure while rendering the text only logs. The upgrade layout is still pushed
                // with its click handler, just without the text bitmaps.
                try {
                    val upgradeUiTitleText = context.getString(R.string.widget_upgrade_title)
                    val bulletedBenefitsText = context.getString(R.string.widget_upgrade_benefits)
                    val titleBitmap = createMultiLineBitmap(context, upgradeUiTitleText, 16f, titleColor, topLayoutWidthPx, Alignment.ALIGN_CENTER)
                    views.setImageViewBitmap(R.id.upgrade_title, titleBitmap)
                    val subtitleBitmap = createMultiLineBitmap(context, bulletedBenefitsText, 10f, subtitleColor, subtitleLayoutWidthPx, Alignment.ALIGN_CENTER)
                    views.setImageViewBitmap(R.id.upgrade_subtitle, subtitleBitmap)
                } catch (e: Exception) { Log.e("WidgetProvider", "Error rendering text bitmaps for upgrade layout", e) }

                // Android S and later require an explicit mutability flag, so FLAG_IMMUTABLE is
                // added there. FLAG_UPDATE_CURRENT refreshes the extras of an existing matching
                // PendingIntent.
                val pendingIntentFlag = if (SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
                // Deep link that the app's own activity is expected to handle to open the upgrade
                // flow from the widget.
                val upgradeUriString = "obvetia://?action=upgrade&source=widget"
                // setPackage restricts resolution to this app, so no other app's activity can
                // receive the link.
                val upgradeIntent = Intent(Intent.ACTION_VIEW, upgradeUriString.toUri()).apply { setPackage(context.packageName) }

                // Checks whether some activity in this package accepts the link before using it;
                // otherwise the plain launcher intent is used.
                if (upgradeIntent.resolveActivity(context.packageManager) != null) {
                    // Request codes are derived per widget and purpose. For example, widget 7 gets
                    // 7001 here and 7002 for the fallback, so its PendingIntents do not replace
                    // each other.
                    val launchAppPendingIntent = PendingIntent.getActivity(context, widgetId * 1000 + 1, upgradeIntent, pendingIntentFlag)
                    views.setOnClickPendingIntent(R.id.upgrade_root, launchAppPendingIntent)
                } else {
                    Log.e("WidgetProvider", "No activity found to handle deep link: $upgradeUriString for upgrade screen. Falling back to app launch.")
                    // The launcher intent can be null for a package without a launcher activity;
                    // the root then has no click action.
                    val fallbackLaunchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
                    if (fallbackLaunchIntent != null) {
                        fallbackLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        val launchAppPendingIntent = PendingIntent.getActivity(context, widgetId * 1000 + 2, fallbackLaunchIntent, pendingIntentFlag)
                        views.setOnClickPendingIntent(R.id.upgrade_root, launchAppPendingIntent)
                    } else {
                        Log.e("WidgetProvider", "Could not get launch intent for package ${context.packageName} for upgrade screen fallback.")
                    }
                }
                // A full update replaces the whole widget layout with the upgrade screen.
                appWidgetManager.updateAppWidget(widgetId, views)
            }
            // Non-Pro users never reach the habit rendering below.
            return
        }

        // Each widget is rendered independently; return@forEach inside skips only the current
        // widget.
        appWidgetIds.forEach { widgetId ->
            val currentOptions = optionsBundle ?: appWidgetManager.getAppWidgetOptions(widgetId)
            val views = RemoteViews(context.packageName, R.layout.widget_layout)
            // Starts with the default icon; it is replaced only when a valid habit is loaded.
            var habitIconResId = getIconResId(null)
            // The per-widget selected habit ID; null leads to the needs-configuration layout
            // below.
            var selectedHabitId: String? = WidgetConfigureActivity.getHabitId(context, widgetId)
            // Passed to resolveColors as the fallback lower gradient color.
            val defaultGradientLowerBound = ContextCompat.getColor(context, R.color.default_gradient_lower)
            // A var because the resolved habit color replaces it later; it colors the icon
            // background and the completed button.
            var emptyGridDotColor = ContextCompat.getColor(context, R.color.default_empty_dot)
            val titleColor = ContextCompat.getColor(context, R.color.widget_title_text)
            val subtitleColor = ContextCompat.getColor(context, R.color.widget_subtitle_text)
            // Minimum width in dp, default 200, used for every width-based calculation below.
            val minWidthMain = currentOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 200)

            val maxHeightMain = currentOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0)
            // Prefers the reported maximum height and otherwise uses the minimum height, with
            // 180dp when neither is available.
            val finalHeightDpForWidget = if (maxHeightMain > 0) maxHeightMain else currentOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 180) // Fallback to 180 if needed
            Log.d("WidgetProvider", "Widget current height Dp: $finalHeightDpForWidget")

            // --- Calculate available height for GridView in Pixels ---
            val displayMetrics = context.resources.displayMetrics
            // Converts the chosen height to px; 180dp at density 3 is 540px.
            val widgetTotalHeightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, finalHeightDpForWidget.toFloat(), displayMetrics).toInt()

            // Other fixed elements within the widget
            val rootVerticalPaddingPx = (displayMetrics.density * 32f).toInt()
            // The header and metabar heights are fixed amounts subtracted from the widget height
            // to get the space left for the grid.
            val headerHeightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, displayMetrics).toInt()
            val metabarHeightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32f, displayMetrics).toInt()

            // For example, 540px total at density 3 minus 96 (padding), 144 (48dp header) and 96
            // (32dp metabar) leaves 204px for the grid.
            val availableGridHeightPxRaw = widgetTotalHeightPx - rootVerticalPaddingPx - headerHeightPx - metabarHeightPx
            // Clamped to 1px for the log; the grid section clamps the raw value again itself.
            val availableGridHeightPx = max(availableGridHeightPxRaw, 1) // Ensure it's at least 1.
            Log.d("WidgetProvider", "Calculated available height for GridView Px: $availableGridHeightPx")
            Log.d("WidgetProvider", "GridView Height Sizing: widgetTotalHeightPx: $widgetTotalHeightPx")
            Log.d("WidgetProvider", "GridView Height Sizing: rootVerticalPaddingPx (for LinearLayout): $rootVerticalPaddingPx")
            Log.d("WidgetProvider", "GridView Height Sizing: headerHeightPx: $headerHeightPx")
            Log.d("WidgetProvider", "GridView Height Sizing: metabarHeightPx: $metabarHeightPx")
            Log.d("WidgetProvider", "GridView Height Sizing: availableHeightForGridViewPx (initial): $availableGridHeightPx")

            // This title remains when a habit ID is set but the habits JSON is empty, because
            // neither branch below runs in that case.
            var title = "Configure Widget"
            var subtitle = ""
            var errorMsg = ""
            // When set, the title becomes "Error" and the subtitle becomes errorMsg after the try
            // block, and the metabar is hidden.
            var hasError = false
            var resolvedColors: HabitColorSettings.ResolvedColors? = null
            // These three values drive the check-in button; they keep their defaults (0 of 1, no
            // over-completion) when no habit loads.
            var todaysCheckInCount = 0
            var habitCompletionsPerDay = 1
            var allowOverCompletions = false

            // Any exception inside, including a malformed habits or check-ins JSON, is caught
            // below and turned into the error display.
            try {
                // Use obsPersist for all data
                val mmkv = MMKV.mmkvWithID("obsPersist", MMKV.MULTI_PROCESS_MODE) ?: throw Exception("MMKV instance null")
                // A null or empty habits string skips the habit branch.
                val habitsJsonString = mmkv.decodeString("habits", null)
                // Overwritten when a habit is loaded; an unconfigured widget returns early with
                // its own layout anyway.
                subtitle = if (selectedHabitId == null) "Tap to select" else ""

                if (selectedHabitId != null && !habitsJsonString.isNullOrEmpty()) {
                    val habitsObject = JSONObject(habitsJsonString)
                    // A stale ID removes this widget's stored preference and switches to the error
                    // state. Because selectedHabitId becomes null, the grid, the check-in click
                    // and the metabar are skipped. The subtitle set here is replaced by errorMsg
                    // after the try block.
                    if (!habitsObject.has(selectedHabitId)) {
                        Log.w("WidgetProvider", "Habit ID '$selectedHabitId' not found in habits JSON. Clearing pref.")
                        WidgetConfigureActivity.deletePreference(context, widgetId)
                        subtitle = "Habit deleted? Tap to reselect"
                        selectedHabitId = null
                        habitIconResId = getIconResId(null)
                        errorMsg = "Configured habit not found"
                        hasError = true
                    } else {
                        // The habit object holds the name, description, targets, color, icon,
                        // goal, reminders, categories and the deleted flag read below.
                        val currentHabitObject = habitsObject.getJSONObject(selectedHabitId)

                        // The title and description shown in the header come straight from the
                        // habit, with "Name Missing" as the fallback title.
                        title = currentHabitObject.optString("name", "Name Missing")
                        subtitle = currentHabitObject.optString("description", "")
                        var completions = currentHabitObject.optInt("completionsPerDay", 1)
                        // Use the most recent settingsHistory entry whose effectiveFrom is not in the future
                        val settingsHistory = currentHabitObject.optJSONArray("settingsHistory")
                        // Same selection as in handleCheckInToggle: the latest entry whose
                        // effectiveFrom is not in the future provides completionsPerDay. Both
                        // places must agree, or the full render and the partial update after a tap
                        // would show different targets.
                        if (settingsHistory != null && settingsHistory.length() > 0) {
                            val now = System.currentTimeMillis().toDouble()
                            var latest = -1.0
                            for (i in 0 until settingsHistory.length()) {
                                val entry = settingsHistory.optJSONObject(i) ?: continue
                                val from = entry.optDouble("effectiveFrom", -1.0)
                                if (from >= 0 && now >= from && from > latest) {
                                    if (entry.has("completionsPerDay")) {
                                        completions = entry.optInt("completionsPerDay", completions)
                                    }
                                    latest = from
                                }
                            }
                        }
                        val allowOver = currentHabitObject.optBoolean("allowOverCompletions", false)
                        // Clamped to at least 1, matching the toggle, so the button state is
                        // computed the same way in both places.
                        if (completions <= 0) completions = 1
                        habitCompletionsPerDay = completions
                        allowOverCompletions = allowOver

                        // Colors come from the habit's "color" string with the two resource
                        // defaults as fallbacks; emptyDotColor is later used for the icon
                        // background, the completed button and the metabar.
                        resolvedColors = HabitColorSettings.resolveColors(
                            currentHabitObject.optString("color"),
                            defaultGradientLowerBound,
                            emptyGridDotColor
                        )
                        val colorName = currentHabitObject.optString("color")
                        // %08X prints the ARGB value as eight hex digits for the log. A negative
                        // Int is formatted as its unsigned hex value, for example FF336699.
                        val iconBgHex = String.format("#%08X", resolvedColors!!.iconBackgroundColor)
                        val emptyDotHex = String.format("#%08X", resolvedColors.emptyDotColor)
                        Log.d(
                            "WidgetProvider",
                            "Resolved colors for $colorName: iconBG=$iconBgHex, emptyDot=$emptyDotHex, gradLow=${resolvedColors.gradientLowerBoundHex}, gradHigh=${resolvedColors.gradientUpperBoundHex}"
                        )
                        try {
                            ColorGradient()
                                .setColorGradient(listOf(resolvedColors.gradientLowerBoundHex, resolvedColors.gradientUpperBoundHex))
                                .setMaxValue(max(1.0, habitCompletionsPerDay.toDouble()))
                            Log.i(
                                "WidgetProvider",
                                "Dot gradient configured using resolved colors."
                            )
                        } catch (e: Exception) {
                            Log.e(
                                "WidgetProvider",
                                "Error configuring dot gradient: ${e.message}"
                            )
                        }

                        // Local today's check-in count
                        val checkInsJsonString = mmkv.decodeString("checkIns", null)
                        // No check-ins at all simply means today's count is 0.
                        if (checkInsJsonString.isNullOrEmpty()) {
                            Log.w(
                                "WidgetProvider",
                                "'checkIns' JSON string is null or empty when calculating todaysCheckInCount"
                            )
                            todaysCheckInCount = 0
                        } else {
                            // Unlike the toggle, a malformed check-ins string throws here and
                            // reaches the outer catch, so the widget shows the error title.
                            val checkIns = JSONObject(checkInsJsonString)
                            val keysIterator = checkIns.keys()
                            val today = LocalDate.now()
                            todaysCheckInCount = 0
                            while (keysIterator.hasNext()) {
                                val currentCheckInKey = keysIterator.next()
                                val checkIn = checkIns.optJSONObject(currentCheckInKey) ?: continue
                                val checkInHabitId = checkIn.optString("habitId")
                                val deleted = checkIn.optBoolean("deleted", false)
                                // Entries of other habits and soft-deleted entries are skipped.
                                if (checkInHabitId != selectedHabitId || deleted) continue
                                val createdAt = checkIn.optLong("createdAt")
                                // Entries without a positive createdAt never count.
                                if (createdAt <= 0L) continue
                                // A conversion failure skips only that entry; continue inside the
                                // catch moves to the next key.
                                val isToday = try {
                                    LocalDateTime.ofInstant(Instant.ofEpochMilli(createdAt), ZoneId.systemDefault())
                                        .toLocalDate().isEqual(today)
                                } catch (e: Exception) {
                                    Log.w("WidgetProvider", "Error parsing createdAt for todaysCheckInCount, check-in $currentCheckInKey: $createdAt", e)
                                    continue
                                }
                                // The same local-date rule as the toggle, so both paths count the
                                // same check-ins.
                                if (isToday) todaysCheckInCount++
                            }
                        }

                        // A habit without an icon uses "DefaultIconKey", and unknown keys also
                        // resolve to the default drawable.
                        val iconKeyFromJson = currentHabitObject.optString("icon", "DefaultIconKey")
                        habitIconResId = getIconResId(iconKeyFromJson)
                        Log.d("WidgetProvider", "Using icon key: '$iconKeyFromJson', ResId: $habitIconResId")

                        // --- Streak Section ---
                        var habitGoalLabel = ""
                        // The try expression yields the current streak, or 0 on any failure, while
                        // also filling habitGoalLabel as a side effect.
                        val streak = try {
                            val goal = currentHabitObject.optString("streakGoal", "daily")
                            val weeklyPer = currentHabitObject.optInt("weeklyCompletionPerInterval", 1)
                            val monthlyPer = currentHabitObject.optInt("monthlyCompletionPerInterval", 1)
                            // Same labels as the partial update: "D", for example "3XW", for
                            // example "2XM", or empty for an unknown goal.
                            habitGoalLabel = when (goal) {
                                "daily" -> "D"
                                "weekly" -> "${weeklyPer}XW"
                                "monthly" -> "${monthlyPer}XM"
                                else -> ""
                            }
                            // Uses the clamped habitCompletionsPerDay; per-interval counts are
                            // given only for the matching goal.
                            val streakData = StreakCalculator.HabitDataForStreak(
                                streakGoal = goal,
                                completionsPerDay = habitCompletionsPerDay,
                                weeklyCompletionPerInterval = if (goal == "weekly") weeklyPer else null,
                                monthlyCompletionPerInterval = if (goal == "monthly") monthlyPer else null,
                                settingsHistory = parseSettingsHistory(currentHabitObject)
                            )
                            // Every non-deleted check-in date of this habit
                            val completionDates = mutableListOf<Date>()
                            // Check-ins are read and parsed again here with "{}" as default; a
                            // parse failure only zeroes the streak through the catch.
                            val allCheckIns = JSONObject(mmkv.decodeString("checkIns", "{}"))
                            val datesIterator = allCheckIns.keys()
                            while (datesIterator.hasNext()) {
                                val checkIn = allCheckIns.optJSONObject(datesIterator.next())
                                // Every active check-in of the selected habit contributes its
                                // creation date, from any day, not only today.
                                if (checkIn != null && (checkIn.optString("habitId") == selectedHabitId && !checkIn.optBoolean("deleted", false))) {
                                    val createdAt = checkIn.optLong("createdAt")
                                    if (createdAt > 0L) completionDates.add(Date(createdAt))
                                }
                            }
                            // Both current and longest streak are computed; only current is
                            // displayed, and longest is logged.
                            val streakResult = StreakCalculator.calculateStreak(completionDates, streakData, StreakCalculator.createCalendar())
                            Log.d(
                                "WidgetProviderMetabar",
                                "Calculated streak for $title ($selectedHabitId): Current: ${streakResult.currentStreak}, Longest: ${streakResult.longestStreak}"
                            )
                            // The value of the try expression, assigned to streak.
                            streakResult.currentStreak
                        } catch (e: Exception) {
                            Log.e("WidgetProviderMetabar", "Error calculating streak for $selectedHabitId: ${e.message}", e)
                            // Any error shows a streak of 0 with the inactive icon.
                            0
                        }

                        // Same 10sp text and 30dp width as the partial update, so both paths draw
                        // the number identically.
                        val streakNumberBitmap = createSingleLineBitmap(
                            context,
                            streak.toString(),
                            10f,
                            Color.BLACK,
                            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, context.resources.displayMetrics).toInt()
                        )
                        // The bitmap is applied to the main views even if the deleted-habit branch
                        // below later discards them.
                        views.setImageViewBitmap(R.id.streak_count, streakNumberBitmap)
                        // Only negative values hide the number.
                        views.setViewVisibility(R.id.streak_count, if (streak < 0) View.GONE else View.VISIBLE)
                        views.setImageViewResource(
                            R.id.streak_icon,
                            if (streak > 0) R.drawable.streak_active else R.drawable.streak_inactive
                        )

                        // --- Goal Label ---
                        if (habitGoalLabel.isNotEmpty()) {
                            // Drawn with the profile-dependent font resource at 11sp within 100dp,
                            // as in the partial update.
                            val goalLabelBitmap = WidgetBitmapUtils.createFontTextBitmap(
                                context,
                                habitGoalLabel,
                                11f,
                                Color.BLACK,
                                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100f, context.resources.displayMetrics).toInt(),
                                getFontResId(context)
                            )
                            // The label and its divider are toggled together.
                            views.setImageViewBitmap(R.id.goal_label, goalLabelBitmap)
                            views.setViewVisibility(R.id.goal_label, View.VISIBLE)
                            views.setViewVisibility(R.id.goal_label_divider, View.VISIBLE)
                        } else {
                            views.setViewVisibility(R.id.goal_label, View.GONE)
                            views.setViewVisibility(R.id.goal_label_divider, View.GONE)
                        }

                        // --- Alert Icon ---
                        val reminders = currentHabitObject.optJSONArray("reminders")
                        // Any non-empty reminders array turns the icon on.
                        val hasReminders = reminders != null && reminders.length() > 0
                        views.setImageViewResource(
                            R.id.reminder_icon,
                            if (hasReminders) R.drawable.reminders_on
                            else R.drawable.reminders_off
                        )
                        Log.d("WidgetProviderMetabar", "Habit $selectedHabitId hasReminders: $hasReminders")

                        // --- Category Icons ---
                        val iconKeysHabit = ArrayList<String>()
                        // Category icons are resolved through the "categories" store exactly as in
                        // handleCheckInToggle.
                        val categoryUids = currentHabitObject.optJSONArray("categories")
                        if (categoryUids != null && categoryUids.length() > 0) {
                            val catsJson = mmkv.decodeString("categories", "{}")
                            // A malformed categories string is treated as empty.
                            val cats = try { JSONObject(catsJson) } catch (_: JSONException) { JSONObject() }
                            for (i in 0 until categoryUids.length()) {
                                val uid = categoryUids.optString(i)
                                if (!uid.isNullOrEmpty() && cats.has(uid)) {
                                    val cat = cats.optJSONObject(uid)
                                    if (cat != null) {
                                        val icon = cat.optString("icon")
                                        if (!icon.isNullOrEmpty()) iconKeysHabit.add(icon)
                                    }
                                }
                            }
                        }
                        Log.d("WidgetProviderMetabar", "Habit $selectedHabitId categoryIconKeys: ${iconKeysHabit.joinToString()}")
                        // The container is cleared before adding, so an update never duplicates
                        // icons.
                        views.removeAllViews(R.id.category_icons_container)
                        iconKeysHabit.forEach { iconKey ->
                            val catView = RemoteViews(context.packageName, R.layout.widget_category_icon)
                            catView.setImageViewResource(
                                R.id.category_icon,
                                getIconResId(iconKey)
                            )
                            views.addView(R.id.category_icons_container, catView)
                        }
                        // The section is hidden when no category icon keys were found.
                        views.setViewVisibility(
                            R.id.category_section,
                            if (iconKeysHabit.isNotEmpty()) View.VISIBLE else View.GONE
                        )

                        // A habit flagged deleted shows the configuration prompt instead.
                        // Everything already set on views in this iteration is discarded, because
                        // configViews replaces the whole layout.
                        if (currentHabitObject.optBoolean("deleted", false)) {
                            Log.i(
                                "WidgetProvider",
                                "Habit $selectedHabitId is marked deleted. Showing needs configuration layout for widget $widgetId"
                            )
                            val configViews = RemoteViews(context.packageName, R.layout.widget_needs_configuration)
                            val configTitleColor = ContextCompat.getColor(context, R.color.widget_title_text)
                            val configSubtitleColor = ContextCompat.getColor(context, R.color.widget_subtitle_text)
                            val titleText = context.getString(R.string.widget_configure_title)
                            val subtitleText = context.getString(R.string.widget_configure_subtitle)
                            // Text width is the minimum width minus 32dp, but at least 50dp. For
                            // example, 250dp gives 218dp, which is 654px at density 3.
                            val bitmapLayoutWidthPx = TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                max(minWidthMain.toFloat() - 32f, 50f),
                                context.resources.displayMetrics
                            ).toInt()
                            // Title and subtitle strings come from resources and are wrapped and
                            // centered by the multi-line renderer.
                            val titleBitmap = createMultiLineBitmap(context, titleText, 16f, configTitleColor, bitmapLayoutWidthPx, Alignment.ALIGN_CENTER)
                            configViews.setImageViewBitmap(R.id.configure_title, titleBitmap)
                            val subtitleBitmap = createMultiLineBitmap(context, subtitleText, 10f, configSubtitleColor, bitmapLayoutWidthPx, Alignment.ALIGN_CENTER)
                            configViews.setImageViewBitmap(R.id.configure_subtitle, subtitleBitmap)
                            // Opens the configuration activity for this specific widget ID.
                            val configureActivityIntent = Intent(context, WidgetConfigureActivity::class.java)
                            configureActivityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                            // A per-widget data URI makes the intents differ under
                            // Intent.filterEquals, which ignores extras. Otherwise two widgets
                            // could end up sharing one PendingIntent with the first widget's ID.
                            configureActivityIntent.data = "widget://configure/$widgetId".toUri()
                            // Request code widgetId + 2000 here and widgetId + 3000 in the
                            // unconfigured branch keep the two cases apart for the same widget.
                            val configurePendingIntent = PendingIntent.getActivity(
                                context,
                                widgetId + 2000,
                                configureActivityIntent,
                                if (SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
                            )
                            configViews.setOnClickPendingIntent(R.id.configure_root, configurePendingIntent)
                            // A full update replaces the widget layout with the configuration
                            // prompt.
                            appWidgetManager.updateAppWidget(widgetId, configViews)
                            // Skips the rest of the work for this widget only; the remaining IDs
                            // are still processed.
                            return@forEach // Exit for this widget
                        }
                    }
                } else if (selectedHabitId == null) {
                    // Reached when no habit is stored for this widget, regardless of whether
                    // habits exist.
                    Log.i("WidgetProvider", "Widget $widgetId not configured yet. Showing needs configuration layout.")
                    val configViews = RemoteViews(context.packageName, R.layout.widget_needs_configuration)
                    val configTitleColor = ContextCompat.getColor(context, R.color.widget_title_text)
                    val configSubtitleColor = ContextCompat.getColor(context, R.color.widget_subtitle_text)
                    val titleText = context.getString(R.string.widget_configure_title)
                    val subtitleText = context.getString(R.string.widget_configure_subtitle)
                    // Same width rule as the deleted-habit branch: minimum width minus 32dp, with
                    // a 50dp floor.
                    val bitmapLayoutWidthPx = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        max(minWidthMain.toFloat() - 32f, 50f),
                        context.resources.displayMetrics
                    ).toInt()
                    val titleBitmap = createMultiLineBitmap(context, titleText, 16f, configTitleColor, bitmapLayoutWidthPx, Alignment.ALIGN_CENTER)
                    configViews.setImageViewBitmap(R.id.configure_title, titleBitmap)
                    val subtitleBitmap = createMultiLineBitmap(context, subtitleText, 10f, configSubtitleColor, bitmapLayoutWidthPx, Alignment.ALIGN_CENTER)
                    configViews.setImageViewBitmap(R.id.configure_subtitle, subtitleBitmap)
                    val configureActivityIntent = Intent(context, WidgetConfigureActivity::class.java)
                    configureActivityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                    configureActivityIntent.data = "widget://configure/$widgetId".toUri()
                    // Uses request code widgetId + 3000, separate from the deleted-habit case.
                    val configurePendingIntent = PendingIntent.getActivity(
                        context,
                        widgetId + 3000,
                        configureActivityIntent,
                        if (SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
                    )
                    configViews.setOnClickPendingIntent(R.id.configure_root, configurePendingIntent)
                    // The needs-configuration layout is pushed and nothing else is rendered for
                    // this widget.
                    appWidgetManager.updateAppWidget(widgetId, configViews)
                    // Moves on to the next widget ID.
                    return@forEach
                }
            } catch (e: Exception) {
                // Errors from reading the store or parsing JSON end up here; the widget is still
                // rendered with an error title.
                Log.e("WidgetProvider", "Error during data loading: ${e.message}", e)
                // The exception message becomes the subtitle, or a generic text when it has none.
                errorMsg = e.message ?: "Data loading error"
                // Resets the icon, since it may have been set before the failure.
                habitIconResId = getIconResId(null)
                hasError = true
            }

            // Errors override any title and subtitle that were set before the failure.
            if (hasError) {
                // The error text replaces subtitles such as the stale-habit hint set earlier.
                title = "Error"; subtitle = errorMsg
            }

            // --- Populate RemoteViews ---
            val topLayoutWidthPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                max(minWidthMain.toFloat() - 128f, 50f),
                context.resources.displayMetrics
            ).toInt()
            // Header text width is the minimum width minus 128dp, with a 50dp floor; for example,
            // 250dp gives 122dp. Failures while rendering only log, leaving the ImageViews without
            // new bitmaps.
            try {
                // Titles are single-line, 14sp, left-aligned and ellipsized to fit.
                val titleBitmap = createSingleLineBitmap(
                    context,
                    title,
                    14f,
                    titleColor,
                    topLayoutWidthPx
                )
                views.setImageViewBitmap(R.id.title_image, titleBitmap)
                // The subtitle view is hidden entirely when there is no text, instead of showing
                // an empty bitmap.
                if (subtitle.isNotEmpty()) {
                    val subtitleBitmap = createSingleLineBitmap(
                        context,
                        subtitle,
                        10f,
                        subtitleColor,
                        topLayoutWidthPx
                    )
                    views.setImageViewBitmap(R.id.subtitle_image, subtitleBitmap)
                    views.setViewVisibility(R.id.subtitle_image, View.VISIBLE)
                } else views.setViewVisibility(
                    R.id.subtitle_image,
                    View.GONE
                )
            } catch (e: Exception) {
                Log.e("WidgetProvider", "Error rendering text bitmaps", e)
            }

            // The habit color replaces the default only when it was resolved; on errors or when
            // unconfigured, the resource default stays.
            if (resolvedColors != null) {
                emptyGridDotColor = resolvedColors.emptyDotColor
            }
            // The habit icon sits on a rounded square filled with the empty-dot color.
            val iconBackgroundBitmap: Bitmap = WidgetBitmapUtils.createRoundRectBitmapDp(
                context,
                40, 40,
                emptyGridDotColor,
                8.0f
            )
            views.setImageViewBitmap(R.id.habit_icon_background, iconBackgroundBitmap)

            // The icon is the habit's drawable, or the default icon after errors or when no habit
            // is loaded.
            views.setImageViewResource(R.id.habit_icon, habitIconResId)

            val incompleteButtonColor = ContextCompat.getColor(context, R.color.check_in_incomplete)
            // The same completion rule as handleCheckInToggle, so a partial update keeps the
            // button consistent with this render.
            val isMainHabitCompleteOverall = todaysCheckInCount >= habitCompletionsPerDay && habitCompletionsPerDay > 0
            // Complete shows the habit color, otherwise the check_in_incomplete color.
            val mainIconBackgroundColor = if (isMainHabitCompleteOverall) emptyGridDotColor else incompleteButtonColor

            val mainIconBackgroundBitmap = WidgetBitmapUtils.createRoundRectBitmapDp(
                context,
                40, 40,
                mainIconBackgroundColor,
                8.0f
            )
            // The button background rendered here is replaced later by partial updates after each
            // tap.
            views.setImageViewBitmap(R.id.check_in_background, mainIconBackgroundBitmap)

            // --- Conditional display logic for count text and icon ---
            val showCountText = habitCompletionsPerDay > 1 || (habitCompletionsPerDay == 1 && allowOverCompletions && todaysCheckInCount > 1)

            // The same display rule as the toggle: a fraction when the target exceeds 1, or when
            // over-completions push a target of 1 above 1.
            if (showCountText) {
                // For example, 2 check-ins of 3 display "2/3".
                val countText = "$todaysCheckInCount/$habitCompletionsPerDay"
                val countTextBitmap = WidgetBitmapUtils.createTextBitmap(
                    context,
                    countText,
                    12f, // Text size in SP
                    Color.BLACK,
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40 - 8f, context.resources.displayMetrics).toInt()
                )
                views.setImageViewBitmap(R.id.check_in_count, countTextBitmap)
                views.setViewVisibility(R.id.check_in_count, View.VISIBLE)
                views.setViewVisibility(R.id.check_in_icon, View.GONE)
            } else {
                views.setViewVisibility(R.id.check_in_count, View.GONE)
                views.setViewVisibility(R.id.check_in_icon, View.VISIBLE)
                // Done or pending icon following the same completion rule as the background.
                val frameIconRes = if (isMainHabitCompleteOverall) R.drawable.check_in_done else R.drawable.check_in_pending
                views.setImageViewResource(R.id.check_in_icon, frameIconRes)
            }

            // --- Attach Click Actions ---
            // 1. Main Check-in Button
            if (selectedHabitId != null) {
                // An explicit intent to this provider with a custom action; onReceive matches the
                // same action string and routes it to handleCheckInToggle.
                val checkInIntent = Intent(context, WidgetProvider::class.java).apply {
                    action = "com.obvetia.app.widget.ACTION_WIDGET_CHECK_IN"
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                    // The habit ID travels with the broadcast, so a tap toggles the habit that was
                    // shown when the widget was last rendered.
                    putExtra("com.obvetia.app.widget.EXTRA_HABIT_ID", selectedHabitId)
                    // The data URI includes the widget ID and habit ID, so Intent.filterEquals
                    // treats each widget/habit pair as a separate intent.
                    data = "obvetia://widget/checkin/$widgetId/$selectedHabitId".toUri()
                }

                // Android S and later require a mutability flag; FLAG_MUTABLE is requested for
                // this broadcast PendingIntent.
                val pendingFlags = if (SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }

                // The widget ID is the request code, so each widget's check-in PendingIntent is
                // distinct.
                val checkInPendingIntent = PendingIntent.getBroadcast(
                    context,
                    widgetId,
                    checkInIntent,
                    pendingFlags
                )
                views.setOnClickPendingIntent(
                    R.id.check_in_button,
                    checkInPendingIntent
                )
            } else {
                // Passing null removes any click handler from the button when no habit is
                // selected.
                views.setOnClickPendingIntent(
                    R.id.check_in_button,
                    null
                )
            }

            // --- SETUP GRIDVIEW ---
            if (selectedHabitId != null) {
                // Grid width is the minimum width minus 32dp of root padding. For example, 250dp
                // at density 3 gives 750 − 96 = 654px.
                val widgetWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minWidthMain.toFloat(), displayMetrics).toInt()
                val rootHorizontalPaddingPx = (displayMetrics.density * 32f).toInt()
                val availableGridWidthPx = max(widgetWidthPx - rootHorizontalPaddingPx, 1)
                // Uses the raw height computed before the loop, clamped to 1px.
                val rawAvailableHeightPx = max(availableGridHeightPxRaw, 1)
                val heightSafetyMarginPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, context.resources.displayMetrics).toInt()
                // Subtracts a 4dp safety margin. For example, 204px − 12px leaves 192px.
                val availableHeightForGridViewPxAdjusted = max(rawAvailableHeightPx - heightSafetyMarginPx, 1)
                Log.d(
                    "WidgetProvider",
                    "Calculated available height for GridView Px (raw): $rawAvailableHeightPx, (adjusted with margin): $availableHeightForGridViewPxAdjusted"
                )
                Log.d("WidgetProvider", "GridView Height Sizing: rawAvailableHeightPx (before safety margin): $rawAvailableHeightPx")
                Log.d("WidgetProvider", "GridView Height Sizing: heightSafetyMarginPx: $heightSafetyMarginPx")
                Log.d("WidgetProvider", "GridView Height Sizing: availableHeightForGridViewPxAdjusted (after safety margin): $availableHeightForGridViewPxAdjusted")

                // --- Spacing Definitions ---
                val spacingPx = context.resources.getDimensionPixelSize(R.dimen.grid_spacing)
                // Spacing above, between and below the 7 rows
                val totalVerticalSpacingPx = spacingPx * 8

                // 1. Estimate cell height from the available vertical space for exactly 7 rows.
                val estimatedCellHeightPx = max(((availableHeightForGridViewPxAdjusted - totalVerticalSpacingPx).toFloat() / 7).toInt(), 1)

                // 2. Find the largest column count whose cells still fit the width.
                var fittingCols = 0
                // The grid always has 7 rows, with spacing above, between and below them (8 gaps).
                // Taking an assumed spacing of 6px: (192 − 48) / 7 = 20.57, so cells are 20px.
                // Columns are then tried from 26 down, and the first that fits wins: 25 × 20 + 24
                // × 6 = 644 ≤ 654.
                if (estimatedCellHeightPx > 0) {
                    for (cols in 26 downTo 1) {
                        if (estimatedCellHeightPx * cols + (cols - 1) * spacingPx <= availableGridWidthPx) {
                            fittingCols = cols
                            break
                        }
                    }
                }
                // When no column count fits, the grid still gets one column.
                if (fittingCols == 0) fittingCols = 1 // Ensure we have at least one column

                // Cell width from the available width: in the example, (654 − 24 × 6) / 25 = 20.4,
                // truncated to 20.
                val widthForFittingCols = availableGridWidthPx - (fittingCols - 1) * spacingPx
                val widthBasedCellPx = if (fittingCols > 0 && widthForFittingCols > 0) {
                    max((widthForFittingCols.toFloat() / fittingCols).toInt(), 1)
                } else {
                    1
                }
                // The cell is the smaller of the height- and width-based sizes, so it fits both
                // ways; in the example min(20, 20) = 20.
                val finalCellContainerPx = max(min(estimatedCellHeightPx, widthBasedCellPx), 1)

                // 3. Pick the column count: the first one leaving at most one spacing of leftover width,
                //    otherwise the one with the smallest leftover width.
                var bestRemainder = Int.MAX_VALUE
                // pickedCols records an early accept (leftover width at most one spacing).
                // bestCols tracks the smallest leftover seen so far.
                var pickedCols = 1
                var bestCols = 1
                if (finalCellContainerPx > 0) {
                    // Continuing the example with 20px cells: 26 columns need 670px and do not
                    // fit. 25 columns leave 10px, which is more than 6, so they become the best so
                    // far. Fewer columns leave more, so nothing is picked early and 25 columns are
                    // used.
                    for (cols in 26 downTo 1) {
                        val usedWidth = finalCellContainerPx * cols + (cols - 1) * spacingPx
                        if (usedWidth <= availableGridWidthPx) {
                            val remainder = availableGridWidthPx - usedWidth
                            Log.d("WidgetProvider", "Column pick check -> cols:$cols  remainder:$remainder px")
                            // An early accept stops the scan at the largest column count whose
                            // leftover is at most one spacing.
                            if (remainder <= spacingPx) {
                                pickedCols = cols
                                break
                            }
                            if (remainder < bestRemainder) {
                                bestCols = cols
                                bestRemainder = remainder
                            }
                        }
                    }
                }
                // An early pick overrides the smallest-leftover choice; when nothing fit at all
                // (remainder never set), the result is 1 column.
                if (pickedCols != 1 || bestRemainder == Int.MAX_VALUE) bestCols = pickedCols
                if (bestCols == 0) bestCols = 1

                // Column width is derived again for the chosen count: (654 − 144) / 25 = 20 in the
                // example.
                val widthForBestCols = availableGridWidthPx - (bestCols - 1) * spacingPx
                val columnWidthCandidate = if (bestCols > 0 && widthForBestCols > 0) {
                    max(widthForBestCols / bestCols, 1)
                } else {
                    finalCellContainerPx
                }
                // The column is never narrower than the cell, so dots are never clipped
                // horizontally.
                val columnWidthForGridView = max(columnWidthCandidate, finalCellContainerPx)
                // The dot starts at the cell size and may shrink by 1dp below.
                var dotSizePx = max(finalCellContainerPx, 1)
                Log.d(
                    "WidgetProvider",
                    "Grid Final (7-Row Target) -> availW:$availableGridWidthPx, availH(adj):$availableHeightForGridViewPxAdjusted, cellH_constr:$finalCellContainerPx, finalCols:$bestCols, finalRows:7, colWidthGV:$columnWidthForGridView, dot:$dotSizePx"
                )
                Log.d("WidgetProvider", "GridView Height Sizing: finalCellContainerPx (used for row height): $finalCellContainerPx")
                Log.d("WidgetProvider", "GridView Height Sizing: finalNumRowsToUse: 7")
                Log.d("WidgetProvider", "GridView Height Sizing: spacingPx (vertical): $spacingPx")
                // Total grid height is 7 cells plus 8 spacings: 7 × 20 + 48 = 188px in the
                // example.
                val calculatedTotalGridHeightPx = finalCellContainerPx * 7 + totalVerticalSpacingPx
                Log.d("WidgetProvider", "GridView Height Sizing: calculatedTotalGridHeightPx (cell * rows + spacing * (rows + 1)): $calculatedTotalGridHeightPx")
                Log.d("WidgetProvider", "GridView Height Sizing: For comparison - availableHeightForGridViewPxAdjusted: $availableHeightForGridViewPxAdjusted")

                // Fine-tune dot diameter if tight
                if (calculatedTotalGridHeightPx >= availableHeightForGridViewPxAdjusted - spacingPx) {
                    // When the grid comes within one spacing of the available height, the dot
                    // shrinks by 1dp. In the example 188 ≥ 192 − 6, so at density 3 the dot goes
                    // from 20 to 17px.
                    val reducedDotSizePx = max(dotSizePx - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, context.resources.displayMetrics).toInt(), 1)
                    Log.d(
                        "WidgetProvider",
                        "GridView Height Sizing: Tight fit. Reducing dotSizePx from $dotSizePx to $reducedDotSizePx"
                    )
                    dotSizePx = reducedDotSizePx
                }
                Log.d("WidgetProvider", "GridView Sizing: widgetMinWidthDp: $minWidthMain")
                Log.d("WidgetProvider", "GridView Sizing: widgetWidthPx: $widgetWidthPx")
                Log.d("WidgetProvider", "GridView Sizing: rootHorizontalPaddingPx: $rootHorizontalPaddingPx")
                Log.d("WidgetProvider", "GridView Sizing: availableGridWidthPx: $availableGridWidthPx")
                Log.d("WidgetProvider", "GridView Sizing: spacingPx: $spacingPx")
                Log.d("WidgetProvider", "GridView Sizing: finalCellContainerPx: $finalCellContainerPx")
                Log.d("WidgetProvider", "GridView Sizing: finalDynamicNumColumns: $bestCols")
                Log.d("WidgetProvider", "GridView Sizing: columnWidthForGridView (initially same as finalCellContainerPx): $columnWidthForGridView")

                // Computed again only for the log below; the applied column width is
                // columnWidthForGridView.
                val recalculatedColumnWidth = if (bestCols > 0 && widthForBestCols > 0) {
                    max(widthForBestCols / bestCols, 1)
                } else {
                    finalCellContainerPx
                }
                val loggedColumnWidthForGridView = max(recalculatedColumnWidth, finalCellContainerPx)
                Log.d("WidgetProvider", "GridView Sizing: columnWidthForGridView (potentially recalculated for setInt): $loggedColumnWidthForGridView")
                // There are bestCols − 1 gaps between columns; the max in the log keeps the count
                // non-negative.
                val gapCount = bestCols - 1
                Log.d(
                    "WidgetProvider",
                    "GridView Sizing: calculatedExactGridWidth (based on loggedColumnWidthForGridView and spacing): ${loggedColumnWidthForGridView * bestCols + max(gapCount, 0) * spacingPx}"
                )
                Log.d("WidgetProvider", "GridView Sizing: --- Applying to RemoteViews ---")
                Log.d("WidgetProvider", "GridView Sizing: setNumColumns: $bestCols")
                Log.d("WidgetProvider", "GridView Sizing: setColumnWidth: $columnWidthForGridView")
                Log.d("WidgetProvider", "GridView Sizing: setStretchMode: GridView.STRETCH_COLUMN_WIDTH")

                // --- Dynamic Horizontal Spacing Calculation ---
                val leftoverWidth = availableGridWidthPx - columnWidthForGridView * bestCols
                // Leftover width is spread over bestCols + 1 gaps, but never below the base
                // spacing. In the example 654 − 500 = 154 and 154 / 26 = 5, so 6px is used.
                val dynamicSpacingPx = if (bestCols > 0 && leftoverWidth > 0) {
                    max(leftoverWidth / (bestCols + 1), spacingPx)
                } else {
                    spacingPx
                }
                Log.d("WidgetProvider", "GridView Sizing: dynamicSpacingPx calculated: $dynamicSpacingPx")

                // Column count, fixed column width and NO_STRETCH together keep the grid at the
                // computed sizes instead of letting GridView stretch the columns.
                views.setInt(R.id.habit_grid, "setNumColumns", bestCols)
                views.setInt(R.id.habit_grid, "setColumnWidth", columnWidthForGridView)
                // The dynamic spacing is applied between columns; the centering padding below is
                // computed with the base spacing.
                views.setInt(R.id.habit_grid, "setHorizontalSpacing", dynamicSpacingPx)
                views.setInt(R.id.habit_grid, "setStretchMode", GridView.NO_STRETCH)

                // Center the grid content horizontally
                val totalGridViewHorizontalPadding = max(availableGridWidthPx - (columnWidthForGridView * bestCols + spacingPx * gapCount), 0)
                // Remaining width is split in half for left and right padding. In the example 654
                // − (500 + 144) = 10 gives 5px each, and an odd remainder puts the extra pixel on
                // the right.
                val leftPadForGridContent = totalGridViewHorizontalPadding / 2
                val rightPadForGridContent = totalGridViewHorizontalPadding - leftPadForGridContent
                // Only horizontal padding is set; top and bottom padding are 0.
                views.setViewPadding(R.id.habit_grid, leftPadForGridContent, 0, rightPadForGridContent, 0)

                // Apply the MINIMUM HEIGHT to the GridView itself
                views.setInt(R.id.habit_grid, "setMinimumHeight", calculatedTotalGridHeightPx)
                // The minimum height is the 7-row total computed above.
                Log.d("WidgetProvider", "GridView Height Sizing: Attempting to set GridView min height to: $calculatedTotalGridHeightPx")

                // --- Set Adapter ---
                val serviceIntent = Intent(context, WidgetGridService::class.java)
                // These extras go to WidgetGridService with the intent: widget ID, habit, column
                // count and dot size.
                serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                serviceIntent.putExtra("selectedHabitId", selectedHabitId)
                serviceIntent.putExtra("dynamicNumColumns", bestCols)
                // The dot size may be 1dp smaller than the cell after the tight-fit adjustment.
                serviceIntent.putExtra("dotSizePx", dotSizePx)
                // The timestamp makes every intent unique, so the RemoteViewsService does not
                // reuse a cached factory bound to an older intent with stale extras.
                serviceIntent.data = ("content://${context.packageName}/widget_grid_data/$widgetId/${System.currentTimeMillis()}").toUri()
                // Binds the grid to the service's adapter through the intent built above.
                views.setRemoteAdapter(R.id.habit_grid, serviceIntent)
                views.setViewVisibility(R.id.habit_grid, View.VISIBLE)
                // Forces the bound factory to reload its data even when the same intent is used
                // again.
                appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.habit_grid)
            } else {
                Log.w(
                    "WidgetProviderMetabar",
                    "Skipping GridView setup: selectedHabitId is null"
                )
                // Without a habit the grid is hidden entirely.
                views.setViewVisibility(
                    R.id.habit_grid,
                    View.GONE
                )
            }

            // --- Widget Background Setup ---
            // Show metabar background and set its color based on the resolved dot color
            if (!hasError && selectedHabitId != null) {
                // The metabar background is shown only for a successfully loaded habit.
                views.setViewVisibility(
                    R.id.metabar_background_container,
                    View.VISIBLE
                )

                val effectiveColorForBg = if (resolvedColors != null) {
                    // Formats the resolved empty-dot color as an eight-digit #AARRGGBB string for
                    // setMetabarBackground to parse.
                    String.format("#%08X", resolvedColors.emptyDotColor.toLong() and 0xffffffffL)
                } else {
                    // Falls back to the default grid hex from HabitColorSettings.
                    HabitColorSettings.defaultGridHex
                }

                // The metabar is the minimum width minus 32dp (never negative), 10dp tall, with
                // 3dp corners.
                setMetabarBackground(
                    context,
                    views,
                    effectiveColorForBg,
                    widgetId,
                    max(minWidthMain - 32, 0).toFloat(),
                    10f,
                    3f // Corner radius 3dp – gives a gentle edge
                )
            } else {
                // Hide metabar background if there's an error or no habit selected
                views.setViewVisibility(
                    R.id.metabar_background_container,
                    View.GONE
                )
            }

            // 2. Main Widget Content (Root Container) - Launch App
            if (selectedHabitId != null) {
                // A deep link that carries the selected habit ID, so the app can open that habit.
                val habitSpecificUriString = "obvetia://?targetHabitId=$selectedHabitId"
                val specificHabitIntent = Intent(Intent.ACTION_VIEW, habitSpecificUriString.toUri()).apply {
                    setPackage(context.packageName)
                }
                // FLAG_IMMUTABLE is needed on Android S and later; this PendingIntent's intent is
                // never changed after creation.
                val pendingFlags: Int = if (SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }
                // The deep link is used only when an activity in this package resolves it.
                if (specificHabitIntent.resolveActivity(context.packageManager) != null) {
                    specificHabitIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    // Request code widgetId × 1000 + 3, kept apart from the +1 and +2 codes of the
                    // upgrade screen and the +4 fallback.
                    val specificHabitPendingIntent = PendingIntent.getActivity(
                        context,
                        widgetId * 1000 + 3,
                        specificHabitIntent,
                        pendingFlags
                    )
                    views.setOnClickPendingIntent(R.id.root_container, specificHabitPendingIntent)
                    Log.d("WidgetProvider", "Set habit-specific PendingIntent on root container for widget $widgetId, habit $selectedHabitId")
                } else {
                    Log.e("WidgetProvider", "No activity found to handle deep link: $habitSpecificUriString. Falling back to general app launch.")
                    // Falls back to the plain launcher activity when the deep link has no handler.
                    val fallbackIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
                    if (fallbackIntent != null) {
                        fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        // Uses widgetId × 1000 + 4, distinct from the deep-link request code of
                        // the same widget.
                        val fallbackPendingIntent = PendingIntent.getActivity(context, widgetId * 1000 + 4, fallbackIntent, pendingFlags) // Make distinct requestCode
                        views.setOnClickPendingIntent(R.id.root_container, fallbackPendingIntent)
                    } else {
                        Log.e("WidgetProvider", "Could not get launch intent for package ${context.packageName} for fallback.")
                    }
                }
            } else {
                // Without a selected habit, tapping the widget body just opens the app.
                val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
                if (launchIntent != null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    val pendingFlags = if (SDK_INT >= Build.VERSION_CODES.S) {
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    } else {
                        PendingIntent.FLAG_UPDATE_CURRENT
                    }
                    // Request code widgetId × 1000 for the general launch.
                    val generalAppLaunchPendingIntent = PendingIntent.getActivity(context, widgetId * 1000, launchIntent, pendingFlags)
                    views.setOnClickPendingIntent(R.id.root_container, generalAppLaunchPendingIntent)
                    Log.d("WidgetProvider", "Set general app launch PendingIntent on root container for widget $widgetId (no specific habit or fallback from failed deep link).")
                } else {
                    Log.e("WidgetProvider", "Could not get launch intent for package ${context.packageName}")
                }
            }
            // --- End Click Actions ---

            appWidgetManager.updateAppWidget(widgetId, views)
        }
    }

    /**
     * Turns a hex color string into a rounded-rectangle bitmap for the metabar background. An
     * empty string gives a transparent background. A fully transparent #AARRGGBB color is forced
     * to opaque. An unparseable string shows holo_orange_dark, and any other failure shows
     * holo_purple.
     */
    private fun setMetabarBackground(
        context: Context,
        remoteViews: RemoteViews,
        gridColorHex: String?,
        appWidgetId: Int,
        widthDp: Float,
        heightDp: Float,
        cornerRadiusDp: Float
    ) {

        // Whitespace-only strings count as empty and also produce a transparent background.
        if (gridColorHex == null || gridColorHex.trim().isEmpty()) {
            Log.e(
                "WidgetProviderMetabarBG",
                "gridColorHex for widget $appWidgetId is null or empty. Setting metabar background to transparent."
            )
            // Uses the framework's transparent color resource, so the metabar area shows nothing.
            remoteViews.setImageViewResource(
                R.id.metabar_background,
                android.R.color.transparent
            )
            // Nothing else is drawn in this case.
            return
        }

        Log.d(
            "WidgetProviderMetabarBG",
            "Attempting to set metabar background for widget $appWidgetId with color: $gridColorHex"
        )

        try {
            // Color.parseColor accepts #RRGGBB and #AARRGGBB forms (plus some color names) and
            // throws IllegalArgumentException otherwise, which the catch below handles.
            var actualColorIntToUse: Int = Color.parseColor(gridColorHex)

            // Only 9-character strings carry an alpha byte; #RRGGBB always parses as opaque. For
            // example, "#00112233" has alpha 0 and becomes 0xFF112233.
            if (Color.alpha(actualColorIntToUse) == 0 && gridColorHex.length == 9) { // Format like #AARRGGBB
                // OR-ing 0xFF into the top byte sets alpha to 255 while keeping the RGB bytes.
                actualColorIntToUse = actualColorIntToUse or (0xFF shl 24) // Force opaque by setting alpha to 255
                Log.w(
                    "WidgetProviderMetabarBG",
                    "Original gridColorHex $gridColorHex for widget $appWidgetId was fully transparent. Forced to opaque."
                )
            }

            // The caller passes the width and height in dp, and the bitmap helper converts them to
            // px.
            val metabarSpecificBitmap: Bitmap = createRoundedRectBitmap(
                context,
                widthDp = widthDp,
                heightDp = heightDp,
                backgroundColor = actualColorIntToUse,
                cornerRadiusDp = cornerRadiusDp
            )

            // The bitmap replaces whatever image the metabar ImageView had.
            remoteViews.setImageViewBitmap(
                R.id.metabar_background,
                metabarSpecificBitmap
            )
            Log.d(
                "WidgetProviderMetabarBG",
                "Successfully applied metabar background bitmap for widget $appWidgetId using createRoundedRectBitmap. Color: $gridColorHex"
            )

        } catch (e: IllegalArgumentException) {
            Log.e(
                "WidgetProviderMetabarBG",
                "Invalid color string for metabar widget $appWidgetId: '$gridColorHex'. ${e.message}",
                e
            )
            // An invalid color string produces an orange background.
            remoteViews.setImageViewResource(
                R.id.metabar_background,
                android.R.color.holo_orange_dark
            )
        } catch (e: Exception) {
            Log.e(
                "WidgetProviderMetabarBG",
                "Generic error setting metabar background for widget $appWidgetId with color '$gridColorHex': ${e.message}",
                e
            )
            // Any other error produces a purple background, distinct from the invalid-color case.
            remoteViews.setImageViewResource(
                R.id.metabar_background,
                android.R.color.holo_purple
            ) // A distinct color for generic error
        }
    }

    /**
     * Returns the profile's "pixelFont" flag, which defaults to true. True is also returned when
     * the store or profile is missing or the JSON fails to parse, so the pixel font is the default
     * everywhere.
     */
    private fun usesPixelFont(context: Context): Boolean {
        return try {
            // Initializes MMKV when this instance has not done so yet; here the field itself is
            // left unchanged.
            if (mmkv == null) MMKV.initialize(context.applicationContext)
            // If the store cannot be opened, the result falls back to true.
            val mmkv = MMKV.mmkvWithID("obsPersist", MMKV.MULTI_PROCESS_MODE) ?: return true
            // A missing profile also means the pixel font.
            val profileJson = mmkv.decodeString("profile", null) ?: return true // default pixel font
            val profile = JSONObject(profileJson)
            // Only an explicit false switches to the regular font.
            profile.optBoolean("pixelFont", true) // default true
        } catch (e: Exception) {
            Log.w("WidgetProvider", "usesPixelFont: fallback to true due to error: ${e.message}")
            true
        }
    }

    /**
     * Called when the widget is resized or its options change; the new options drive the width and
     * height calculations in performUpdate.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        Log.i(
            "WidgetProvider",
            "WidgetProvider: onAppWidgetOptionsChanged called for widget ID: $appWidgetId. New options: $newOptions"
        )
        // Call performUpdate for the changed widget, passing the new options to prevent a re-fetch.
        performUpdate(context, appWidgetManager, intArrayOf(appWidgetId), newOptions)
        // super runs after the widget has already been re-rendered.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    /**
     * Removes the stored habit selection of each deleted widget, so a later widget that gets the
     * same ID starts unconfigured.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        Log.d("WidgetProvider", "onDeleted called for widget IDs: ${appWidgetIds.joinToString()}")
        appWidgetIds.forEach { widgetId ->
            WidgetConfigureActivity.deletePreference(
                context,
                widgetId
            )
        }
        // super is called after the preferences have been cleaned up.
        super.onDeleted(context, appWidgetIds)
    }

    /**
     * Runs when the last widget instance is removed; it cancels the periodic job by the same
     * unique name that onEnabled uses.
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        Log.i(
            "WidgetProvider",
            "WidgetProvider: onDisabled - Last widget instance removed."
        )
        // The unique work name must match the name used in enqueueUniquePeriodicWork, or the job
        // would keep running.
        WorkManager.getInstance(context).cancelUniqueWork("WidgetUpdateWorker")
        Log.i("WidgetProvider", "Cancelled periodic widget update work!")
    }

    /**
     * Runs when the first widget instance is added; it schedules WidgetUpdateWorker every 15
     * minutes, the shortest periodic interval WorkManager allows.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Log.i(
            "WidgetProvider",
            "WidgetProvider: onEnabled - First widget instance added."
        )

        // Setup periodic work (every 15 mins)
        val periodicWorkRequest =
            PeriodicWorkRequestBuilder<WidgetUpdateWorker>(
                15,
                TimeUnit.MINUTES
            )
                .build()

        // KEEP leaves an already scheduled job untouched, so enabling again does not reset its
        // timing.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "WidgetUpdateWorker",
            ExistingPeriodicWorkPolicy.KEEP, // Keep existing if already scheduled
            periodicWorkRequest
        )
        Log.i("WidgetProvider", "Scheduled periodic widget update work.")
    }

    /**
     * Handles the custom check-in broadcast directly; every other action goes to
     * AppWidgetProvider's default dispatch, which calls onUpdate, onDeleted and the other
     * callbacks.
     */
    override fun onReceive(context: Context, intent: Intent) {
        Log.d(
            "WidgetProvider",
            "WidgetProvider: onReceive - Action: ${intent.action}"
        )
        // Must match the action string set on the check-in intent in performUpdate.
        if ("com.obvetia.app.widget.ACTION_WIDGET_CHECK_IN" == intent.action) {
            val appWidgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            )
            // The extra key must match the one put on the check-in intent.
            val habitId = intent.getStringExtra("com.obvetia.app.widget.EXTRA_HABIT_ID")

            // Both the widget ID and the habit ID are required; otherwise the broadcast is only
            // logged and ignored.
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID && habitId != null) {
                Log.d(
                    "WidgetProvider",
                    "Received ACTION_WIDGET_CHECK_IN for widgetId: $appWidgetId, habitId: $habitId"
                )
                // Runs synchronously within onReceive.
                handleCheckInToggle(
                    context,
                    appWidgetId,
                    habitId
                )
            } else {
                Log.w(
                    "WidgetProvider",
                    "ACTION_WIDGET_CHECK_IN missing appWidgetId or habitId. WidgetId: $appWidgetId, HabitId: $habitId"
                )
            }
        } else {
            // Without this call the standard widget broadcasts would never reach onUpdate,
            // onDeleted, onEnabled or onDisabled.
            super.onReceive(
                context,
                intent
            ) // Important to call super for other broadcasts
        }
    }

    /**
     * The framework calls this for regular updates; the options are fetched per widget inside
     * performUpdate.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // A null bundle makes performUpdate read each widget's own options from the manager.
        performUpdate(
            context,
            appWidgetManager,
            appWidgetIds,
            null
        ) // Call generic update logic with null optionsBundle
    }

    /**
     * The icon map is shared by all receiver instances and built only on first use.
     */
    companion object {
        // The map is built only once, when first accessed.
        private val iconMap: Map<String, Int> by lazy { buildIconMap() }

        /**
         * Maps icon keys exactly as stored in habit and category JSON to drawables. Lookups are
         * case-sensitive, so a key must match exactly. Several keys share a drawable: Mindfulness
         * and Mental Health, Self Care and Heart Health, Bed Making and Sleep, Routine and Time
         * Tracking.
         */
        private fun buildIconMap(): Map<String, Int> {
            // mapOf keeps the last value when a key repeats, so adding a duplicate key here would
            // silently replace the earlier entry.
            return mapOf(
                // === Exercise Row ===
                "Running" to R.drawable.running,
                "Weightlifting" to R.drawable.weightlifting,
                "Cycling" to R.drawable.cycling,
                "Walking" to R.drawable.walking,
                "Swimming" to R.drawable.swimming,

                // === Exercise Row 2 ===
                "Basketball" to R.drawable.basketball,
                "Hiking" to R.drawable.hiking,
                "Stationary Bike" to R.drawable.stationary_bike,
                "Tennis" to R.drawable.tennis,
                "Soccer" to R.drawable.soccer,

                // === Exercise Row 3 ===
                "Volleyball" to R.drawable.volleyball,
                "Horse Riding" to R.drawable.horse_riding,
                "Step Tracking" to R.drawable.step_tracking,

                // === Health Row: General + Food & Sleep ===
                "Meal" to R.drawable.meal,
                "Hydration" to R.drawable.hydration,
                "Medication" to R.drawable.medication,
                "Heart Health" to R.drawable.heart_health,
                "Mental Health" to R.drawable.mental_health,

                // === Health Row 2: Body & Diet ===
                "Weight" to R.drawable.weight,
                "Supplements" to R.drawable.supplements,
                "Check-up" to R.drawable.check_up,
                "Medical" to R.drawable.medical,
                "Eating" to R.drawable.eating,

                // === Health Row 3: Diet & Substances ===
                "Coffee" to R.drawable.coffee,
                "Vegetables" to R.drawable.vegetables,
                "Fast Food" to R.drawable.fast_food,
                "Alcohol" to R.drawable.alcohol,
                "Sleep" to R.drawable.sleep,

                // === Health Row 4: Schedule & Rest ===
                "Night" to R.drawable.night,
                "Time" to R.drawable.time,
                "Timer" to R.drawable.timer,
                "Alarm" to R.drawable.alarm,
                "Duration" to R.drawable.duration,

                // === Health Row 5: Wellness States ===
                "Rest" to R.drawable.rest,
                "Relaxation" to R.drawable.relaxation,
                "Evening" to R.drawable.evening,
                "Night Time" to R.drawable.night_time,
                "Reading" to R.drawable.reading,

                // === Education Row ===
                "Study" to R.drawable.study,
                "Education" to R.drawable.education,
                "Student" to R.drawable.student,
                "Language" to R.drawable.language,
                "Coding" to R.drawable.coding,

                // === Education Row 2 ===
                "Writing" to R.drawable.writing,
                "Notes" to R.drawable.notes,
                "Research" to R.drawable.research,
                "Teaching" to R.drawable.teaching,
                "Math" to R.drawable.math,
                "Bookmark" to R.drawable.bookmark,

                // === Mindfulness Row ===
                "Music" to R.drawable.music,
                "Mindfulness" to R.drawable.mental_health,
                "Meditation" to R.drawable.meditation,
                "Peace" to R.drawable.peace,
                "Mood" to R.drawable.mood,

                // === Mindfulness Row 2 ===
                "Self Care" to R.drawable.heart_health,
                "Gratitude" to R.drawable.gratitude,
                "Positivity" to R.drawable.positivity,
                "Breathing" to R.drawable.breathing,
                "Inspiration" to R.drawable.inspiration,

                // === Chores Row ===
                "Cleaning" to R.drawable.cleaning,
                "Home" to R.drawable.home,
                "Hygiene" to R.drawable.hygiene,
                "Cooking" to R.drawable.cooking,
                "Gardening" to R.drawable.gardening,

                // === Chores Row 2 ===
                "Trash" to R.drawable.trash,
                "Laundry" to R.drawable.laundry,
                "Bed Making" to R.drawable.sleep,
                "Ventilation" to R.drawable.ventilation,
                "Plants" to R.drawable.plants,

                // === Chores Row 3 ===
                "Dog Care" to R.drawable.dog_care,
                "Cat Care" to R.drawable.cat_care,

                // === Finances Row ===
                "Finances" to R.drawable.finances,
                "Savings" to R.drawable.savings,
                "Investments" to R.drawable.investments,
                "Wallet" to R.drawable.wallet,
                "Credit" to R.drawable.credit,

                // === Finances Row 2 ===
                "Banking" to R.drawable.banking,
                "Cash" to R.drawable.cash,
                "Expenses" to R.drawable.expenses,
                "Shopping" to R.drawable.shopping,
                "Income" to R.drawable.income,

                // === Management Row ===
                "Work" to R.drawable.work,
                "Business" to R.drawable.business,
                "Tasks" to R.drawable.tasks,
                "Checklist" to R.drawable.checklist,
                "Notifications" to R.drawable.notifications,

                // === Management Row 2 ===
                "Computer" to R.drawable.computer,
                "Schedule" to R.drawable.schedule,
                "Time Tracking" to R.drawable.time_tracking,
                "Documents" to R.drawable.documents,
                "Presentation" to R.drawable.presentation,

                // === Management Row 3 ===
                "Analytics" to R.drawable.analytics,
                "Meeting" to R.drawable.meeting,

                // === Social Row ===
                "Social" to R.drawable.social,
                "Messaging" to R.drawable.messaging,
                "Calls" to R.drawable.calls,
                "Email" to R.drawable.email,
                "Networking" to R.drawable.networking,

                // === Social Row 2 ===
                "Group" to R.drawable.group,
                "Team" to R.drawable.team,
                "Video Call" to R.drawable.video_call,
                "Social Media" to R.drawable.social_media,
                "Family" to R.drawable.family,

                // === Other Row ===
                "Goal" to R.drawable.goal,
                "Achievement" to R.drawable.achievement,
                "Favorite" to R.drawable.favorite,
                "Progress" to R.drawable.progress,
                "Routine" to R.drawable.time_tracking,

                // === Other Row 2 ===
                "Award" to R.drawable.award,
                "Milestone" to R.drawable.milestone,
                "Success" to R.drawable.success,
                "Launch" to R.drawable.launch,
                "Journey" to R.drawable.journey,

                // === Fallback ===
                "DefaultIconKey" to R.drawable.default_icon
            )
        }

        /**
         * Resolves an icon key to its drawable resource ID, falling back to the default icon.
         */
        fun getIconResId(key: String?): Int {
            // A null key and an unknown key both resolve to the "DefaultIconKey" drawable; the !!
            // relies on that entry staying in the map.
            return iconMap[key ?: "DefaultIconKey"] ?: iconMap["DefaultIconKey"]!!
        }
    }
}
