/*
 * A dialog that lets the user pick which destinations receive one kind of health data from a fixed
 * set of sources, then stores that choice. The constructor marks every offered destination
 * unchecked, registers itself as the adapter's selection listener and, if the host is a
 * RunningDialog, tells it the dialog is shown. onCreate builds the list and the header. Each
 * adapter tap flips one entry in checkedStates and enables the confirm button only while something
 * is checked. Confirming turns the checked ids and the source ids into name lists, saves them
 * under the key picked by syncType, may raise a warning preference flag, then reports back through
 * the callback.
 */
package nl.tornebex.healthsync

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.util.SparseBooleanArray
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.core.content.res.ResourcesCompat
import nl.tornebex.healthsync.util.DestinationAdapter2
import nl.tornebex.healthsync.util.HuaweiHealthHelper
import nl.tornebex.healthsync.util.RunningDialog
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.SportSyncer
import nl.tornebex.healthsync.util.Utilities

/**
 * activity and adapter are nullable in the signature but are dereferenced with !! during
 * construction, so passing null for either throws before the dialog exists; callback is only
 * dereferenced when a button is pressed. syncType selects both the header text and the preference
 * key, and only the values 1300 through 1312 are handled.
 */
class SyncDestinationDialog(
    private val activity: Activity?,
    private val adapter: DestinationAdapter2?,
    private val syncSources: Array<Int>,
    private val syncDestinations: Array<Int>,
    private val syncType: Int,
    private val callback: SelectionCallback?
) : Dialog(activity!!), View.OnClickListener, DestinationAdapter2.SelectionListener {

    /**
     * These lateinit fields are assigned in onCreate; onDestinationSelected writes confirmButton,
     * so an adapter tap arriving before onCreate would throw on the uninitialised field.
     */
    private lateinit var confirmButton: Button
    private lateinit var cancelButton: Button
    private lateinit var selectionList: RecyclerView
    private lateinit var layoutManager: RecyclerView.LayoutManager
    /**
     * Keyed by destination id, not by list position. SparseBooleanArray.get returns false for an
     * absent key, so an id that was never put reads as unchecked, and duplicate ids share one
     * entry.
     */
    private val checkedStates = SparseBooleanArray() // Store checked states

    init {
        // signaling the hosting activity that the dialog is shown
        if (activity is RunningDialog) {
            activity.onDialogShown(this)
        }

        // Seeds every offered destination as unchecked, e.g. syncDestinations [23, 18] gives
        // {18=false, 23=false}.
        for (i in syncDestinations.indices) {
            checkedStates.put(syncDestinations[i], false)
        }

        SportSyncer.saveSelectedUaApp(activity!!)

        // Replaces whatever listener the shared adapter had, so taps from now on reach
        // onDestinationSelected of this instance.
        adapter!!.listener = this       // so the SelectionListener is implemented in this object

    }

    // callback used to inform the caller
    interface SelectionCallback {
        /**
         * Receives syncType on both confirm and cancel, so the receiver cannot tell from the
         * argument which button closed the dialog.
         */
        fun onSelectionDone(itemId: Int)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature has to run before setContentView; requesting a feature after
        // content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.sync_destination_selection)

        confirmButton = findViewById(R.id.select_destination_confirm_action)
        // Starts disabled and faded because checkedStates starts all false; onDestinationSelected
        // restores full alpha once any entry is checked.
        confirmButton.isEnabled = false
        confirmButton.alpha = 0.2f

        cancelButton = findViewById(R.id.select_destination_cancel_action)
        selectionList = findViewById(R.id.selection_list)
        layoutManager = LinearLayoutManager(activity)
        selectionList.layoutManager = layoutManager
        selectionList.adapter = adapter
        confirmButton.setOnClickListener(this)
        cancelButton.setOnClickListener(this)

        updateLabelsAndIcons()
    }

    /**
     * Maps each numeric id to the app key string passed to SyncSettings, then saves both lists
     * under the preference key chosen by syncType. Unknown ids are logged and dropped, so a list
     * can be shorter than its input. Example: source [2, 13] and destination [23] give
     * ["google_fit", "huawei_health"] and ["health_connect"]. For a syncType outside 1300 to 1312
     * nothing is saved. The returned value is always 0.
     */
    private fun saveSyncSelection(source: Array<Int>, destination: Array<Int>): Int {
        var resultCode = 0

        // convert sources to names
        val sourcesList = ArrayList<String>()

        // The source table covers fewer ids than the destination table: 14, 17, 18, 19 and 28 to
        // 32 appear only among destinations, so such an id passed as a source falls into the else
        // branch and is logged instead of saved.
        for (i in 0 until (source.size)) {
            when (source[i]) {
                2 -> {
                    sourcesList.add("google_fit")
                }

                23 -> {
                    sourcesList.add("health_connect")
                }

                1 -> {
                    sourcesList.add("samsung_health")
                }

                3 -> {
                    sourcesList.add("fitbit")
                }

                4 -> {
                    sourcesList.add("polar")
                }

                5 -> {
                    sourcesList.add("garmin")
                }

                6 -> {
                    sourcesList.add("withings")
                }

                7 -> {
                    sourcesList.add("suunto")
                }

                8 -> {
                    sourcesList.add("oura")
                }

                9 -> {
                    sourcesList.add("inbody")
                }

                10 -> {
                    sourcesList.add("strava")
                }

                11 -> {
                    sourcesList.add("fat_secret")
                }

                13 -> {
                    sourcesList.add("huawei_health")
                }

                16 -> {
                    sourcesList.add("diabetesm")
                }

                20 -> {
                    sourcesList.add("coros")
                }

                21 -> {
                    sourcesList.add("schrittmeister")
                }

                22 -> {
                    sourcesList.add("underarmour")
                }

                24 -> {
                    sourcesList.add("move-me")
                }

                25 -> {
                    sourcesList.add("med_m")
                }

                26 -> {
                    sourcesList.add("wahoo")
                }

                27 -> {
                    sourcesList.add("dexcom")
                }

                else -> {
                    // context is the Dialog's own context, built from the activity handed to the
                    // superclass constructor.
                    val message = "error: undefined sync source: ${source[i]}"
                    Utilities.logMessage(context, message)
                }
            }
        }

        // convert destinations to names
        val destinationsList = ArrayList<String>()

        // Names are appended in the order of the input array, so the saved destination list keeps
        // the order in which ids were offered.
        for (i in 0 until (destination.size)) {
            when (destination[i]) {
                2 -> {
                    destinationsList.add("google_fit")
                }

                18 -> {
                    destinationsList.add("google_drive")
                }

                1 -> {
                    destinationsList.add("samsung_health")
                }

                3 -> {
                    destinationsList.add("fitbit")
                }

                4 -> {
                    destinationsList.add("polar")
                }

                5 -> {
                    destinationsList.add("garmin")
                }

                6 -> {
                    destinationsList.add("withings")
                }

                7 -> {
                    destinationsList.add("suunto")
                }

                8 -> {
                    destinationsList.add("oura")
                }

                9 -> {
                    destinationsList.add("inbody")
                }

                10 -> {
                    destinationsList.add("strava")
                }

                11 -> {
                    destinationsList.add("fat_secret")
                }

                13 -> {
                    destinationsList.add("huawei_health")
                }

                19 -> {
                    destinationsList.add("huawei_drive")
                }

                16 -> {
                    destinationsList.add("diabetesm")
                }

                17 -> {
                    destinationsList.add("runalyze")
                }

                14 -> {
                    destinationsList.add("smashrun")
                }

                20 -> {
                    destinationsList.add("coros")
                }

                21 -> {
                    destinationsList.add("schrittmeister")
                }

                22 -> {
                    destinationsList.add("underarmour")
                }

                23 -> {
                    destinationsList.add("health_connect")
                }

                24 -> {
                    destinationsList.add("move-me")
                }

                25 -> {
                    destinationsList.add("med_m")
                }

                26 -> {
                    destinationsList.add("wahoo")
                }
                
                27 -> {
                    destinationsList.add("dexcom")
                }

                28 -> {
                    destinationsList.add("intervals_icu")
                }

                29 -> {
                    destinationsList.add("SURVONMD")
                }

                30 -> {
                    destinationsList.add("Selfloops")
                }

                31 -> {
                    destinationsList.add("CoachWatts")
                }

                32 -> {
                    destinationsList.add("TrainItAll")
                }

                else -> {
                    val message = "error: undefined sync destination: ${destination[i]}"
                    Utilities.logMessage(context, message)
                }
            }
        }

        // Each case writes one direction preference. The same syncType values drive the titles in
        // updateLabelsAndIcons, so adding a type means extending both when blocks.
        when (syncType) {
            1300 -> SyncSettings.saveSyncDirection(context, "weight_sync_direction", sourcesList, destinationsList)
            1301 -> SyncSettings.saveSyncDirection(context, "sleep_sync_direction", sourcesList, destinationsList)
            1302 -> SyncSettings.saveSyncDirection(context, "heart_rate_sync_direction", sourcesList, destinationsList)
            1303 -> SyncSettings.saveSyncDirection(context, "blood_pressure_sync_direction", sourcesList, destinationsList)
            1304 -> SyncSettings.saveSyncDirection(context, "nutrition_sync_direction", sourcesList, destinationsList)
            1305 -> SyncSettings.saveSyncDirection(context, "initialization_sync_direction", sourcesList, destinationsList)
            1306 -> SyncSettings.saveSyncDirection(context, "oxygen_saturation_sync_direction", sourcesList, destinationsList)
            1307 -> SyncSettings.saveSyncDirection(context, "blood_sugar_sync_direction", sourcesList, destinationsList)
            1308 -> SyncSettings.saveSyncDirection(context, "water_sync_direction", sourcesList, destinationsList)
            1309 -> SyncSettings.saveSyncDirection(context, "steps_sync_direction", sourcesList, destinationsList)
            1310 -> SyncSettings.saveSyncDirection(context, "activities_sync_direction", sourcesList, destinationsList)
            1311 -> SyncSettings.saveSyncDirection(context, "respiration_sync_direction", sourcesList, destinationsList)
            1312 -> SyncSettings.saveSyncDirection(context, "temperature_sync_direction", sourcesList, destinationsList)
        }

        return resultCode
    }

    /**
     * Fills the header: a singular or plural prompt by the number of offered destinations, a title
     * chosen by syncType, icons for up to four sources, and an overflow marker when there are
     * more.
     */
    private fun updateLabelsAndIcons() {

        val icon1 = findViewById<ImageView>(R.id.sync_source_icon1)
        val icon2 = findViewById<ImageView>(R.id.sync_source_icon2)
        val icon3 = findViewById<ImageView>(R.id.sync_source_icon3)
        val icon4 = findViewById<ImageView>(R.id.sync_source_icon4)
        val overflowIcon = findViewById<ImageView>(R.id.sync_source_overflow)
        val syncDestinationTitle = findViewById<TextView>(R.id.sync_destination_title)
        val selectDestinationTitle = findViewById<TextView>(R.id.select_destination_title)

        // With exactly one destination, or none, the singular prompt is used.
        if (syncDestinations.size > 1) {
            selectDestinationTitle.text =
                activity!!.getString(R.string.select_sync_destination_apps)
        } else {
            selectDestinationTitle.text =
                activity!!.getString(R.string.select_sync_destination_app)
        }

        when (syncType) {
            1300 -> syncDestinationTitle.text =
                activity!!.getString(R.string.select_weight_sync_direction)

            1301 -> syncDestinationTitle.text =
                activity!!.getString(R.string.select_sleep_sync_direction)

            1302 -> syncDestinationTitle.text =
                activity!!.getString(R.string.select_hr_sync_direction)

            1303 -> syncDestinationTitle.text =
                activity!!.getString(R.string.select_bp_sync_direction)

            1304 -> syncDestinationTitle.text =
                activity!!.getString(R.string.select_nutrition_sync_direction)

            1305 -> syncDestinationTitle.text =
                activity!!.getString(R.string.select_sync_direction)

            1306 -> syncDestinationTitle.text =
                activity!!.getString(R.string.select_os_sync_direction)

            1307 -> syncDestinationTitle.text =
                activity!!.getString(R.string.select_bs_sync_direction)

            1308 -> syncDestinationTitle.text =
                activity!!.getString(R.string.select_water_sync_direction)

            1309 -> syncDestinationTitle.text =
                activity!!.getString(R.string.select_step_sync_configuration)

            1310 -> syncDestinationTitle.text =
                activity!!.getString(R.string.select_activity_sync_configuration)

            1311 -> syncDestinationTitle.text =
                activity!!.getString(R.string.select_respiration_sync_direction)

            1312 -> syncDestinationTitle.text =
                activity!!.getString(R.string.select_temperature_sync_direction)
        }

        // show the icons of at most four sync sources
        for (i in syncSources.indices) {
            // Only indices 0 to 3 reach the icon slots, so the else branch of the inner when is
            // never reached from here.
            if (i < 4) {
                // Source ids 20 and 22 have names in saveSyncSelection but no drawable here, so
                // they yield null and their slot is left as the layout set it.
                val drawable = when (syncSources[i]) {
                    2 -> ResourcesCompat.getDrawable(activity!!.resources, R.drawable.google_fit, null)
                    1 -> ResourcesCompat.getDrawable(activity!!.resources, R.drawable.samsung_health, null)
                    3 -> ResourcesCompat.getDrawable(activity!!.resources, R.drawable.fitbit, null)
                    4 -> ResourcesCompat.getDrawable(activity!!.resources, R.drawable.polar_flow, null)
                    5 -> ResourcesCompat.getDrawable(activity!!.resources, R.drawable.garmin_connect, null)
                    6 -> ResourcesCompat.getDrawable(activity!!.resources, R.drawable.health_mate, null)
                    7 -> ResourcesCompat.getDrawable(activity!!.resources, R.drawable.suunto_rectangle, null)
                    8 -> ResourcesCompat.getDrawable(activity!!.resources, R.drawable.oura, null)
                    9 -> ResourcesCompat.getDrawable(activity!!.resources, R.drawable.inbody, null)
                    10 -> ResourcesCompat.getDrawable(activity!!.resources, R.drawable.strava, null)
                    11 -> ResourcesCompat.getDrawable(activity!!.resources, R.drawable.fatsecret, null)
                    16 -> ResourcesCompat.getDrawable(activity!!.resources, R.drawable.diabetesm, null)
                    13 -> ResourcesCompat.getDrawable(activity!!.resources, R.drawable.huawei_health_kit_icon, null)
                    21 -> ResourcesCompat.getDrawable(activity!!.resources, R.drawable.schrittmeister, null)
                    23 -> ResourcesCompat.getDrawable(activity!!.resources, R.mipmap.health_connect, null)
                    24 -> ResourcesCompat.getDrawable(activity!!.resources, R.drawable.moveme, null)
                    25 -> ResourcesCompat.getDrawable(activity!!.resources, R.drawable.medm, null)
                    26 -> ResourcesCompat.getDrawable(activity!!.resources, R.drawable.wahoo, null)
                    27 -> ResourcesCompat.getDrawable(activity!!.resources, R.drawable.dexcom, null)
                    else -> null
                }

                if (drawable != null) {

                    // Slot 0 only receives the drawable; slots 1 to 3 are also made visible, so
                    // their visibility otherwise stays whatever the layout gives them.
                    when (i) {
                        0 -> icon1.setImageDrawable(drawable)
                        1 -> {
                            icon2.setImageDrawable(drawable)
                            icon2.visibility = View.VISIBLE
                        }

                        2 -> {
                            icon3.setImageDrawable(drawable)
                            icon3.visibility = View.VISIBLE
                        }

                        3 -> {
                            icon4.setImageDrawable(drawable)
                            icon4.visibility = View.VISIBLE
                        }

                        else -> {
                            Utilities.logMessage(activity!!, "error, too many sources to show $i")
                        }
                    }

                }
            }
        }

        // Example: five sources show icons for the first four plus the overflow icon; four or
        // fewer hide it with GONE.
        if (syncSources.size > 4) {
            overflowIcon.visibility = View.VISIBLE
        } else {
            overflowIcon.visibility = View.GONE
        }
    }

    /**
     * Confirm collects the checked ids, saves the selection, possibly sets the warning flag, then
     * calls back; cancel only calls back. Both close the dialog.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.select_destination_confirm_action -> {

                val selectedDestinations = ArrayList<Int>()

                // check selections and write selected values to selectedDestinations
                for (i in syncDestinations.indices) {
                    // States are read by destination id in the order of syncDestinations, so the
                    // saved list keeps the offered order rather than the tap order.
                    val destination= syncDestinations[i]

                    // Check if the checkbox is checked using the SparseBooleanArray
                    if (checkedStates.get(destination)) {
                        selectedDestinations.add(destination)
                    }
                }

                // determine if Huawei Health was already enabled
                var healthKitWasEnabled: Boolean = false

                // Read before saveSyncSelection runs, so the later check can tell whether this
                // confirmation is what first put that key into use.
                if (SyncSettings.isAppUsed(context, "huawei_health")) {
                    healthKitWasEnabled = true
                }

                // check if the user was already warned about the Huawei Health preparations
                val syncControlPreferences = PreferenceManager.getDefaultSharedPreferences(context)
                val syncControlEditor = syncControlPreferences.edit()
                // Reads the "already warned" preference; this method only ever writes the separate
                // "warn" key, never this one.
                val hhUserDidPreparations = syncControlPreferences.getBoolean(context.getString(R.string.hh_already_warned_user_about_preparations), false)

                val selectedDestinationArray = selectedDestinations.toTypedArray()
                // The returned code is not used here; only the side effect of saving matters.
                saveSyncSelection(syncSources, selectedDestinationArray)

                // The flag is set only when all of these hold: the key was not in use before, the
                // user was not already warned, the key is in use after saving, activity is neither
                // null nor an InitializationActivity, import mode is off, and isHmsCoreUpToDate
                // returns false.
                if (!healthKitWasEnabled && !hhUserDidPreparations) {
                    // check if Huawei Health is now enabled
                    if (SyncSettings.isAppUsed(context, "huawei_health")) {

                        // check if we have to warn the user about preparations - not during initialization & only if activity is defined
                        if ((activity != null) && (activity !is InitializationActivity) && !Utilities.isImportMode()) {
                            // warn only if HMS Core is not up to date
                            if (HuaweiHealthHelper.isHmsCoreUpToDate(context) == false) {
                                syncControlEditor.putBoolean(
                                    context.getString(R.string.hh_warn_user_about_preparations),
                                    true
                                )
                                // commit writes synchronously, so the flag is stored before the
                                // callback below runs and can be read by whatever the callback
                                // triggers.
                                syncControlEditor.commit()
                            }
                        }
                    }
                }

                // Throws if no callback was given. Called after saving, so the receiver sees the
                // new settings.
                callback!!.onSelectionDone(syncType)
                this.dismiss()

            }

            R.id.select_destination_cancel_action -> {
                // Cancel saves nothing but still calls back with syncType, like confirm.
                callback!!.onSelectionDone(syncType)
                this.dismiss()
            }
        }
        // Runs for any clicked view, including ids not matched by the when above.
        this.dismiss()
    }

    /**
     * The argument is used directly as a key into checkedStates, which was seeded with destination
     * ids, so it flips only the entry with that key. A key that was never seeded starts from false
     * and becomes true, but the scan below only looks at seeded ids, so it cannot enable the
     * confirm button.
     */
    override fun onDestinationSelected(position: Int) {

        // Retrieve the current checked state
        val isChecked = checkedStates.get(position)

        // Update the SparseBooleanArray with the new state
        checkedStates.put(position, !isChecked)

        // Check if at least one checkbox is checked
        var isAnyChecked = false
        // Rescans every offered id on each tap instead of keeping a count; e.g. toggling 23 on and
        // then off in [23, 18] leaves both false and disables the button again.
        for (i in syncDestinations.indices) {
            val destination = syncDestinations[i]
            if (checkedStates.get(destination)) {
                isAnyChecked = true
            }
        }

        if (isAnyChecked) {
            // Alpha follows the enabled state, matching the faded disabled look set in onCreate.
            confirmButton.apply {
                isEnabled = true
                alpha = 1.0f
            }
        } else {
            confirmButton.apply {
                isEnabled = false
                alpha = 0.2f
            }
        }

    }

}
