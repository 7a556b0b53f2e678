/*
 * Lets the user pick which habit a newly placed widget shows. The activity reads the widget id
 * from the launching intent, loads the non-deleted habits from an MMKV store, sorts them by their
 * order field and lists their names. Tapping a name saves that habit id under a per-widget key,
 * broadcasts an update for that one widget and returns RESULT_OK. The companion's save, load and
 * delete helpers share one preferences file, so other widget code can read the chosen habit by
 * widget id.
 */
package com.obvetia.app.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import com.obvetia.app.R
import com.tencent.mmkv.MMKV
import habit.color.HabitInfo
import org.json.JSONException
import org.json.JSONObject

class WidgetConfigureActivity : Activity() {

    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent supplies an id.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    private lateinit var habitListView: ListView
    /**
     * Filled and sorted by loadHabits; list positions index straight into it.
     */
    private val habits = ArrayList<HabitInfo>()

    // ---------- Preference Helper Methods ----------
    companion object {
        // One preferences file holds the picks of every widget, one key per widget id, for example
        // "habit_id_42" for widget 42.
        private const val PREFS_NAME = "com.obvetia.app.widget.WidgetProvider"
        // Key prefix for storing habit ID per widget
        private const val PREF_PREFIX_KEY = "habit_id_"

        // Save the selected habit ID for a widget
        fun saveHabitId(context: Context, appWidgetId: Int, habitId: String) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            prefs.putString(PREF_PREFIX_KEY + appWidgetId, habitId)
            // apply() writes to disk in the background, but a getHabitId call in the same process
            // sees the new value at once.
            prefs.apply()
            Log.d("WidgetConfigure", "Saved preference: $PREF_PREFIX_KEY$appWidgetId = $habitId")
        }

        // Load the saved habit ID for a widget
        fun getHabitId(context: Context, appWidgetId: Int): String? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Null means no habit has been saved for this widget yet.
            val habitId = prefs.getString(PREF_PREFIX_KEY + appWidgetId, null)
            Log.d("WidgetConfigure", "Loaded preference: $PREF_PREFIX_KEY$appWidgetId = $habitId")
            return habitId
        }

        // Delete the preference for a widget
        fun deletePreference(context: Context, appWidgetId: Int) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            // Removing a key that was never saved leaves the file unchanged.
            prefs.remove(PREF_PREFIX_KEY + appWidgetId)
            prefs.apply()
            Log.d("WidgetConfigure", "Deleted preference: $PREF_PREFIX_KEY$appWidgetId")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("WidgetConfigure", "onCreate called")

        // Set result cancelled initially in case the user backs out
        setResult(Activity.RESULT_CANCELED)

        setContentView(R.layout.widget_configure_layout)
        habitListView = findViewById(R.id.habitListView)

        // Find the widget ID from the intent
        val extras = intent.extras
        if (extras != null) {
            appWidgetId = extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            )
        }

        // Without a valid id there is nothing to configure, so the activity ends with the
        // RESULT_CANCELED set above.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Log.e("WidgetConfigure", "Invalid AppWidget ID received.")
            finish()
            return
        }
        Log.d("WidgetConfigure", "Configuring AppWidget ID: $appWidgetId")

        // Must run before the adapter is built, because the names list is mapped from habits in
        // its sorted order.
        loadHabits()

        // Setup the ListView
        val habitNames = habits.map { it.name } // Get just names for display
        val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, habitNames)
        habitListView.adapter = adapter

        habitListView.setOnItemClickListener { parent, view, position, id ->
            val selectedHabit = habits[position]
            val habitIdToSave = selectedHabit.id
            Log.i("WidgetConfigure", "Habit selected: ID=$habitIdToSave, Name=${selectedHabit.name} for widget $appWidgetId")
            // Saving before finishConfiguration means the stored id is already in place when the
            // update broadcast goes out.
            saveHabitId(this, appWidgetId, habitIdToSave)
            finishConfiguration()
        }
    }

    private fun loadHabits() {
        // MULTI_PROCESS_MODE lets this activity read the store while other processes may also be
        // using it.
        MMKV.initialize(this)
        val mmkvInstance: MMKV = MMKV.mmkvWithID("obsPersist", MMKV.MULTI_PROCESS_MODE)
        // The "habits" value is expected to be a JSON object keyed by habit id, each entry holding
        // name, order and deleted fields.
        val habitsJson = mmkvInstance.decodeString("habits", null)
        habits.clear()

        if (!habitsJson.isNullOrEmpty()) {
            try {
                val habitsObject = JSONObject(habitsJson)
                val keys = habitsObject.keys() // Get keys for iteration
                while (keys.hasNext()) {
                    val habitKey = keys.next()
                    // Catching per entry skips one malformed habit while keeping the rest.
                    try {
                        val habitObj = habitsObject.getJSONObject(habitKey)
                        // An entry without a deleted flag counts as not deleted.
                        if (!habitObj.optBoolean("deleted", false)) {
                            val habitName = habitObj.optString("name", "Unnamed Habit")
                            // Read the 'order' field, default to a high value if missing for sorting purposes
                            val habitOrder = habitObj.optInt("order", Int.MAX_VALUE)
                            habits.add(HabitInfo(habitKey, habitName, habitOrder)) // Pass order to constructor
                        }
                    } catch (e: JSONException) {
                        Log.e("WidgetConfigure", "Error parsing data for habit ID: $habitKey", e)
                    }
                }
                Log.d("WidgetConfigure", "Loaded ${habits.size} non-deleted habits")

            } catch (e: Exception) {
                Log.e("WidgetConfigure", "Error parsing root habits JSON object", e)
                Toast.makeText(this, "Error loading habits", Toast.LENGTH_SHORT).show()
            }
        } else {
            Log.w("WidgetConfigure", "Habits JSON is null or empty")
            Toast.makeText(this, "No habits found", Toast.LENGTH_SHORT).show()
        }
        // Sort habits based on the 'order' field
        habits.sortWith { habit1, habit2 -> habit1.order.compareTo(habit2.order) }
    }

    private fun finishConfiguration() {
        // Trigger an update for the specific widget instance we just configured
        val updateIntent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, this, WidgetProvider::class.java)
        // Only the widget just configured is named, so other widget instances are not redrawn.
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
        sendBroadcast(updateIntent)
        Log.d("WidgetConfigure", "Sent ACTION_APPWIDGET_UPDATE broadcast for widget $appWidgetId")
        val resultValue = Intent()
        // The widget host expects RESULT_OK together with this widget id to complete placing the
        // widget.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        setResult(Activity.RESULT_OK, resultValue)
        Log.d("WidgetConfigure", "Configuration finished successfully for widget $appWidgetId")
        finish()
    }
}
