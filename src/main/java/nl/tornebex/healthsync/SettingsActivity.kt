/*
 * Runs the settings screen and keeps each preference's summary text matched to the value stored in
 * the default SharedPreferences. onCreate puts a SettingsFragment into the settings container.
 * onResume registers the activity as a change listener and rewrites every summary through
 * refreshSummaries, and onPause unregisters it, so summaries react to changes only while the
 * screen is in the foreground. onSharedPreferenceChanged sends each changed key to the matching
 * update method, and a sync frequency change also reschedules sync. Each update method reads the
 * stored value, finds the Preference with the same key in the fragment, and picks a string or
 * array label for it.
 */
package nl.tornebex.healthsync

import android.content.SharedPreferences
import android.os.Bundle
import android.view.Menu
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import nl.tornebex.healthsync.util.Utilities

class SettingsActivity : AppCompatActivity(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in onCreate and read by every update method. Because it is lateinit, no summary can be
     * refreshed before onCreate has run; onResume always runs after it.
     */
    private lateinit var preferenceFragment: SettingsFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        preferenceFragment = SettingsFragment()
        // Uses the platform fragmentManager, not supportFragmentManager, so SettingsFragment must
        // be a platform fragment type for replace to accept it. Replace swaps out whatever the
        // container already holds, so after a recreation the field points at the fragment
        // committed here.
        this.fragmentManager.beginTransaction()
                .replace(R.id.settings_container, preferenceFragment)
                .commit()
    }

    /**
     * Returns true without inflating a menu resource, so the options menu gets no items.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    override fun onPause() {
        // Paired with the registration in onResume. A change made while paused fires no callback,
        // which is why onResume rebuilds every summary.
        PreferenceManager.getDefaultSharedPreferences(baseContext).unregisterOnSharedPreferenceChangeListener(this);
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        // Register before refreshing, so a value that a refresh writes back (see
        // updateSyncFrequencySummary) is also seen by the listener.
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(baseContext)
        sharedPrefs.registerOnSharedPreferenceChangeListener(this)

        refreshSummaries()
    }

    /**
     * Rewrites all fourteen summaries from the stored values, so changes made elsewhere while the
     * screen was paused are shown on return.
     */
    private fun refreshSummaries() {

        updateSyncFrequencySummary()
        updateStravaDistanceSummary()
        updateStravaActivityNamesSummary()
        updateStravaGpsSummary()
        updateWeightUnitSummary()
        updateTemperatureUnitSummary()
        updateWaterUnitSummary()
        updateDistanceUnitSummary()
        updateFitbitStepsSummary()
        updateShortSleepPeriodsSummary()
        updateErrorFitStepsSummary()
        updateSyncedShDataSummary()
        updateStepsToGfSummary()
        updateHistoricalDataSummary()
    }

    /**
     * Compares the key against each preference key in turn, and only the first match runs. A null
     * key or an unknown key matches no branch, so nothing is updated.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        if (key == getString(R.string.pref_sync_frequency_key)) {

            updateSyncFrequencySummary()

            // Only the frequency key has a side effect beyond text: it calls
            // Utilities.rescheduleSync with schedule false and resetProgressAndSchedule true.
            Utilities.rescheduleSync(this, schedule = false, resetProgressAndSchedule = true)
        } else if (key == getString(R.string.pref_short_sleep_periods_key)) {
            updateShortSleepPeriodsSummary()
        } else if (key == getString(R.string.pref_strava_distance_calculation_key)) {
            updateStravaDistanceSummary()
        } else if (key == getString(R.string.pref_strava_activity_names_key)) {
            updateStravaActivityNamesSummary()
        } else if (key == getString(R.string.pref_strava_with_gps_key)) {
            updateStravaGpsSummary()
        } else if (key == getString(R.string.pref_unit_of_measure_weight_key)) {
            updateWeightUnitSummary()
        } else if (key == getString(R.string.pref_unit_of_measure_temperature_key)) {
            updateTemperatureUnitSummary()
        } else if (key == getString(R.string.pref_unit_of_measure_water_key)) {
            updateWaterUnitSummary()
        } else if (key == getString(R.string.pref_unit_of_measure_distance_key)) {
            updateDistanceUnitSummary()
        } else if (key == getString(R.string.pref_sync_steps_to_gf_as_one_block)) {
            // This branch and the next two repeat the logic of updateStepsToGfSummary,
            // updateErrorFitStepsSummary and updateSyncedShDataSummary inline, passing resource
            // ids to setSummary instead of resolved strings. A text change must be made in both
            // places.
            val stepsBlockEnabled = sharedPreferences.getBoolean(getString(R.string.pref_sync_steps_to_gf_as_one_block), false)
            val stepSettingsPreference = preferenceFragment.findPreference(getString(R.string.pref_sync_steps_to_gf_as_one_block))
            if (stepsBlockEnabled && stepSettingsPreference != null) {
                stepSettingsPreference.setSummary(R.string.pref_sync_steps_to_gf_as_one_summ)
            } else if (stepSettingsPreference != null) {
                stepSettingsPreference.setSummary(R.string.pref_sync_steps_to_gf_detailed_summ)
            }
        } else if (key == getString(R.string.pref_error_fit_steps_key)) {
            // When the flag is true the summary is pref_error_fit_steps_off_summ, and when it is
            // false or absent it is pref_error_fit_steps_summ, the same mapping as
            // updateErrorFitStepsSummary.
            val errorFitStepsEnabled = sharedPreferences.getBoolean(getString(R.string.pref_error_fit_steps_key), false)
            val stepSettingsPreference = preferenceFragment.findPreference(getString(R.string.pref_error_fit_steps_key))
            if (errorFitStepsEnabled && stepSettingsPreference != null) {
                stepSettingsPreference.setSummary(R.string.pref_error_fit_steps_off_summ)
            } else if (stepSettingsPreference != null) {
                stepSettingsPreference.setSummary(R.string.pref_error_fit_steps_summ)
            }
        } else if (key == getString(R.string.pref_allow_synced_sh_data_key)) {
            val errorSynchShDataEnabled = sharedPreferences.getBoolean(getString(R.string.pref_allow_synced_sh_data_key), false)
            val stepSettingsPreference = preferenceFragment.findPreference(getString(R.string.pref_allow_synced_sh_data_key))
            if (errorSynchShDataEnabled && stepSettingsPreference != null) {
                stepSettingsPreference.setSummary(R.string.pref_allow_synced_sh_data_summ)
            } else if (stepSettingsPreference != null) {
                stepSettingsPreference.setSummary(R.string.pref_dont_allow_synced_sh_data_summ)
            }
        } else if (key == getString(R.string.pref_sync_fitbit_steps_without_intraday_key)) {
            updateFitbitStepsSummary()
        } else if (key == getString(R.string.pref_only_sync_historical_data_key)) {
            updateHistoricalDataSummary()
        }
    }

    /**
     * Maps the stored value to a label through two parallel arrays: position i in the values array
     * names label i in the entries array. For example, a stored value equal to the third entry of
     * the values gives index 2, and the third label is formatted into pref_sync_frequency_summ.
     */
    private fun updateSyncFrequencySummary() {

        // Update the summary based on the current sync preference value
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val currentSyncFrequencyValue = sharedPrefs.getString(getString(R.string.pref_sync_frequency_key), getString(R.string.pref_sync_frequency_default))
        val syncFrequencySettingsPreference = preferenceFragment.findPreference(getString(R.string.pref_sync_frequency_key))
        val syncFrequencyLabels = resources.getStringArray(R.array.pref_sync_frequency_entries)
        val syncFrequencyValues = resources.getStringArray(R.array.pref_sync_frequency_values)
        var index = syncFrequencyValues.indexOf(currentSyncFrequencyValue)

        // The range check catches a stored value that is not in the values array, for which
        // indexOf returns -1, and a values array longer than the labels array.
        if (index >= 0 && index < syncFrequencyLabels.size) {
            // do nothing
        } else {
            Utilities.logMessage(this, "strange issue with sync freq, index is " + index + " sync freq size: " + syncFrequencyLabels.size)
            // Falls back by position, not by looking up the default value. With 5 labels the index
            // becomes 4, the last one; with 9 labels it becomes 6.
            if (syncFrequencyLabels.size < 7) {
                index = syncFrequencyLabels.size - 1
            } else {
                index = 6
            }
            val editor = sharedPrefs.edit()
            // Overwrites the unknown stored value with the default, so the next read finds a
            // listed value.
            editor.putString(getString(R.string.pref_sync_frequency_key), getString(R.string.pref_sync_frequency_default))
            // commit writes at once. If the value actually changes while the listener is
            // registered, the write fires onSharedPreferenceChanged for this key, which calls this
            // method again and reschedules sync.
            editor.commit()
        }

        syncFrequencySettingsPreference?.setSummary(getString(R.string.pref_sync_frequency_summ, syncFrequencyLabels[index]))

    }

    private fun updateStravaGpsSummary() {

        // Update the summary based on the current Strava GPS preference value
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Defaults to true, so a missing key shows the with-GPS text.
        val currentStravaGpsValue = sharedPrefs.getBoolean(getString(R.string.pref_strava_with_gps_key), true)
        val stravaGpsPreference = preferenceFragment.findPreference(getString(R.string.pref_strava_with_gps_key))

        if (stravaGpsPreference != null) {
            if (currentStravaGpsValue) {
                stravaGpsPreference.setSummary(getString(R.string.pref_strava_with_gps_summ))
            } else {
                stravaGpsPreference.setSummary(getString(R.string.pref_strava_without_gps_summ))
            }
        }
    }

    private fun updateStravaDistanceSummary() {

        // Update the summary based on the current distance preference value
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Defaults to false, so a missing key shows the no-distance-calculation text.
        val currentStravaDistanceValue = sharedPrefs.getBoolean(getString(R.string.pref_strava_distance_calculation_key), false)
        val stravaDistancePreference = preferenceFragment.findPreference(getString(R.string.pref_strava_distance_calculation_key))

        if (stravaDistancePreference != null) {
            if (currentStravaDistanceValue) {
                stravaDistancePreference.setSummary(getString(R.string.pref_strava_distance_calculation_summ))
            } else {
                stravaDistancePreference.setSummary(getString(R.string.pref_no_strava_distance_calculation_summ))
            }
        }
    }

    private fun updateHistoricalDataSummary() {

        // Update the summary based on the current historical data preference value
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val currentSyncHistValue = sharedPrefs.getBoolean(getString(R.string.pref_only_sync_historical_data_key), false)
        val syncHistPreference = preferenceFragment.findPreference(getString(R.string.pref_only_sync_historical_data_key))

        // Both branches set the same title string, so only the summary follows the flag.
        if (currentSyncHistValue && syncHistPreference != null) {
            syncHistPreference.setTitle(getString(R.string.title_only_sync_historical_data_enabled))
            syncHistPreference.setSummary(getString(R.string.pref_only_sync_historical_data_summ))
        } else if (syncHistPreference != null) {
            syncHistPreference.setTitle(getString(R.string.title_only_sync_historical_data_enabled))
            syncHistPreference.setSummary(getString(R.string.pref_sync_daily_and_sync_historical_data_summ))
        }
    }

    private fun updateStravaActivityNamesSummary() {

        // Update the summary based on the current Strava preference value
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Defaults to true, so a missing key shows the detailed-names text.
        val currentStravaNamesValue = sharedPrefs.getBoolean(getString(R.string.pref_strava_activity_names_key), true)
        val stravaNamesPreference = preferenceFragment.findPreference(getString(R.string.pref_strava_activity_names_key))

        if (stravaNamesPreference != null) {
            if (currentStravaNamesValue) {
                stravaNamesPreference.setSummary(getString(R.string.pref_detailed_strava_activity_names_summ))
            } else {
                stravaNamesPreference.setSummary(getString(R.string.pref_only_strava_activity_names_summ))
            }
        }
    }

    private fun updateWeightUnitSummary() {

        // Update the summary based on the current sync preference value
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Weight, temperature, water and distance all follow one pattern: find the stored value in
        // the values array and show the label at the same position. For example, a stored value
        // equal to the second values entry shows the second entry label.
        val currentWeightUnitOfMeasureValue = sharedPrefs.getString(getString(R.string.pref_unit_of_measure_weight_key), getString(R.string.pref_unit_of_measure_weight_default))
        val weightUnitOfMeasurePreference = preferenceFragment.findPreference(getString(R.string.pref_unit_of_measure_weight_key))
        val weightUnitOfMeasureLabels = resources.getStringArray(R.array.pref_unit_of_measure_weight_entries)
        val weightUnitOfMeasureValues = resources.getStringArray(R.array.pref_unit_of_measure_weight_values)
        
        val index = weightUnitOfMeasureValues.asList().indexOf(currentWeightUnitOfMeasureValue)
        weightUnitOfMeasurePreference?.setSummary(weightUnitOfMeasureLabels[index])
        
    }

    private fun updateTemperatureUnitSummary() {
        // Update the summary based on the current sync preference value
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // When the key is absent, the value looked up is pref_unit_of_measure_weight_default,
        // searched for in the temperature values. The water and distance methods below do the
        // same.
        val currentTemperatureUnitOfMeasureValue = sharedPrefs.getString(getString(R.string.pref_unit_of_measure_temperature_key), getString(R.string.pref_unit_of_measure_weight_default))
        val temperatureUnitOfMeasurePreference = preferenceFragment.findPreference(getString(R.string.pref_unit_of_measure_temperature_key))
        val temperatureUnitOfMeasureLabels = resources.getStringArray(R.array.pref_unit_of_measure_temperature_entries)
        val temperatureUnitOfMeasureValues = resources.getStringArray(R.array.pref_unit_of_measure_temperature_values)

        val index = temperatureUnitOfMeasureValues.asList().indexOf(currentTemperatureUnitOfMeasureValue)
        temperatureUnitOfMeasurePreference?.setSummary(temperatureUnitOfMeasureLabels[index])
    }
    
    private fun updateWaterUnitSummary() {

        // Update the summary based on the current sync preference value
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val currentWaterUnitOfMeasureValue = sharedPrefs.getString(getString(R.string.pref_unit_of_measure_water_key), getString(R.string.pref_unit_of_measure_weight_default))
        val waterUnitOfMeasurePreference = preferenceFragment.findPreference(getString(R.string.pref_unit_of_measure_water_key))
        val waterUnitOfMeasureLabels = resources.getStringArray(R.array.pref_unit_of_measure_water_intake_entries)
        val waterUnitOfMeasureValues = resources.getStringArray(R.array.pref_unit_of_measure_water_intake_values)

        val index = waterUnitOfMeasureValues.asList().indexOf(currentWaterUnitOfMeasureValue)
        waterUnitOfMeasurePreference?.setSummary(waterUnitOfMeasureLabels[index])
    }

    private fun updateDistanceUnitSummary() {

        // Update the summary based on the current sync preference value
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val currentDistanceUnitOfMeasureValue = sharedPrefs.getString(getString(R.string.pref_unit_of_measure_distance_key), getString(R.string.pref_unit_of_measure_weight_default))
        val distanceUnitOfMeasurePreference = preferenceFragment.findPreference(getString(R.string.pref_unit_of_measure_distance_key))
        val distanceUnitOfMeasureLabels = resources.getStringArray(R.array.pref_unit_of_measure_distance_entries)
        val distanceUnitOfMeasureValues = resources.getStringArray(R.array.pref_unit_of_measure_distance_values)

        val index = distanceUnitOfMeasureValues.asList().indexOf(currentDistanceUnitOfMeasureValue)
        distanceUnitOfMeasurePreference?.setSummary(distanceUnitOfMeasureLabels[index])
    }

    private fun updateFitbitStepsSummary() {

        // Update the summary based on the current sync preference value
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Defaults to false, so a missing key shows the with-intraday text.
        val currentFitbitStepsWithoutIntraday = sharedPrefs.getBoolean(getString(R.string.pref_sync_fitbit_steps_without_intraday_key), false)
        val fitbitStepsPreference = preferenceFragment.findPreference(getString(R.string.pref_sync_fitbit_steps_without_intraday_key))

        if (fitbitStepsPreference != null) {
            if (currentFitbitStepsWithoutIntraday) {
                fitbitStepsPreference.setSummary(getString(R.string.pref_sync_fitbit_steps_without_intraday_summ))
            } else {
                fitbitStepsPreference.setSummary(getString(R.string.pref_sync_fitbit_steps_with_intraday_summ))
            }
        }
    }

    private fun updateShortSleepPeriodsSummary() {

        // Update the summary based on the current sync preference value
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Falls back to the literal "1", which is then found in the short-sleep values array with
        // Array.indexOf.
        val currentShortSleepPeriodsValue = sharedPrefs.getString(getString(R.string.pref_short_sleep_periods_key), "1")
        val shortSleepPeriodsPreference = preferenceFragment.findPreference(getString(R.string.pref_short_sleep_periods_key))
        val shortSleepPeriodsLabels = resources.getStringArray(R.array.pref_sync_short_sleep_periods_entries)
        val shortSleepPeriodsValues = resources.getStringArray(R.array.pref_sync_short_sleep_periods_values)

        val index = shortSleepPeriodsValues.indexOf(currentShortSleepPeriodsValue)
        shortSleepPeriodsPreference?.setSummary(shortSleepPeriodsLabels[index])
    }

    private fun updateStepsToGfSummary() {

        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // The key string has no _key suffix, unlike its neighbours; it is the same key that
        // onSharedPreferenceChanged tests for this preference.
        val stepsBlockEnabled = sharedPrefs.getBoolean(getString(R.string.pref_sync_steps_to_gf_as_one_block), false)
        val stepSettingsPreference = preferenceFragment.findPreference(getString(R.string.pref_sync_steps_to_gf_as_one_block))
        if (stepsBlockEnabled && stepSettingsPreference != null) {
            stepSettingsPreference.setSummary(getString(R.string.pref_sync_steps_to_gf_as_one_summ))
        } else if (stepSettingsPreference != null) {
           stepSettingsPreference.setSummary(getString(R.string.pref_sync_steps_to_gf_detailed_summ))
        }
    }

    private fun updateErrorFitStepsSummary() {

        // Update the summary based on the current sync preference value
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val errorFitStepsEnabled = sharedPrefs.getBoolean(getString(R.string.pref_error_fit_steps_key), false)
        val stepSettingsPreference = preferenceFragment.findPreference(getString(R.string.pref_error_fit_steps_key))
        // Enabled maps to the "_off" summary, matching the inline branch in
        // onSharedPreferenceChanged.
        if (errorFitStepsEnabled && stepSettingsPreference != null) {
            stepSettingsPreference.setSummary(getString(R.string.pref_error_fit_steps_off_summ))
        } else if (stepSettingsPreference != null) {
            stepSettingsPreference.setSummary(getString(R.string.pref_error_fit_steps_summ))
        }
    }

    private fun updateSyncedShDataSummary() {

        // Update the summary based on the current sync preference value
        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val syncShDataEnabled = sharedPrefs.getBoolean(getString(R.string.pref_allow_synced_sh_data_key), false)
        val stepSettingsPreference = preferenceFragment.findPreference(getString(R.string.pref_allow_synced_sh_data_key))
        // Defaults to false, so a missing key shows the dont-allow text.
        if (syncShDataEnabled && stepSettingsPreference != null) {
            stepSettingsPreference.setSummary(getString(R.string.pref_allow_synced_sh_data_summ))
        } else if (stepSettingsPreference != null) {
            stepSettingsPreference.setSummary(getString(R.string.pref_dont_allow_synced_sh_data_summ))
        }
    }
}
