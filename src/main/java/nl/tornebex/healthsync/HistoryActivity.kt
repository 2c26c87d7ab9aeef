/*
 * Lets the user choose which data types and which date range go into a historical data sync, and
 * stores every choice in the default SharedPreferences instead of in fields. Each time the screen
 * resumes, updateSyncCheckboxes enables a type's box only when that type's regular sync flag is
 * on, and for several types only when isDirectionPolar also reports false. For every type it
 * disables, it also writes the stored historical flag as false. onResume then fills in the start
 * and end dates, deriving and saving defaults when none are stored. The click handlers write each
 * toggle straight back with commit, and the two date rows open HistoricalSyncDateDialogFragment.
 */
package nl.tornebex.healthsync

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.preference.PreferenceManager

import java.text.DateFormat

import nl.tornebex.healthsync.util.HistoricalSyncDateDialogFragment
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.Utilities

/**
 * Has no fields of its own; every handler fetches the default SharedPreferences afresh, so a value
 * committed by one handler is what the next read in this class returns.
 */
class HistoryActivity : AppCompatActivity() {



    /**
     * Brings each historical checkbox in line with the current regular-sync settings. When a
     * type's gate passes, its box is enabled at full opacity and shows the stored historical flag.
     * Otherwise the box is disabled, drawn at half opacity and unchecked, and its historical flag
     * is written as false. Example: with sync_sleep false but sync_historical_sleep still true
     * from earlier, the sleep box is greyed out and sync_historical_sleep becomes false, so
     * turning sleep sync back on later shows the box unchecked.
     */
    private fun updateSyncCheckboxes() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = prefs.edit()
        val syncPrefs = SyncSettings.Companion

        // Gates only the HCtoDrive box; the two string arguments are passed to SyncSettings as
        // they stand.
        val healthConnectSet = syncPrefs.isDirectionHealthConnect(this, "hc_export_sync_direction", "health_connect")

        // Missing keys read as false, so on a fresh install every type box below starts disabled
        // and its historical flag is cleared.
        val stepsSync = prefs.getBoolean(getString(R.string.sync_steps_phone), false)
        val exerciseSync = prefs.getBoolean(getString(R.string.sync_exercise), false)
        val sleepSync = prefs.getBoolean(getString(R.string.sync_sleep), false)
        val hRSync = prefs.getBoolean(getString(R.string.sync_hr), false)
        val oxygenSaturationSync = prefs.getBoolean(getString(R.string.sync_oxygen_saturation), false)
        val temperatureSync = prefs.getBoolean(getString(R.string.sync_temperature), false)
        val respirationSync = prefs.getBoolean(getString(R.string.sync_respiration), false)
        val bloodPressureSync = prefs.getBoolean(getString(R.string.sync_blood_pressure), false)
        val bloodSugarSync = prefs.getBoolean(getString(R.string.sync_blood_sugar), false)
        val weightSync = prefs.getBoolean(getString(R.string.sync_weight), false)
        val nutritionSync = prefs.getBoolean(getString(R.string.sync_nutrition), false)
        val waterSync = prefs.getBoolean(getString(R.string.sync_water), false)

        // Every id must exist in activity_history; if one is missing, findViewById returns null
        // and the first property access on it throws a NullPointerException.
        val checkBoxHCtoDrive = findViewById<CheckBox>(R.id.checkbox_sync_historical_hc_to_drive)
        val checkBoxSteps = findViewById<CheckBox>(R.id.checkbox_sync_historical_steps)
        val checkBoxExercise = findViewById<CheckBox>(R.id.checkbox_sync_historical_exercise)
        val checkBoxSleep = findViewById<CheckBox>(R.id.checkbox_sync_historical_sleep)
        val checkBoxHR = findViewById<CheckBox>(R.id.checkbox_sync_historical_hr)
        val checkBoxOS = findViewById<CheckBox>(R.id.checkbox_sync_historical_os)
        val checkBoxTemperature = findViewById<CheckBox>(R.id.checkbox_sync_historical_temperature)
        val checkBoxRespiration = findViewById<CheckBox>(R.id.checkbox_sync_historical_respiration)
        val checkBoxBP = findViewById<CheckBox>(R.id.checkbox_sync_historical_bp)
        val checkBoxBS = findViewById<CheckBox>(R.id.checkbox_sync_historical_bs)
        val checkBoxWeight = findViewById<CheckBox>(R.id.checkbox_sync_historical_weight)
        val checkBoxNutrition = findViewById<CheckBox>(R.id.checkbox_sync_historical_nutrition)
        val checkBoxWater = findViewById<CheckBox>(R.id.checkbox_sync_historical_water)

        // export from Health Connect to Drive
        if (healthConnectSet) {
            checkBoxHCtoDrive.isEnabled=true
            checkBoxHCtoDrive.alpha = 1f
            val markSyncOn = prefs.getBoolean(getString(R.string.sync_historical_hc_to_drive), false)
            checkBoxHCtoDrive.isChecked = markSyncOn
        } else {
            checkBoxHCtoDrive.isEnabled=false
            checkBoxHCtoDrive.alpha = 0.5f
            checkBoxHCtoDrive.isChecked = false
            // Each disabled branch commits on its own, writing synchronously, so the stored flag
            // is already false before the next type is examined.
            editor.putBoolean(getString(R.string.sync_historical_hc_to_drive), false)
            editor.commit()
        }

        // steps
        if (stepsSync) {
            // Steps, sleep, HR, oxygen saturation and temperature depend only on their
            // regular-sync flag. Exercise, respiration, blood pressure, blood sugar, weight,
            // nutrition and water also need isDirectionPolar to report false for their own
            // direction key.
            checkBoxSteps.isEnabled=true
            checkBoxSteps.alpha = 1.0f
            val markSyncOn = prefs.getBoolean(getString(R.string.sync_historical_steps), false)
            checkBoxSteps.isChecked = markSyncOn
        } else {
            checkBoxSteps.isEnabled=false
            checkBoxSteps.alpha = 0.5f
            checkBoxSteps.isChecked = false
            editor.putBoolean(getString(R.string.sync_historical_steps), false)
            editor.commit()
        }

        // exercise
        if (exerciseSync && !syncPrefs.isDirectionPolar(this, "activities_sync_direction", "polar")) {
            // only allow historical sync for exercise if polar is not involved
            checkBoxExercise.isEnabled=true
            checkBoxExercise.alpha = 1.0f
            // The stored flag is read only in the enabled branch, so a saved true survives while
            // the box stays enabled and is discarded as soon as the gate fails.
            val markExerciseSyncOn = prefs.getBoolean(getString(R.string.sync_historical_exercise), false)
            checkBoxExercise.isChecked = markExerciseSyncOn
        } else {
            checkBoxExercise.isEnabled=false
            checkBoxExercise.alpha = 0.5f
            checkBoxExercise.isChecked = false
            editor.putBoolean(getString(R.string.sync_historical_exercise), false)
            editor.commit()
        }

        // sleep
        if (sleepSync) {
            checkBoxSleep.isEnabled=true
            checkBoxSleep.alpha = 1.0f
            val markSyncOn = prefs.getBoolean(getString(R.string.sync_historical_sleep), false)
            checkBoxSleep.isChecked = markSyncOn
        } else {
            checkBoxSleep.isEnabled=false
            checkBoxSleep.alpha = 0.5f
            checkBoxSleep.isChecked = false
            editor.putBoolean(getString(R.string.sync_historical_sleep), false)
            editor.commit()
        }

        // HR
        if (hRSync) {
            checkBoxHR.isEnabled=true
            checkBoxHR.alpha = 1.0f
            val markSyncOn = prefs.getBoolean(getString(R.string.sync_historical_hr), false)
            checkBoxHR.isChecked = markSyncOn
        } else {
            checkBoxHR.isEnabled=false
            checkBoxHR.alpha = 0.5f
            checkBoxHR.isChecked = false
            editor.putBoolean(getString(R.string.sync_historical_hr), false)
            editor.commit()
        }

        // oxygen saturation
        if (oxygenSaturationSync) {
            checkBoxOS.isEnabled=true
            checkBoxOS.alpha = 1.0f
            val markSyncOn = prefs.getBoolean(getString(R.string.sync_historical_oxygen_saturation), false)
            checkBoxOS.isChecked = markSyncOn
        } else {
            checkBoxOS.isEnabled=false
            checkBoxOS.alpha = 0.5f
            checkBoxOS.isChecked = false
            editor.putBoolean(getString(R.string.sync_historical_oxygen_saturation), false)
            editor.commit()
        }

        // Temperature
        if (temperatureSync) {
            checkBoxTemperature.isEnabled=true
            checkBoxTemperature.alpha = 1.0f
            val markSyncOn = prefs.getBoolean(getString(R.string.sync_historical_temperature), false)
            checkBoxTemperature.isChecked = markSyncOn
        } else {
            checkBoxTemperature.isEnabled=false
            checkBoxTemperature.alpha = 0.5f
            checkBoxTemperature.isChecked = false
            editor.putBoolean(getString(R.string.sync_historical_temperature), false)
            editor.commit()
        }

        // Respiration
        if (respirationSync && !syncPrefs.isDirectionPolar(this, "respiration_sync_direction", "polar")) {
            // only allow historical sync for respiration if polar is not involved
            checkBoxRespiration.isEnabled=true
            // The direction key string differs per type; the value "polar" is the same in every
            // one of these calls.
            checkBoxRespiration.alpha = 1.0f
            val markSyncOn = prefs.getBoolean(getString(R.string.sync_historical_respiration), false)
            checkBoxRespiration.isChecked = markSyncOn
        } else {
            checkBoxRespiration.isEnabled=false
            checkBoxRespiration.alpha = 0.5f
            checkBoxRespiration.isChecked = false
            editor.putBoolean(getString(R.string.sync_historical_respiration), false)
            editor.commit()
        }

        // Blood pressure
        if (bloodPressureSync && !syncPrefs.isDirectionPolar(this, "blood_pressure_sync_direction", "polar")) {
            // only allow historical sync for BP if polar is not involved
            checkBoxBP.isEnabled=true
            checkBoxBP.alpha = 1.0f
            val markSyncOn = prefs.getBoolean(getString(R.string.sync_historical_blood_pressure), false)
            checkBoxBP.isChecked = markSyncOn
        } else {
            checkBoxBP.isEnabled=false
            checkBoxBP.alpha = 0.5f
            checkBoxBP.isChecked = false
            editor.putBoolean(getString(R.string.sync_historical_blood_pressure), false)
            editor.commit()
        }

        // Blood sugar
        if (bloodSugarSync && !syncPrefs.isDirectionPolar(this, "blood_sugar_sync_direction", "polar")) {
            // only allow historical sync for blood sugar if polar is not involved
            checkBoxBS.isEnabled=true
            checkBoxBS.alpha = 1.0f
            val markSyncOn = prefs.getBoolean(getString(R.string.sync_historical_blood_sugar), false)
            checkBoxBS.isChecked = markSyncOn
        } else {
            checkBoxBS.isEnabled=false
            checkBoxBS.alpha = 0.5f
            checkBoxBS.isChecked = false
            editor.putBoolean(getString(R.string.sync_historical_blood_sugar), false)
            editor.commit()
        }

        // Weight
        if (weightSync && !syncPrefs.isDirectionPolar(this, "weight_sync_direction", "polar")) {
            // only allow historical sync for weight if polar is not involved
            checkBoxWeight.isEnabled=true
            checkBoxWeight.alpha = 1.0f
            val markSyncOn = prefs.getBoolean(getString(R.string.sync_historical_weight), false)
            checkBoxWeight.isChecked = markSyncOn
        } else {
            checkBoxWeight.isEnabled=false
            checkBoxWeight.alpha = 0.5f
            checkBoxWeight.isChecked = false
            editor.putBoolean(getString(R.string.sync_historical_weight), false)
            editor.commit()
        }

        // Nutrition
        if (nutritionSync && !syncPrefs.isDirectionPolar(this, "nutrition_sync_direction", "polar")) {
            // only allow historical sync for nutrition if polar is not involved
            checkBoxNutrition.isEnabled=true
            checkBoxNutrition.alpha = 1.0f
            val markSyncOn = prefs.getBoolean(getString(R.string.sync_historical_nutrition), false)
            checkBoxNutrition.isChecked = markSyncOn
        } else {
            checkBoxNutrition.isEnabled=false
            checkBoxNutrition.alpha = 0.5f
            checkBoxNutrition.isChecked = false
            editor.putBoolean(getString(R.string.sync_historical_nutrition), false)
            editor.commit()
        }
        // Water
        if (waterSync && !syncPrefs.isDirectionPolar(this, "water_sync_direction", "polar")) {
            // only allow historical sync for water if polar is not involved
            checkBoxWater.isEnabled=true
            checkBoxWater.alpha = 1.0f
            val markSyncOn = prefs.getBoolean(getString(R.string.sync_historical_water), false)
            checkBoxWater.isChecked = markSyncOn
        } else {
            checkBoxWater.isEnabled=false
            checkBoxWater.alpha = 0.5f
            checkBoxWater.isChecked = false
            // Water is the last type handled. Adding a type needs a preference pair, a checkbox
            // id, a branch here and a click handler below, all kept in step.
            editor.putBoolean(getString(R.string.sync_historical_water), false)
            editor.commit()
        }
    }

    /**
     * Positive-button callback for the info dialog. The cast matches the android.app.AlertDialog
     * built in onOptionsItemSelected, and which is ignored.
     */
    private fun onInfoDialogOk(activity: HistoryActivity, dialogInterface: DialogInterface, which: Int) {
        Utilities.Companion.dismissDialog(activity, dialogInterface as AlertDialog)
    }

    /**
     * Saves the blood pressure box's new state as sync_historical_blood_pressure. The view must be
     * a CheckBox or the cast throws ClassCastException. updateSyncCheckboxes may later overwrite
     * the value with false if the box becomes disabled.
     */
    fun onBPCheckBoxClicked(view: View) {
        val checked: Boolean = (view as CheckBox).isChecked
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = prefs.edit()
        editor.putBoolean(getString(R.string.sync_historical_blood_pressure), checked)
        editor.commit()
    }

    /**
     * Same pattern for blood sugar, under sync_historical_blood_sugar.
     */
    fun onBSCheckBoxClicked(view: View) {
        val checked: Boolean = (view as CheckBox).isChecked
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = prefs.edit()
        editor.putBoolean(getString(R.string.sync_historical_blood_sugar), checked)
        editor.commit()
    }

    /**
     * Stores the only-historical switch state under pref_only_sync_historical_data_key without any
     * gating, unlike onClickSwitchHistoricalSync; onResume restores the switch from this key.
     */
    fun onClickOnlyHistoricalDataSync(view: View) {
        val switch = view as SwitchCompat
        val boolean = switch.isChecked
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = prefs.edit()

        editor.putBoolean(getString(R.string.pref_only_sync_historical_data_key), boolean)
        editor.commit()
    }

    /**
     * Stores whether historical sync is active, but lets true through only when unlimited_usage is
     * set. Example: with unlimited_usage false, a tap that turns the switch on still stores false
     * and sets the disabled title. isChecked is left as the tap set it until the next onResume
     * reads the stored false back.
     */
    fun onClickSwitchHistoricalSync(view: View) {
        val switch = view as SwitchCompat
        var boolean = switch.isChecked
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = prefs.edit()

        // historical data sync can only be switched on with unlimited usage
        if (!prefs.getBoolean(getString(R.string.unlimited_usage), false)) {
            boolean = false
        }
        editor.putBoolean(getString(R.string.active_historical_data_sync), boolean)
        editor.commit()

        // The title follows the stored value, not the raw switch state.
        if (boolean) {
            switch.setText(getString(R.string.title_switch_historical_sync_enabled))
        } else {
            switch.setText(getString(R.string.title_switch_historical_sync_disabled))
        }
    }

    /**
     * Only the layout is set here; all view state is filled in by onResume, so the screen is
     * rebuilt from preferences on every return to the foreground.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_historical_sync, menu)
        // Returning true makes the inflated menu visible.
        return true
    }

    /**
     * Opens the same dialog fragment as onStartDateSelection; the two calls differ only in the tag
     * historical_data_end_date.
     */
    fun onEndDateSelection(view: View) {
        val newFragment = HistoricalSyncDateDialogFragment()
        newFragment.show(supportFragmentManager, "historical_data_end_date")
    }

    /**
     * Saves the exercise box state. The box is only enabled when exercise sync is on and
     * isDirectionPolar reports false for activities_sync_direction.
     */
    fun onExerciseCheckBoxClicked(view: View) {
        val checked: Boolean = (view as CheckBox).isChecked
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = prefs.edit()
        editor.putBoolean(getString(R.string.sync_historical_exercise), checked)
        editor.commit()
    }

    /**
     * This flag is gated by isDirectionHealthConnect in updateSyncCheckboxes rather than by a
     * data-type sync flag.
     */
    fun onHCtoDriveCheckBoxClicked(view: View) {
        val checked: Boolean = (view as CheckBox).isChecked
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = prefs.edit()
        editor.putBoolean(getString(R.string.sync_historical_hc_to_drive), checked)
        editor.commit()
    }

    /**
     * Saves the HR box state under sync_historical_hr.
     */
    fun onHRCheckBoxClicked(view: View) {
        val checked: Boolean = (view as CheckBox).isChecked
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = prefs.edit()
        editor.putBoolean(getString(R.string.sync_historical_hr), checked)
        editor.commit()
    }

    /**
     * Saves the nutrition box state under sync_historical_nutrition.
     */
    fun onNutritionCheckBoxClicked(view: View) {
        val checked: Boolean = (view as CheckBox).isChecked
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = prefs.edit()
        editor.putBoolean(getString(R.string.sync_historical_nutrition), checked)
        editor.commit()
    }

    /**
     * Saves the OS box state under sync_historical_oxygen_saturation.
     */
    fun onOSCheckBoxClicked(view: View) {
        val checked: Boolean = (view as CheckBox).isChecked
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = prefs.edit()
        editor.putBoolean(getString(R.string.sync_historical_oxygen_saturation), checked)
        editor.commit()
    }

    /**
     * Handles only show_historical_sync_info. It builds an info dialog styled with
     * AlertDialogMaterialStyle whose OK button goes through onInfoDialogOk, and returns true to
     * consume the click; every other item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.show_historical_sync_info-> {
                val builder = AlertDialog.Builder(this, R.style.AlertDialogMaterialStyle)
                builder.setTitle(getString(R.string.title_activity_history))
                builder.setMessage(getString(R.string.information_historical_data_sync))
                builder.setPositiveButton(getString(R.string.ok_button_text)) { dialogInterface, which ->
                    onInfoDialogOk(this, dialogInterface, which)
                }
                builder.create().show()
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }

    }

    /**
     * Saves the respiration box state under sync_historical_respiration.
     */
    fun onRespirationCheckBoxClicked(view: View) {
        val checked: Boolean = (view as CheckBox).isChecked
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = prefs.edit()
        editor.putBoolean(getString(R.string.sync_historical_respiration), checked)
        editor.commit()
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Returns true without changing the menu, so the inflated items stay shown as they are.
        return true
    }

    /**
     * Repeats all screen setup on every resume. It refreshes the checkboxes first, then derives
     * the sync window from stored millisecond values and treats 0 as not yet set.
     */
    override fun onResume() {
        super.onResume()
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = prefs.edit()

        // update checkboxes
        updateSyncCheckboxes ()

        val tvFrom = findViewById<TextView>(R.id.tv_historical_sync_start_date)
        val tvTo = findViewById<TextView>(R.id.tv_historical_sync_end_date)
        val tvAlreadySynced = findViewById<TextView>(R.id.tv_already_synced_historical_period)
        val relPeriodAlreadySynced = findViewById<View>(R.id.lay_period_already_synced)

        val dateFormatter = DateFormat.getDateInstance()

        // Both defaults derived below are saved, so later resumes read them back instead of
        // deriving them again.
        var startHistoricalSyncDay = prefs.getLong(getString(R.string.most_historical_day_to_be_synced), 0L)
        var endHistoricalSyncDay = prefs.getLong(getString(R.string.last_day_historical_data_synced), 0L)
        // The day after the current end. 1000*60*60*24 is 86,400,000 ms, which fits in an Int
        // before it is added to the Long.
        var alreadySyncedDayMax = endHistoricalSyncDay + 1 * (1000 * 60 * 60 * 24)
        if (endHistoricalSyncDay == 0L) {
            // With no end stored, the end becomes startOfDay of first_sync_day minus one day, or
            // of the current time minus one day if first_sync_day is absent. The same value is
            // saved as both the current end and the original end, so the already-synced row starts
            // out hidden.
            endHistoricalSyncDay = Utilities.Companion.startOfDay(prefs.getLong(getString(R.string.first_sync_day), System.currentTimeMillis()) - 1 * (1000 * 60 * 60 * 24))
            alreadySyncedDayMax = endHistoricalSyncDay + 1 * (1000 * 60 * 60 * 24)
            editor.putLong(getString(R.string.last_day_historical_data_synced), endHistoricalSyncDay)
            editor.putLong(getString(R.string.original_last_day_historical_data_synced), endHistoricalSyncDay)
            editor.commit()
        }
        if (startHistoricalSyncDay == 0L) {
            // This must run after the end is settled, because the default start is derived from
            // it. It is startOfDay of the end minus 365 days (31,536,000,000 ms). The 1000L makes
            // the product a Long; computed as an Int it would overflow.
            startHistoricalSyncDay = Utilities.Companion.startOfDay(endHistoricalSyncDay - (1000L * 60 * 60 * 24 * 365))
            editor.putLong(getString(R.string.most_historical_day_to_be_synced), startHistoricalSyncDay)
            editor.commit()
        }

        // show the earliest date to be synced
        if (endHistoricalSyncDay < startHistoricalSyncDay) {
            // no historical sync possible
            tvTo.text = ""
        } else {
            // getDateInstance gives the default locale's medium date style, and format accepts the
            // Long as a Number of epoch milliseconds.
            tvTo.text = dateFormatter.format(endHistoricalSyncDay)
        }
        // The start date is always shown, even when the end is blanked.
        tvFrom.text = dateFormatter.format(startHistoricalSyncDay)
        // show if there is already some data synced outside (!) the period to be synced
        var originalEndHistoricalSyncDay = prefs.getLong(getString(R.string.original_last_day_historical_data_synced), 0L)
        // Example: an original end E and a current end of E minus 3 days give alreadySyncedDayMax
        // of E minus 2 days, which is not after E, so the range from E minus 2 days to E is shown.
        // While the current end still equals E, the maximum is E plus one day and the row is
        // hidden.
        if (alreadySyncedDayMax <= originalEndHistoricalSyncDay) {
            // data has already been synced from date: alreadySyncedDayMax to date: originalEndHistoricalSyncDay
            relPeriodAlreadySynced.visibility=View.VISIBLE
            tvAlreadySynced.text = dateFormatter.format(alreadySyncedDayMax) + " - " + dateFormatter.format(originalEndHistoricalSyncDay)
        } else {
            relPeriodAlreadySynced.visibility=View.GONE
            tvAlreadySynced.text = ""
        }

        val swOnlyHistorical = findViewById<SwitchCompat>(R.id.sw_only_historical_data_sync)
        // Restores the switch from the key that onClickOnlyHistoricalDataSync writes.
        swOnlyHistorical.isChecked = prefs.getBoolean(getString(R.string.pref_only_sync_historical_data_key), false)


        val switch = findViewById<SwitchCompat>(R.id.sw_historical_sync_enabled)
        // Reads the stored flag, which onClickSwitchHistoricalSync keeps false without unlimited
        // usage, and labels the switch to match.
        val isOn = prefs.getBoolean(getString(R.string.active_historical_data_sync), false)
        switch.isChecked = isOn
        if (isOn) {
            switch.setText(getString(R.string.title_switch_historical_sync_enabled))
        } else {
            switch.setText(getString(R.string.title_switch_historical_sync_disabled))
        }
        // An end earlier than the start leaves no days to sync, so the switch is disabled, which
        // matches the blank end date above.
        if (endHistoricalSyncDay < startHistoricalSyncDay) {
            // no historical sync possible
            switch.isEnabled = false
        } else {
            switch.isEnabled = true
        }
    }

    /**
     * Saves the sleep box state under sync_historical_sleep.
     */
    fun onSleepCheckBoxClicked(view: View) {
        val checked: Boolean = (view as CheckBox).isChecked
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = prefs.edit()
        editor.putBoolean(getString(R.string.sync_historical_sleep), checked)
        editor.commit()
    }

    /**
     * Opens the shared date dialog with the tag historical_data_start_date.
     */
    fun onStartDateSelection(view: View) {
        val newFragment = HistoricalSyncDateDialogFragment()
        newFragment.show(supportFragmentManager, "historical_data_start_date")
    }

    fun onStepsCheckBoxClicked(view: View) {
        // save to SharedPrefs
        val checked: Boolean = (view as CheckBox).isChecked
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = prefs.edit()
        editor.putBoolean(getString(R.string.sync_historical_steps), checked)
        editor.commit()
    }

    /**
     * Saves the temperature box state under sync_historical_temperature.
     */
    fun onTemperatureCheckBoxClicked(view: View) {
        val checked: Boolean = (view as CheckBox).isChecked
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = prefs.edit()
        editor.putBoolean(getString(R.string.sync_historical_temperature), checked)
        editor.commit()
    }

    /**
     * Saves the water box state. The box is only enabled when water sync is on and
     * isDirectionPolar reports false for water_sync_direction.
     */
    fun onWaterCheckBoxClicked(view: View) {
        val checked: Boolean = (view as CheckBox).isChecked
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = prefs.edit()
        editor.putBoolean(getString(R.string.sync_historical_water), checked)
        editor.commit()
    }

    /**
     * Saves the weight box state under sync_historical_weight.
     */
    fun onWeightCheckBoxClicked(view: View) {
        val checked: Boolean = (view as CheckBox).isChecked
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = prefs.edit()
        editor.putBoolean(getString(R.string.sync_historical_weight), checked)
        editor.commit()
    }

    companion object


}
