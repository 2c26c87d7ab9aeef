package nl.tornebex.healthsync

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import nl.tornebex.healthsync.util.DestinationAdapter2
import nl.tornebex.healthsync.util.RunningDialog
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.SyncSourceAdapter

/**
 * The first-run setup: the user picks the apps to sync from and their destinations (stored as the
 * initialization sync direction), connects the first chosen source on its screen, which returns here
 * while the setup runs, and finishes: every data type's direction takes the chosen sources and the
 * destinations that can store that type, those data types are synced, and the main screen opens.
 */
class InitializationActivity : AppCompatActivity(), SyncSourceAdapter.SourceSelectionListener,
    SyncDestinationDialog.SelectionCallback, RunningDialog {

    private val selectedSources = LinkedHashSet<Int>()
    private var currentDialog: Dialog? = null
    private lateinit var chooseDestinations: Button
    private lateinit var finishButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PreferenceManager.getDefaultSharedPreferences(this).edit()
            .putBoolean(getString(R.string.initialization_running), true).commit()
        SyncSettings.prepareSync(this)
        setContentView(R.layout.activity_initialization)
        val sourceList = findViewById<RecyclerView>(R.id.init_source_list)
        sourceList.layoutManager = LinearLayoutManager(this)
        sourceList.adapter = SyncSourceAdapter(this, findViewById(R.id.init_root), SOURCES, this, false)
        chooseDestinations = findViewById(R.id.init_choose_destinations)
        chooseDestinations.setOnClickListener { showDestinations() }
        finishButton = findViewById(R.id.init_finish)
        finishButton.setOnClickListener { finishSetup() }
        finishButton.isEnabled = SyncSettings.getSyncDestinations(this, INIT_DIRECTION).isNotEmpty()
    }

    override fun onDestroy() {
        currentDialog?.dismiss()
        super.onDestroy()
    }

    override fun onSourceSelected(position: Int) {
        if (!selectedSources.remove(position)) selectedSources.add(position)
        chooseDestinations.isEnabled = selectedSources.isNotEmpty()
    }

    override fun canSelectSource(position: Int): Boolean = true

    override fun onDialogShown(dialog: Dialog) {
        currentDialog = dialog
    }

    private fun showDestinations() {
        val destinations = DESTINATIONS.filter { it !in selectedSources }.toTypedArray()
        SyncDestinationDialog(this, DestinationAdapter2(this, destinations, null), selectedSources.toTypedArray(),
            destinations, 1305, this).show()
    }

    /** With destinations chosen, the first chosen source's connection screen opens. */
    override fun onSelectionDone(itemId: Int) {
        finishButton.isEnabled = SyncSettings.getSyncDestinations(this, INIT_DIRECTION).isNotEmpty()
        val screen = selectedSources.firstOrNull()?.let { connectionScreen(it) }
        if (finishButton.isEnabled && screen != null) {
            startActivity(Intent(this, screen))
        }
    }

    private fun finishSetup() {
        val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
        for ((direction, syncKey) in DIRECTIONS) {
            SyncSettings.setDefaultSyncDirection(this, INIT_DIRECTION, direction)
            if (SyncSettings.getSyncFroms(this, direction).isNotEmpty()
                && SyncSettings.getSyncDestinations(this, direction).isNotEmpty()) {
                editor.putBoolean(getString(syncKey), true)
            }
        }
        editor.putInt(getString(R.string.initialization), 99)
        editor.putBoolean(getString(R.string.initialization_running), false)
        editor.commit()
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }

    private fun connectionScreen(source: Int): Class<out Activity>? = when (source) {
        1 -> SamsungHealthActivity::class.java
        2 -> GoogleFitActivity::class.java
        3 -> FitbitActivity::class.java
        4 -> PolarActivity::class.java
        5 -> GarminActivity::class.java
        7 -> SuuntoActivity::class.java
        9 -> InBodyActivity::class.java
        10 -> StravaActivity::class.java
        11 -> FatSecretActivity::class.java
        13 -> HuaweiHealthCloudActivity::class.java
        16 -> DiabetesMActivity::class.java
        20 -> CorosActivity::class.java
        21 -> SchrittmeisterActivity::class.java
        22 -> UAActivity::class.java
        23 -> HealthConnectActivity::class.java
        24 -> MoveMeActivity::class.java
        25 -> MedMActivity::class.java
        26 -> WahooActivity::class.java
        27 -> DexcomActivity::class.java
        else -> null
    }

    companion object {
        private const val INIT_DIRECTION = "initialization_sync_direction"

        /** The sources the setup offers (the ids SyncSourceAdapter and SyncDestinationDialog know). */
        private val SOURCES = arrayOf(1, 2, 23, 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 16, 20, 21, 22, 24, 25, 26, 27)

        /** The destinations that SyncDestinationDialog knows. */
        private val DESTINATIONS = arrayOf(1, 2, 23, 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 14, 16, 17, 18, 19, 20, 21, 22,
            24, 25, 26, 27, 28, 29, 30, 31, 32)

        /** Each data type's direction and the setting that turns its sync on. */
        private val DIRECTIONS = listOf(
            "steps_sync_direction" to R.string.sync_steps_phone,
            "activities_sync_direction" to R.string.sync_exercise,
            "weight_sync_direction" to R.string.sync_weight,
            "sleep_sync_direction" to R.string.sync_sleep,
            "heart_rate_sync_direction" to R.string.sync_hr,
            "blood_pressure_sync_direction" to R.string.sync_blood_pressure,
            "blood_sugar_sync_direction" to R.string.sync_blood_sugar,
            "oxygen_saturation_sync_direction" to R.string.sync_oxygen_saturation,
            "nutrition_sync_direction" to R.string.sync_nutrition,
            "water_sync_direction" to R.string.sync_water,
            "respiration_sync_direction" to R.string.sync_respiration,
            "temperature_sync_direction" to R.string.sync_temperature,
        )
    }
}
