package nl.tornebex.healthsync

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import java.text.DateFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import nl.tornebex.healthsync.util.HealthConnectWriter
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.Utilities
import viewmodel.HcExportViewModelFactory
import viewmodel.MainViewModel

/**
 * Screen that chooses which Health Connect data types are exported. Each option is a boolean
 * preference, and the "hc_export_sync_direction" configuration from "health_connect" to
 * "google_drive" is kept present while any option is on.
 */
class HCExportActivity : AppCompatActivity() {
    /**
     * Created lazily through the factory below, which passes in the application and the shared
     * status store.
     */
    private val viewModel: MainViewModel by viewModels {
        this.createViewModelFactory()
    }

    /**
     * Initialized only when the Health Connect SDK is available. Accessing hcRequestPermissions or
     * healthConnectClient without that check throws UninitializedPropertyAccessException.
     */
    private lateinit var hcRequestPermissions: ActivityResultLauncher<Set<String>>
    /**
     * A non-null value means a permissions or background-sync dialog is tracked as showing.
     * handleHcError opens a new one only while this is null, which prevents stacking dialogs on
     * repeated error updates.
     */
    @Volatile private var permissionsDialog: Dialog? = null
    private lateinit var healthConnectClient: HealthConnectClient
    private lateinit var sharedPrefs: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hc_export)

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)

        // Gets the Health Connect client instance for this app's context. if available
        if (HealthConnectClient.SDK_AVAILABLE == HealthConnectClient.getSdkStatus(this)) {
            Utilities.log(this, "HC is available")
            // The contract used to request health permissions using the permission controller.
            val requestPermissionActivityContract = PermissionController.createRequestPermissionResultContract()

            healthConnectClient = HealthConnectClient.getOrCreate(this)

            // registerForActivityResult must be called before the activity reaches STARTED, which
            // is why registration happens here in onCreate and not when the dialog asks for
            // permissions.
            hcRequestPermissions =
                registerForActivityResult(requestPermissionActivityContract) { granted ->
                    handlePermissionResult(granted)
                }
        } else {
            Utilities.log(this, "HC is not available")
        }

        // Check if HC export is already set up, if not, reset the export state
        val direction = "health_connect"
        // When no export direction exists, leftover export state is reset so a later setup starts
        // from scratch.
        val hcExportPresent = SyncSettings.hasDirection(this, "hc_export_sync_direction", direction)
        if (!hcExportPresent) {
            Utilities.log(this, "hc export not present")
            HealthConnectWriter(this).resetExportState()
        }

        //Shows Running Progress Indicator
        viewModel.getBatteryDialogFlag().observe(this) { show ->
            updateExportRunningIndicator(show)
        }

        // Health Connect errors from the view model may open the permissions dialog; see
        // handleHcError.
        viewModel.getHealthConnectError().observe(this, Observer<Boolean> { hcError ->
            handleHcError(hcError)
        })
    }

    override fun onResume() {
        super.onResume()
        Utilities.log(this, "onResume")

        // create or delete the export configuration based on the enabled export options
        syncExportDirection()
        //Set sync checkboxes
        arrangeExportFeatures()

        updateLastSyncText()

        // Drops any dialog still tracked, for example after returning from Health Connect settings
        // through the neutral button. This runs before refreshAllConnectionStatus so
        // permissionsDialog is null again and handleHcError may show a fresh dialog if the refresh
        // reports an error.
        if (permissionsDialog != null) {
           try {
               permissionsDialog?.dismiss()
               permissionsDialog = null
           } catch (_: Exception) {
               // nothing to do
           }
        }
        // Triggers a fresh status check whose error result can reopen the permissions dialog.
        viewModel.refreshAllConnectionStatus()

        val hcExportExplanation = findViewById<TextView>(R.id.hc_export_explanation)
        // The explanation text depends on whether the background-read permission was recorded as
        // granted in handlePermissionResult.
        val inBackground = sharedPrefs.getBoolean(getString(R.string.sync_hc_in_background),false)
        if (inBackground) {
            hcExportExplanation.text = getString(R.string.hc_export_explanation_background_sync)
        } else {
            hcExportExplanation.text = getString(R.string.hc_export_explanation_no_background_sync)
        }

        // Item listener for Export Now ImageButton
        val exportNowButton = findViewById<ImageButton>(R.id.button_hc_export_now)
        // Re-registering on each resume replaces the previous listener, so clicks are never
        // handled twice.
        exportNowButton.setOnClickListener {
            onExportNowClicked(it)
        }
    }

    private fun updateLastSyncText() {
        val dateFormatter = DateFormat.getDateTimeInstance()
        val exportNowImageButton = findViewById<TextView>(R.id.button_hc_export_now_text)

        //if export has been done, set the last sync time
        val lastHCtoGoogleDriveSync: Long = sharedPrefs.getLong((getString(R.string.last_hc_to_drive_sync)), 0)
        // 0 means no export yet, and the button text is then left as laid out.
        if (lastHCtoGoogleDriveSync > 0) {
            exportNowImageButton.text = dateFormatter.format(lastHCtoGoogleDriveSync)
        }
    }

    // Checkbox listener for middle level "Export Health data" option steps
    fun onStepsCheckBoxClicked(view: View) {
        // Is the view now checked?
        val checked = (view as CheckBox).isChecked

        // commit() blocks until the value is written, and the direction check and the background
        // removal below both read this key.
        val sharedPrefsEdit = sharedPrefs.edit()
        sharedPrefsEdit.putBoolean(getString(R.string.sync_hc_steps), checked)
        sharedPrefsEdit.commit()
        if (checked)
        {
            // create initial export configuration if none yet present
            syncExportDirection()

            // Show dialog with two options
            if (hasUncheckedSyncOption()) {
                val dialog = AlertDialog.Builder(this, R.style.AlertDialogMaterialStyle).create()
                dialog.setMessage(getString(R.string.more_sync_exports_can_be_enabled_message))
                dialog.setTitle(getString(R.string.more_sync_exports_can_be_enabled_title))
                // With this statement you replace the default alert icon with your own icon
                dialog.setIcon(R.mipmap.ic_launcher)

                // Enables every option, then refreshes status so it reflects the full set rather
                // than the single box just clicked.
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.enable_all_button_text)) { _, _ ->
                    enableAllSyncCheckBoxes()
                    dialog.cancel()
                    viewModel.refreshAllConnectionStatus()
                }

                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dont_enable_all_button_text)) { _, _ ->
                    dialog.cancel()

                    viewModel.refreshAllConnectionStatus()
                }

                dialog.show()
            }
            else
            {
                viewModel.refreshAllConnectionStatus()
            }
        }
        else
        {
            // Unchecking never shows a dialog; the direction is dropped off the main thread only
            // when all twelve options are now off.
            lifecycleScope.launch(Dispatchers.IO) {
                // check if all checkboxes are unchecked and if so remove the direction from config
                removeExportConfigIfNoneChecked()
            }
        }
    }

    // Checkbox listener for middle level "Export Health data" option exercise
    fun onExerciseCheckBoxClicked(view: View) {
        // Is the view now checked?
        val checked = (view as CheckBox).isChecked

        // Same flow as the steps handler, for the exercise option.
        val sharedPrefsEdit = sharedPrefs.edit()
        sharedPrefsEdit.putBoolean(getString(R.string.sync_hc_exercise), checked)
        sharedPrefsEdit.commit()
        if (checked)
        {
            // create initial export configuration if none yet present
            syncExportDirection()

                // Show dialog with two options
                if (hasUncheckedSyncOption()) {
                    val dialog = AlertDialog.Builder(this, R.style.AlertDialogMaterialStyle).create()
                    dialog.setMessage(getString(R.string.more_sync_exports_can_be_enabled_message))
                    dialog.setTitle(getString(R.string.more_sync_exports_can_be_enabled_title))
                    // With this statement you replace the default alert icon with your own icon
                    dialog.setIcon(R.mipmap.ic_launcher)

                    dialog.setButton(
                        DialogInterface.BUTTON_POSITIVE,
                        getString(R.string.enable_all_button_text)
                    ) { _, _ ->
                        enableAllSyncCheckBoxes()
                        dialog.cancel()

                        viewModel.refreshAllConnectionStatus()
                    }

                    dialog.setButton(
                        DialogInterface.BUTTON_NEGATIVE,
                        getString(R.string.dont_enable_all_button_text)
                    ) { _, _ ->

                        dialog.cancel()

                        viewModel.refreshAllConnectionStatus()
                    }

                    dialog.show()
                } else {
                    viewModel.refreshAllConnectionStatus()
                }
            }
            else
            {
                lifecycleScope.launch(Dispatchers.IO) {
                    // check if all checkboxes are unchecked and if so remove the direction from config
                    removeExportConfigIfNoneChecked()
                }            }

    }

    // Checkbox listener for middle level "Export Health data" option sleep
    fun onSleepCheckBoxClicked(view: View) {
        // Is the view now checked?
        val checked = (view as CheckBox).isChecked

        // Same flow as the steps handler, for the sleep option.
        val sharedPrefsEdit = sharedPrefs.edit()
        sharedPrefsEdit.putBoolean(getString(R.string.sync_hc_sleep), checked)
        sharedPrefsEdit.commit()
        if (checked)
        {
            // create initial export configuration if none yet present
            syncExportDirection()

            // Show dialog with two options
            if (hasUncheckedSyncOption()) {
                val dialog = AlertDialog.Builder(this, R.style.AlertDialogMaterialStyle).create()
                dialog.setMessage(getString(R.string.more_sync_exports_can_be_enabled_message))
                dialog.setTitle(getString(R.string.more_sync_exports_can_be_enabled_title))
                // With this statement you replace the default alert icon with your own icon
                dialog.setIcon(R.mipmap.ic_launcher)

                dialog.setButton(
                    DialogInterface.BUTTON_POSITIVE,
                    getString(R.string.enable_all_button_text)
                ) { _, _ ->
                    enableAllSyncCheckBoxes()
                    dialog.cancel()

                    viewModel.refreshAllConnectionStatus()
                }

                dialog.setButton(
                    DialogInterface.BUTTON_NEGATIVE,
                    getString(R.string.dont_enable_all_button_text)
                ) { _, _ ->
                    dialog.cancel()

                    viewModel.refreshAllConnectionStatus()
                }

                dialog.show()
            } else {
                viewModel.refreshAllConnectionStatus()
            }
        }
        else
        {
            lifecycleScope.launch(Dispatchers.IO) {
                // check if all checkboxes are unchecked and if so remove the direction from config
                removeExportConfigIfNoneChecked()
            }
        }

    }

    // Checkbox listener for middle level "Export Health data" option Heart Rate
    fun onHRCheckBoxClicked(view: View) {
        // Is the view now checked?
        val checked = (view as CheckBox).isChecked

        // Same flow as the steps handler, for the heart rate option.
        val sharedPrefsEdit = sharedPrefs.edit()
        sharedPrefsEdit.putBoolean(getString(R.string.sync_hc_hr), checked)
        sharedPrefsEdit.commit()
        if (checked)
        {
            // create initial export configuration if none yet present
            syncExportDirection()

            // Show dialog with two options
            if (hasUncheckedSyncOption()) {
                val dialog = AlertDialog.Builder(this, R.style.AlertDialogMaterialStyle).create()
                dialog.setMessage(getString(R.string.more_sync_exports_can_be_enabled_message))
                dialog.setTitle(getString(R.string.more_sync_exports_can_be_enabled_title))
                // With this statement you replace the default alert icon with your own icon
                dialog.setIcon(R.mipmap.ic_launcher)

                dialog.setButton(
                    DialogInterface.BUTTON_POSITIVE,
                    getString(R.string.enable_all_button_text)
                ) { _, _ ->
                    enableAllSyncCheckBoxes()
                    dialog.cancel()

                    viewModel.refreshAllConnectionStatus()
                }

                dialog.setButton(
                    DialogInterface.BUTTON_NEGATIVE,
                    getString(R.string.dont_enable_all_button_text)
                ) { _, _ ->
                    dialog.cancel()

                    viewModel.refreshAllConnectionStatus()
                }

                dialog.show()
            } else {
                viewModel.refreshAllConnectionStatus()
            }
        }
        else
        {
            lifecycleScope.launch(Dispatchers.IO) {
                // check if all checkboxes are unchecked and if so remove the direction from config
                removeExportConfigIfNoneChecked()
            }
        }

    }

    // Checkbox listener for middle level "Export Health data" option Oxygen Saturation
    fun onOSCheckBoxClicked(view: View) {
        // Is the view now checked?
        val checked = (view as CheckBox).isChecked

        // Same flow as the steps handler, for the oxygen saturation option.
        val sharedPrefsEdit = sharedPrefs.edit()
        sharedPrefsEdit.putBoolean(getString(R.string.sync_hc_oxygen_saturation), checked)
        sharedPrefsEdit.commit()
        if (checked)
        {
            // create initial export configuration if none yet present
            syncExportDirection()

            // Show dialog with two options
            if (hasUncheckedSyncOption()) {
                val dialog = AlertDialog.Builder(this, R.style.AlertDialogMaterialStyle).create()
                dialog.setMessage(getString(R.string.more_sync_exports_can_be_enabled_message))
                dialog.setTitle(getString(R.string.more_sync_exports_can_be_enabled_title))
                // With this statement you replace the default alert icon with your own icon
                dialog.setIcon(R.mipmap.ic_launcher)

                dialog.setButton(
                    DialogInterface.BUTTON_POSITIVE,
                    getString(R.string.enable_all_button_text)
                ) { _, _ ->
                    enableAllSyncCheckBoxes()
                    dialog.cancel()

                    viewModel.refreshAllConnectionStatus()
                }

                dialog.setButton(
                    DialogInterface.BUTTON_NEGATIVE,
                    getString(R.string.dont_enable_all_button_text)
                ) { _, _ ->
                    dialog.cancel()

                    viewModel.refreshAllConnectionStatus()
                }

                dialog.show()
            } else {
                viewModel.refreshAllConnectionStatus()
            }
        }
        else
        {
            lifecycleScope.launch(Dispatchers.IO) {
                // check if all checkboxes are unchecked and if so remove the direction from config
                removeExportConfigIfNoneChecked()
            }
        }

    }

    // Checkbox listener for middle level "Export Health data" option blood pressure
    fun onBPCheckBoxClicked(view: View) {
        // Is the view now checked?
        val checked = (view as CheckBox).isChecked

        // Same flow as the steps handler, for the blood pressure option.
        val sharedPrefsEdit = sharedPrefs.edit()
        sharedPrefsEdit.putBoolean(getString(R.string.sync_hc_blood_pressure), checked)
        sharedPrefsEdit.commit()
        if (checked)
        {
            // create initial export configuration if none yet present
            syncExportDirection()

            // Show dialog with two options
            if (hasUncheckedSyncOption()) {
                val dialog = AlertDialog.Builder(this, R.style.AlertDialogMaterialStyle).create()
                dialog.setMessage(getString(R.string.more_sync_exports_can_be_enabled_message))
                dialog.setTitle(getString(R.string.more_sync_exports_can_be_enabled_title))
                // With this statement you replace the default alert icon with your own icon
                dialog.setIcon(R.mipmap.ic_launcher)

                dialog.setButton(
                    DialogInterface.BUTTON_POSITIVE,
                    getString(R.string.enable_all_button_text)
                ) { _, _ ->
                    enableAllSyncCheckBoxes()
                    dialog.cancel()

                    viewModel.refreshAllConnectionStatus()
                }

                dialog.setButton(
                    DialogInterface.BUTTON_NEGATIVE,
                    getString(R.string.dont_enable_all_button_text)
                ) { _, _ ->
                    dialog.cancel()

                    viewModel.refreshAllConnectionStatus()
                }

                dialog.show()
            } else {
                viewModel.refreshAllConnectionStatus()
            }
        }
        else
        {
            lifecycleScope.launch(Dispatchers.IO) {
                // check if all checkboxes are unchecked and if so remove the direction from config
                removeExportConfigIfNoneChecked()
            }
        }

    }

    // Checkbox listener for middle level "Export Health data" option blood sugar
    fun onBSCheckBoxClicked(view: View) {
        // Is the view now checked?
        val checked = (view as CheckBox).isChecked

        // Same flow as the steps handler, for the blood sugar option.
        val sharedPrefsEdit = sharedPrefs.edit()
        sharedPrefsEdit.putBoolean(getString(R.string.sync_hc_blood_sugar), checked)
        sharedPrefsEdit.commit()
        if (checked)
        {
            // create initial export configuration if none yet present
            syncExportDirection()

            // Show dialog with two options
            if (hasUncheckedSyncOption()) {
                val dialog = AlertDialog.Builder(this, R.style.AlertDialogMaterialStyle).create()
                dialog.setMessage(getString(R.string.more_sync_exports_can_be_enabled_message))
                dialog.setTitle(getString(R.string.more_sync_exports_can_be_enabled_title))
                // With this statement you replace the default alert icon with your own icon
                dialog.setIcon(R.mipmap.ic_launcher)

                dialog.setButton(
                    DialogInterface.BUTTON_POSITIVE,
                    getString(R.string.enable_all_button_text)
                ) { _, _ ->
                    enableAllSyncCheckBoxes()
                    dialog.cancel()

                    viewModel.refreshAllConnectionStatus()
                }

                dialog.setButton(
                    DialogInterface.BUTTON_NEGATIVE,
                    getString(R.string.dont_enable_all_button_text)
                ) { _, _ ->
                    dialog.cancel()

                    viewModel.refreshAllConnectionStatus()
                }

                dialog.show()
            } else {
                viewModel.refreshAllConnectionStatus()
            }
        }
        else
        {
            lifecycleScope.launch(Dispatchers.IO) {
                // check if all checkboxes are unchecked and if so remove the direction from config
                removeExportConfigIfNoneChecked()
            }
        }

    }

    // Checkbox listener for middle level "Export Health data" option weight
    fun onWeightCheckBoxClicked(view: View) {
        // Is the view now checked?
        val checked = (view as CheckBox).isChecked

        // Same flow as the steps handler, for the weight option.
        val sharedPrefsEdit = sharedPrefs.edit()
        sharedPrefsEdit.putBoolean(getString(R.string.sync_hc_weight), checked)
        sharedPrefsEdit.commit()
        if (checked)
        {
            // create initial export configuration if none yet present
            syncExportDirection()

            // Show dialog with two options
            if (hasUncheckedSyncOption()) {
                val dialog = AlertDialog.Builder(this, R.style.AlertDialogMaterialStyle).create()
                dialog.setMessage(getString(R.string.more_sync_exports_can_be_enabled_message))
                dialog.setTitle(getString(R.string.more_sync_exports_can_be_enabled_title))
                // With this statement you replace the default alert icon with your own icon
                dialog.setIcon(R.mipmap.ic_launcher)

                dialog.setButton(
                    DialogInterface.BUTTON_POSITIVE,
                    getString(R.string.enable_all_button_text)
                ) { _, _ ->
                    enableAllSyncCheckBoxes()
                    dialog.cancel()

                    viewModel.refreshAllConnectionStatus()
                }

                dialog.setButton(
                    DialogInterface.BUTTON_NEGATIVE,
                    getString(R.string.dont_enable_all_button_text)
                ) { _, _ ->
                    dialog.cancel()

                    viewModel.refreshAllConnectionStatus()
                }

                dialog.show()
            } else {
                viewModel.refreshAllConnectionStatus()
            }
        }
        else
        {
            lifecycleScope.launch(Dispatchers.IO) {
                // check if all checkboxes are unchecked and if so remove the direction from config
                removeExportConfigIfNoneChecked()
            }
        }

    }

    // Checkbox listener for middle level "Export Health data" option nutrition
    fun onNutritionCheckBoxClicked(view: View) {
        // Is the view now checked?
        val checked = (view as CheckBox).isChecked

        // Same flow as the steps handler, for the nutrition option.
        val sharedPrefsEdit = sharedPrefs.edit()
        sharedPrefsEdit.putBoolean(getString(R.string.sync_hc_nutrition), checked)
        sharedPrefsEdit.commit()
        if (checked)
        {
            // create initial export configuration if none yet present
            syncExportDirection()

            // Show dialog with two options
            if (hasUncheckedSyncOption()) {
                val dialog = AlertDialog.Builder(this, R.style.AlertDialogMaterialStyle).create()
                dialog.setMessage(getString(R.string.more_sync_exports_can_be_enabled_message))
                dialog.setTitle(getString(R.string.more_sync_exports_can_be_enabled_title))
                // With this statement you replace the default alert icon with your own icon
                dialog.setIcon(R.mipmap.ic_launcher)

                dialog.setButton(
                    DialogInterface.BUTTON_POSITIVE,
                    getString(R.string.enable_all_button_text)
                ) { _, _ ->
                    enableAllSyncCheckBoxes()
                    dialog.cancel()

                    viewModel.refreshAllConnectionStatus()
                }

                dialog.setButton(
                    DialogInterface.BUTTON_NEGATIVE,
                    getString(R.string.dont_enable_all_button_text)
                ) { _, _ ->
                    dialog.cancel()

                    viewModel.refreshAllConnectionStatus()
                }

                dialog.show()
            } else {
                viewModel.refreshAllConnectionStatus()
            }
        }
        else
        {
            lifecycleScope.launch(Dispatchers.IO) {
                // check if all checkboxes are unchecked and if so remove the direction from config
                removeExportConfigIfNoneChecked()
            }
        }

    }

    // Checkbox listener for middle level "Export Health data" option water
    fun onWaterCheckBoxClicked(view: View) {
        // Is the view now checked?
        val checked = (view as CheckBox).isChecked

        // Same flow as the steps handler, for the water option.
        val sharedPrefsEdit = sharedPrefs.edit()
        sharedPrefsEdit.putBoolean(getString(R.string.sync_hc_water), checked)
        sharedPrefsEdit.commit()
        if (checked)
        {
            // create initial export configuration if none yet present
            syncExportDirection()

            // Show dialog with two options
            if (hasUncheckedSyncOption()) {
                val dialog = AlertDialog.Builder(this, R.style.AlertDialogMaterialStyle).create()
                dialog.setMessage(getString(R.string.more_sync_exports_can_be_enabled_message))
                dialog.setTitle(getString(R.string.more_sync_exports_can_be_enabled_title))
                // With this statement you replace the default alert icon with your own icon
                dialog.setIcon(R.mipmap.ic_launcher)

                dialog.setButton(
                    DialogInterface.BUTTON_POSITIVE,
                    getString(R.string.enable_all_button_text)
                ) { _, _ ->
                    enableAllSyncCheckBoxes()
                    dialog.cancel()

                    viewModel.refreshAllConnectionStatus()
                }

                dialog.setButton(
                    DialogInterface.BUTTON_NEGATIVE,
                    getString(R.string.dont_enable_all_button_text)
                ) { _, _ ->
                    dialog.cancel()

                    viewModel.refreshAllConnectionStatus()
                }

                dialog.show()
            } else {
                viewModel.refreshAllConnectionStatus()
            }
        }
        else
        {
            lifecycleScope.launch(Dispatchers.IO) {
                // check if all checkboxes are unchecked and if so remove the direction from config
                removeExportConfigIfNoneChecked()
            }
        }

    }

    // Checkbox listener for middle level "Export Health data" option respiration
    fun onRespirationCheckBoxClicked(view: View) {
        // Is the view now checked?
        val checked = (view as CheckBox).isChecked

        // Same flow as the steps handler, for the respiration option.
        val sharedPrefsEdit = sharedPrefs.edit()
        sharedPrefsEdit.putBoolean(getString(R.string.sync_hc_respiration), checked)
        sharedPrefsEdit.commit()
        if (checked)
        {
            // create initial export configuration if none yet present
            syncExportDirection()

            // Show dialog with two options
            if (hasUncheckedSyncOption()) {
                val dialog = AlertDialog.Builder(this, R.style.AlertDialogMaterialStyle).create()
                dialog.setMessage(getString(R.string.more_sync_exports_can_be_enabled_message))
                dialog.setTitle(getString(R.string.more_sync_exports_can_be_enabled_title))
                // With this statement you replace the default alert icon with your own icon
                dialog.setIcon(R.mipmap.ic_launcher)

                dialog.setButton(
                    DialogInterface.BUTTON_POSITIVE,
                    getString(R.string.enable_all_button_text)
                ) { _, _ ->
                    enableAllSyncCheckBoxes()
                    dialog.cancel()

                    viewModel.refreshAllConnectionStatus()
                }

                dialog.setButton(
                    DialogInterface.BUTTON_NEGATIVE,
                    getString(R.string.dont_enable_all_button_text)
                ) { _, _ ->
                    dialog.cancel()

                    viewModel.refreshAllConnectionStatus()
                }

                dialog.show()
            } else {
                viewModel.refreshAllConnectionStatus()
            }
        }
        else
        {
            lifecycleScope.launch(Dispatchers.IO) {
                // check if all checkboxes are unchecked and if so remove the direction from config
                removeExportConfigIfNoneChecked()
            }
        }

    }

    // Checkbox listener for middle level "Export Health data" option temperature
    fun onTemperatureCheckBoxClicked(view: View) {
        // Is the view now checked?
        val checked = (view as CheckBox).isChecked

        // Same flow as the steps handler, for the temperature option.
        val sharedPrefsEdit = sharedPrefs.edit()
        sharedPrefsEdit.putBoolean(getString(R.string.sync_hc_temperature), checked)
        sharedPrefsEdit.commit()
        if (checked)
        {
            // create initial export configuration if none yet present
            syncExportDirection()

            // Show dialog with two options
            if (hasUncheckedSyncOption()) {
                val dialog = AlertDialog.Builder(this, R.style.AlertDialogMaterialStyle).create()
                dialog.setMessage(getString(R.string.more_sync_exports_can_be_enabled_message))
                dialog.setTitle(getString(R.string.more_sync_exports_can_be_enabled_title))
                // With this statement you replace the default alert icon with your own icon
                dialog.setIcon(R.mipmap.ic_launcher)

                dialog.setButton(
                    DialogInterface.BUTTON_POSITIVE,
                    getString(R.string.enable_all_button_text)
                ) { _, _ ->
                    enableAllSyncCheckBoxes()
                    dialog.cancel()

                    viewModel.refreshAllConnectionStatus()
                }

                dialog.setButton(
                    DialogInterface.BUTTON_NEGATIVE,
                    getString(R.string.dont_enable_all_button_text)
                ) { _, _ ->
                    dialog.cancel()

                    viewModel.refreshAllConnectionStatus()
                }

                dialog.show()
            } else {
                viewModel.refreshAllConnectionStatus()
            }
        }
        else
        {
            lifecycleScope.launch(Dispatchers.IO) {
                // check if all checkboxes are unchecked and if so remove the direction from config
                removeExportConfigIfNoneChecked()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returns true without inflating anything, so this screen adds no menu items of its own.
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every item falls through to the superclass, including the Up button handling it
        // provides.
        when (item.itemId) {
            else -> {
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Arranging visible export features
     */
    private fun arrangeExportFeatures() {
        // Checkboxes mirror the stored preferences, and a missing key shows as unchecked. Setting
        // isChecked in code does not fire the click handlers, so this writes no preferences and
        // opens no dialogs.
        Utilities.log(this, "arrange sync exports visibility")
        // Set middle level "Export Health data" option steps checkbox based on
        // existing sync configuration
        val syncStepsCheckBox = findViewById<CheckBox>(R.id.checkbox_sync_hc_steps)

        // Set middle level "Export Health data" option Exercise checkbox based on
        // existing sync configuration
        val syncExerciseCheckBox = findViewById<CheckBox>(R.id.checkbox_sync_hc_exercise)

        // Set middle level "Export Health data" option Sleep checkbox based on
        // existing sync configuration
        val syncSleepCheckBox = findViewById<CheckBox>(R.id.checkbox_sync_hc_sleep)

        // Set middle level "Export Health data" option Heart Rate checkbox based on
        // existing sync configuration
        val syncHRCheckBox = findViewById<CheckBox>(R.id.checkbox_sync_hc_hr)

        // Set middle level "Export Health data" option Oxygen Saturation checkbox based on
        // existing sync configuration
        val syncOSCheckBox = findViewById<CheckBox>(R.id.checkbox_sync_hc_os)

        // Set middle level "Export Health data" option blood pressure checkbox based on
        // existing sync configuration
        val syncBPCheckBox = findViewById<CheckBox>(R.id.checkbox_sync_hc_bp)

        // Set middle level "Export Health data" option blood sugar checkbox based on
        // existing sync configuration
        val syncBSCheckBox = findViewById<CheckBox>(R.id.checkbox_sync_hc_bs)

        // Set middle level "Export Health data" option weight checkbox based on
        // existing sync configuration
        val syncWeightCheckBox = findViewById<CheckBox>(R.id.checkbox_sync_hc_weight)

        // Set middle level "Export Health data" option nutrition checkbox based on
        // existing sync configuration
        val syncNutritionCheckBox = findViewById<CheckBox>(R.id.checkbox_sync_hc_nutrition)

        // Set middle level "Export Health data" option water checkbox based on
        // existing sync configuration
        val syncWaterCheckBox = findViewById<CheckBox>(R.id.checkbox_sync_hc_water)

        // Set middle level "Export Health data" option respiration checkbox based on
        // existing sync configuration
        val syncRespirationCheckBox = findViewById<CheckBox>(R.id.checkbox_sync_hc_respiration)

        // Set middle level "Export Health data" option temperature checkbox based on
        // existing sync configuration
        val syncTemperatureCheckBox = findViewById<CheckBox>(R.id.checkbox_sync_hc_temperature)

        // A missing key reads as false, so options never set start unchecked.
        val syncSteps: Boolean = sharedPrefs.getBoolean(getString(R.string.sync_hc_steps),false)
        val syncExercise: Boolean = sharedPrefs.getBoolean(getString(R.string.sync_hc_exercise),false)
        val syncSleep: Boolean = sharedPrefs.getBoolean(getString(R.string.sync_hc_sleep),false)
        val syncHR: Boolean = sharedPrefs.getBoolean(getString(R.string.sync_hc_hr),false)
        val syncOS: Boolean = sharedPrefs.getBoolean(getString(R.string.sync_hc_oxygen_saturation),false)
        val syncBP: Boolean = sharedPrefs.getBoolean(getString(R.string.sync_hc_blood_pressure),false)
        val syncBS: Boolean = sharedPrefs.getBoolean(getString(R.string.sync_hc_blood_sugar),false)
        val syncWeight: Boolean = sharedPrefs.getBoolean(getString(R.string.sync_hc_weight),false)
        val syncNutrition: Boolean = sharedPrefs.getBoolean(getString(R.string.sync_hc_nutrition),false)
        val syncWater: Boolean = sharedPrefs.getBoolean(getString(R.string.sync_hc_water),false)
        val syncRespiration: Boolean = sharedPrefs.getBoolean(getString(R.string.sync_hc_respiration),false)
        val syncTemperature: Boolean = sharedPrefs.getBoolean(getString(R.string.sync_hc_temperature),false)

        // if true, show box checked
        syncStepsCheckBox.isChecked = syncSteps

        // if true, show box checked
        syncExerciseCheckBox.isChecked = syncExercise

        // if true, show box checked
        syncSleepCheckBox.isChecked = syncSleep

        // if true, show box checked
        syncHRCheckBox.isChecked = syncHR

        // if true, show box checked
        syncOSCheckBox.isChecked = syncOS

        // if true, show box checked
        syncBPCheckBox.isChecked = syncBP

        // if true, show box checked
        syncBSCheckBox.isChecked = syncBS

        // if true, show box checked
        syncWeightCheckBox.isChecked = syncWeight

        // if true, show box checked
        syncNutritionCheckBox.isChecked = syncNutrition

        // if true, show box checked
        syncWaterCheckBox.isChecked = syncWater

        // if true, show box checked
        syncRespirationCheckBox.isChecked = syncRespiration

        // if true, show box checked
        syncTemperatureCheckBox.isChecked = syncTemperature
    }

    /**
     * Checks if Health Connect is properly set up and asks for permissions if needed
     *
     * @param missingPermissionsInfo information regarding missing optional permissions
     */
    private fun showPermissionsDialog(missingPermissionsInfo: String): Dialog? {
        Utilities.log(this, "check permissions with missing permissions description: " + missingPermissionsInfo)

        // Reconciles the export configuration with the stored options before permissions are asked
        // for.
        syncExportDirection()

        // Stays true until any button is pressed. The dismiss listener clears permissionsDialog
        // only while this is true. The positive and neutral buttons leave permissionsDialog set,
        // so handleHcError shows no second dialog until handlePermissionResult or onResume clears
        // it.
        var unknownDialogAction = true
        val hcWriter = HealthConnectWriter(this)

        val dialog: Dialog
        //initialize required permissions set for Health Connect
        var requiredPermissions = hcWriter.buildPermissionSet(true, true, true)

        val builder = AlertDialog.Builder(this, R.style.AlertDialogMaterialStyle).create()

        // A blank description, including the empty string handleHcError passes for a null message,
        // selects the generic message.
        if (missingPermissionsInfo.isNotBlank())
        {
            builder.setMessage(getString(R.string.health_connect_export_permissions_detailed_message, missingPermissionsInfo))
        }
        else
        {
            builder.setMessage(getString(R.string.health_connect_export_permissions_message))
        }
        builder.setTitle(getString(R.string.generic_authorization_title, getString(R.string.health_connect)))
        // With this statement you replace the default alert icon with your own icon
        builder.setIcon(R.mipmap.ic_launcher)
        // Cancel is offered only when SyncSettings reports "health_connect" as set. Cancelling
        // resets the export state and redraws the checkboxes from the stored preferences.
        if (SyncSettings.isDirectionSet(this, "health_connect"))
        {
            builder.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button_text)) { dialogInterface, _ ->
                unknownDialogAction = false
                HealthConnectWriter(this).resetExportState()
                arrangeExportFeatures()
                dialogInterface.dismiss()
                permissionsDialog = null
            }
        }

        // Opens the Health Connect settings screen. When the user returns, onResume dismisses this
        // dialog if it is still tracked and refreshes status.
        builder.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.open_health_connect)) { dialogInterface, _ ->
            unknownDialogAction = false
            val intent = Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS)

            lifecycleScope.launch {
                startActivity(intent) }
            dialogInterface.dismiss()
        }

        // Checks granted permissions asynchronously and requests only when something required is
        // missing.
        builder.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.next_button_text)) { dialogInterface, _ ->
                    unknownDialogAction = false
                    dialogInterface.dismiss()
                    lifecycleScope.launch {
                        try {
                            val granted = healthConnectClient.permissionController.getGrantedPermissions()
                            // before checking permissions, check first if any optional permission is
                            // orphaned in a granted state
                            if (granted.isNotEmpty()) {
                                // check for optional permissions orphaned in a granted state
                                Utilities.log(this@HCExportActivity,
                                "hc export: check for orphan optional missing permissions and remove if present")

                                requiredPermissions = hcWriter.filterOptional(granted, requiredPermissions)
                            }

                            if (granted.containsAll(requiredPermissions)) {
                                Utilities.log(this@HCExportActivity, "hc export: HC permissions present")
                            } else {
                                Utilities.log(this@HCExportActivity, "hc export: HC permissions not all present")
                                // Need to ask for read permissions
                                hcRequestPermissions.launch(requiredPermissions)
                            }
                        } catch (e: Exception) {
                            Utilities.log(this@HCExportActivity, "HC permissions check exception: " + e)
                        }
                    }
                }

        builder.setOnDismissListener {
            if (unknownDialogAction) {
                Utilities.log(this, "Permissions dialog was dismissed without a button click.")
                permissionsDialog = null
            }
         }

        // With cancel and outside touch disabled, back or a tap outside cannot close the dialog.
        // It closes only through a button or a programmatic dismiss, such as the one in onResume,
        // and the latter is the "without a button click" case the dismiss listener logs.
        builder.setCancelable(false)
        builder.setCanceledOnTouchOutside(false)

        dialog = builder
        dialog.show()

        // The caller stores this in permissionsDialog, which is what blocks further dialogs while
        // it is open.
        return dialog
    }

    /**
     * Verifies that export options configuration is still needed, i.e. at least one of em is enabled
     */
    private fun removeExportConfigIfNoneChecked() {
        // if all checkboxes are unchecked then remove the set up
        val syncSteps: Boolean = sharedPrefs.getBoolean(getString(R.string.sync_hc_steps),false)
        // Runs on the IO dispatcher and reads the preferences committed by the click handler.
        val syncExercise: Boolean = sharedPrefs.getBoolean(getString(R.string.sync_hc_exercise),false)
        val syncSleep: Boolean = sharedPrefs.getBoolean(getString(R.string.sync_hc_sleep),false)
        val syncHR: Boolean = sharedPrefs.getBoolean(getString(R.string.sync_hc_hr),false)
        val syncOS: Boolean = sharedPrefs.getBoolean(getString(R.string.sync_hc_oxygen_saturation),false)
        val syncBP: Boolean = sharedPrefs.getBoolean(getString(R.string.sync_hc_blood_pressure),false)
        val syncBS: Boolean = sharedPrefs.getBoolean(getString(R.string.sync_hc_blood_sugar),false)
        val syncWeight: Boolean = sharedPrefs.getBoolean(getString(R.string.sync_hc_weight),false)
        val syncNutrition: Boolean = sharedPrefs.getBoolean(getString(R.string.sync_hc_nutrition),false)
        val syncWater: Boolean = sharedPrefs.getBoolean(getString(R.string.sync_hc_water),false)
        val syncRespiration: Boolean = sharedPrefs.getBoolean(getString(R.string.sync_hc_respiration),false)
        val syncTemperature: Boolean = sharedPrefs.getBoolean(getString(R.string.sync_hc_temperature),false)

        // Unlike syncExportDirection, this removes the direction without first checking that it
        // exists.
        if (!syncSteps && !syncExercise && !syncSleep && !syncHR && !syncOS &&
            !syncBP && !syncBS && !syncWeight && !syncNutrition &&
            !syncWater && !syncRespiration && !syncTemperature) {
            Utilities.log(this, "no hc export, delete hc export sync configuration")
            // Deletes the whole export configuration, so re-enabling any option later recreates it
            // through syncExportDirection.
            SyncSettings.removeDirection(this, "hc_export_sync_direction")
        }
    }

    /**
     * Enables all export checkboxes in local sharedPrefs
     *
     */
    private fun enableAllSyncCheckBoxes() {
        // enable all in local sharedpreferences
        val sharedPrefsEdit = sharedPrefs.edit()
        // All twelve keys are written in one commit, so the options switch on together.
        sharedPrefsEdit.putBoolean(getString(R.string.sync_hc_steps), true)
        sharedPrefsEdit.putBoolean(getString(R.string.sync_hc_exercise), true)
        sharedPrefsEdit.putBoolean(getString(R.string.sync_hc_sleep), true)
        sharedPrefsEdit.putBoolean(getString(R.string.sync_hc_hr), true)
        sharedPrefsEdit.putBoolean(getString(R.string.sync_hc_oxygen_saturation), true)
        sharedPrefsEdit.putBoolean(getString(R.string.sync_hc_blood_pressure), true)
        sharedPrefsEdit.putBoolean(getString(R.string.sync_hc_blood_sugar), true)
        sharedPrefsEdit.putBoolean(getString(R.string.sync_hc_weight), true)
        sharedPrefsEdit.putBoolean(getString(R.string.sync_hc_nutrition), true)
        sharedPrefsEdit.putBoolean(getString(R.string.sync_hc_water), true)
        sharedPrefsEdit.putBoolean(getString(R.string.sync_hc_respiration), true)
        sharedPrefsEdit.putBoolean(getString(R.string.sync_hc_temperature), true)
        sharedPrefsEdit.commit()

        // Set middle level "Export Health data" option steps checkbox to true
        val syncStepsCheckBox = findViewById<CheckBox>(R.id.checkbox_sync_hc_steps)

        // Set middle level "Export Health data" option exercise checkbox to true
        val syncExerciseCheckBox = findViewById<CheckBox>(R.id.checkbox_sync_hc_exercise)

        // Set middle level "Export Health data" option sleep checkbox to true
        val syncSleepCheckBox = findViewById<CheckBox>(R.id.checkbox_sync_hc_sleep)

        // Set middle level "Export Health data" option Heart Rate checkbox to true
        val syncHRCheckBox = findViewById<CheckBox>(R.id.checkbox_sync_hc_hr)

        // Set middle level "Export Health data" option Oxygen Saturation checkbox to true
        val syncOSCheckBox = findViewById<CheckBox>(R.id.checkbox_sync_hc_os)

        // Set middle level "Export Health data" option blood pressure checkbox to true
        val syncBPCheckBox = findViewById<CheckBox>(R.id.checkbox_sync_hc_bp)

        // Set middle level "Export Health data" option blood sugar checkbox to true
        val syncBSCheckBox = findViewById<CheckBox>(R.id.checkbox_sync_hc_bs)

        // Set middle level "Export Health data" option weight checkbox to true
        val syncWeightCheckBox = findViewById<CheckBox>(R.id.checkbox_sync_hc_weight)

        // Set middle level "Export Health data" option nutrition checkbox to true
        val syncNutritionCheckBox = findViewById<CheckBox>(R.id.checkbox_sync_hc_nutrition)

        // Set middle level "Export Health data" option water checkbox to true
        val syncWaterCheckBox = findViewById<CheckBox>(R.id.checkbox_sync_hc_water)

        // Set middle level "Export Health data" option respiration checkbox to true
        val syncRespirationCheckBox = findViewById<CheckBox>(R.id.checkbox_sync_hc_respiration)

        // Set middle level "Export Health data" option temperature checkbox to true
        val syncTemperatureCheckBox = findViewById<CheckBox>(R.id.checkbox_sync_hc_temperature)

        // show box checked
        syncStepsCheckBox.isChecked = true
        // show box checked
        syncExerciseCheckBox.isChecked = true
        // show box checked
        syncSleepCheckBox.isChecked = true
        // show box checked
        syncHRCheckBox.isChecked = true
        // show box checked
        syncOSCheckBox.isChecked = true
        // show box checked
        syncBPCheckBox.isChecked = true
        // show box checked
        syncBSCheckBox.isChecked = true
        // show box checked
        syncWeightCheckBox.isChecked = true
        // show box checked
        syncNutritionCheckBox.isChecked = true
        // show box checked
        syncWaterCheckBox.isChecked = true
        // show box checked
        syncRespirationCheckBox.isChecked = true
        // show box checked
        syncTemperatureCheckBox.isChecked = true
    }

    /**
     * Syncs export direction with shared preferences
     *
     */
    private fun syncExportDirection() {
        // Create or delete HC export direction depending on export options being set
        if (isAnySyncEnabled()) {
            // Writes the direction only when it is absent, so an existing configuration is left as
            // it is and repeated calls are harmless. The pair written here,
            // "hc_export_sync_direction" holding "health_connect", is the same pair onCreate
            // checks.
            if (!SyncSettings.hasDirection(this, "hc_export_sync_direction", "health_connect")) {
                SyncSettings.putDirection(
                    this,
                    "hc_export_sync_direction",
                    setOf("health_connect"),
                    setOf("google_drive")
                )
            }
        } else {
            // ensure export is disabled
            if (SyncSettings.hasDirection(
                    this,
                    "hc_export_sync_direction",
                    "health_connect"
                )
            ) {
                Utilities.log(this, "hc export deleted")
                SyncSettings.removeDirection(this, "hc_export_sync_direction")
            }
        }
    }

    /**
     * Checks if any of the middle level checkboxes is enabled / checked
     *
     * @return true if any of the middle level checkboxes is enabled / checked
     */
    private fun isAnySyncEnabled() : Boolean {
        // check if any checkbox is checked
        val syncSteps: Boolean = sharedPrefs.getBoolean(getString(R.string.sync_hc_steps),false)
        // The export counts as enabled when at least one of the twelve options is on; all false
        // means no export.
        val syncExercise: Boolean = sharedPrefs.getBoolean(getString(R.string.sync_hc_exercise),false)
        val syncSleep: Boolean = sharedPrefs.getBoolean(getString(R.string.sync_hc_sleep),false)
        val syncHR: Boolean = sharedPrefs.getBoolean(getString(R.string.sync_hc_hr),false)
        val syncOS: Boolean = sharedPrefs.getBoolean(getString(R.string.sync_hc_oxygen_saturation),false)
        val syncBP: Boolean = sharedPrefs.getBoolean(getString(R.string.sync_hc_blood_pressure),false)
        val syncBS: Boolean = sharedPrefs.getBoolean(getString(R.string.sync_hc_blood_sugar),false)
        val syncWeight: Boolean = sharedPrefs.getBoolean(getString(R.string.sync_hc_weight),false)
        val syncNutrition: Boolean = sharedPrefs.getBoolean(getString(R.string.sync_hc_nutrition),false)
        val syncWater: Boolean = sharedPrefs.getBoolean(getString(R.string.sync_hc_water),false)
        val syncRespiration: Boolean = sharedPrefs.getBoolean(getString(R.string.sync_hc_respiration),false)
        val syncTemperature: Boolean = sharedPrefs.getBoolean(getString(R.string.sync_hc_temperature),false)

        // if any of them is true, then the configuration was enabled
        return syncSteps || syncExercise || syncSleep || syncHR || syncOS || syncBP ||
               syncBS || syncWeight || syncNutrition || syncWater || syncRespiration ||
               syncTemperature
    }

    /**
     * Checks if any middle level option is not enabled
     *
     * @return true if any middle level option is not enabled
     */
    private fun hasUncheckedSyncOption(): Boolean {
        // Returns false whenever SyncSettings reports "health_connect" as set, so the enable-all
        // prompt is offered only in the other case.
        if (SyncSettings.isDirectionSet(this, "health_connect")) {
            // only conclude about options if configuration does not exist yet
           return false
        }
        else
        {
            // Reads the checkbox views rather than preferences. When this is called from a click
            // handler, the clicked box is already checked and the others reflect the last
            // arrangeExportFeatures or enableAllSyncCheckBoxes.
            val syncStepsCheckBox = findViewById<CheckBox>(R.id.checkbox_sync_hc_steps)
            val syncExerciseCheckBox = findViewById<CheckBox>(R.id.checkbox_sync_hc_exercise)
            val syncSleepCheckBox = findViewById<CheckBox>(R.id.checkbox_sync_hc_sleep)
            val syncHRCheckBox = findViewById<CheckBox>(R.id.checkbox_sync_hc_hr)
            val syncOSCheckBox = findViewById<CheckBox>(R.id.checkbox_sync_hc_os)
            val syncBPCheckBox = findViewById<CheckBox>(R.id.checkbox_sync_hc_bp)
            val syncBSCheckBox = findViewById<CheckBox>(R.id.checkbox_sync_hc_bs)
            val syncWeightCheckBox = findViewById<CheckBox>(R.id.checkbox_sync_hc_weight)
            val syncNutritionCheckBox = findViewById<CheckBox>(R.id.checkbox_sync_hc_nutrition)
            val syncWaterCheckBox = findViewById<CheckBox>(R.id.checkbox_sync_hc_water)
            val syncRespirationCheckBox = findViewById<CheckBox>(R.id.checkbox_sync_hc_respiration)
            val syncTemperatureCheckBox = findViewById<CheckBox>(R.id.checkbox_sync_hc_temperature)

            // if any of them is false, then not all configuration was enabled
            return !syncStepsCheckBox.isChecked ||
                    !syncExerciseCheckBox.isChecked ||
                    !syncSleepCheckBox.isChecked ||
                    !syncHRCheckBox.isChecked ||
                    !syncOSCheckBox.isChecked ||
                    !syncBPCheckBox.isChecked ||
                    !syncBSCheckBox.isChecked ||
                    !syncWeightCheckBox.isChecked ||
                    !syncNutritionCheckBox.isChecked ||
                    !syncWaterCheckBox.isChecked ||
                    !syncRespirationCheckBox.isChecked ||
                    !syncTemperatureCheckBox.isChecked
        }
    }

    /**
     * Handle permission result
     *
     */
        private fun handlePermissionResult(grantedNow: Set<String>) {
        // Cleared first because the permission flow has finished. createBackgroundSyncDialog below
        // may set it again.
        permissionsDialog = null

        viewModel.refreshAllConnectionStatus()

        val sharedPrefsEdit = sharedPrefs.edit()
        // The background-read grant drives the explanation text onResume shows and is stored under
        // sync_hc_in_background.
        if (grantedNow.contains(HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND)) {
            sharedPrefsEdit.putBoolean(getString(R.string.sync_hc_in_background), true)
            Utilities.log(this, "HC in background permission granted")
        }
        else
        {
            sharedPrefsEdit.putBoolean(getString(R.string.sync_hc_in_background), false)
            sharedPrefsEdit.commit()
            // Stores the background-sync dialog if one is shown, or null when none is needed, so
            // handleHcError does not stack another on top.
            permissionsDialog = createBackgroundSyncDialog()
        }
        if (grantedNow.contains(HealthPermission.PERMISSION_READ_HEALTH_DATA_HISTORY))
        {
            sharedPrefsEdit.putBoolean(getString(R.string.sync_hc_history), true)
            Utilities.log(this, "HC history permission granted")
        }
        else
        {
            sharedPrefsEdit.putBoolean(getString(R.string.sync_hc_history), false)
        }
        // This commit writes the history flag and any flag not yet committed.
        sharedPrefsEdit.commit()
    }

    //fun for handling dialog box after health permissions granted/denied
    private fun createBackgroundSyncDialog(): Dialog? {
        // Returns null when the feature is available and background reading is already enabled;
        // otherwise it shows and returns the informational dialog.
        val inBackground = sharedPrefs.getBoolean(getString(R.string.sync_hc_in_background), false)

        var builder: AlertDialog? = null
        val hcWriter = HealthConnectWriter(this)

        //check for feature availability and pop-up alert dialog if not available.
        if (!hcWriter.isFeatureAvailable(1)) {
            builder = AlertDialog.Builder(this, R.style.AlertDialogMaterialStyle).create()
            builder.setMessage(getString(R.string.health_connect_background_sync_not_available_message))
            builder.setTitle(getString(R.string.health_connect_background_sync_title))
            // With this statement you replace the default alert icon with your own icon
            builder.setIcon(R.mipmap.ic_launcher)
            builder.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok_button_text)) { _, _ ->
                builder?.cancel()
             }
            builder.show()
        }
        else
        {
            if (!inBackground) {
                //display pop-up
                builder = AlertDialog.Builder(this, R.style.AlertDialogMaterialStyle).create()
                builder.setMessage(getString(R.string.health_connect_background_sync_not_enabled_message))
                builder.setTitle(getString(R.string.health_connect_background_sync_title))
                // With this statement you replace the default alert icon with your own icon
                builder.setIcon(R.mipmap.ic_launcher)
                builder.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok_button_text)) { _, _ ->
                    builder?.cancel()
                }
                builder.show()
            }
        }
        return builder
    }

    private fun updateExportRunningIndicator(exportRunning: Boolean) {
        Utilities.log(this,"HC export is running: " + exportRunning)

        val syncButton = findViewById<ImageButton>(R.id.button_hc_export_now)
        if (exportRunning)
        {
            // fillAfter false lets the button return to its original rotation once the animation
            // is cleared.
            val mStartRotateAnimation  = AnimationUtils.loadAnimation(this, R.anim.rotate)
            mStartRotateAnimation?.fillAfter = false
            syncButton.startAnimation(mStartRotateAnimation)
            // The button is disabled while an export runs so a second export cannot start on top
            // of it.
            syncButton.isEnabled = false
            syncButton.isClickable = false
        }
        else
        {
            // Re-enables the button only if an animation is attached, which happens when this
            // activity started the indicator. The initial false value just refreshes the text.
            if (syncButton.animation != null) {
                syncButton.clearAnimation()
                syncButton.isEnabled = true
                syncButton.isClickable = true
            }
            // Refreshed after the export finishes so the button label shows the new last-sync
            // time.
            updateLastSyncText()
        }
    }

    private fun handleHcError(hcError: Boolean) {
        Utilities.log(this,"viewmodel hcError observed with error: " + hcError + " permissionsDialog == null: " + (permissionsDialog == null))
        // Shows the permissions dialog only for an error while no other tracked dialog is open.
        if (hcError && permissionsDialog == null)
        {
            // A null message becomes an empty string, which selects the generic permissions text.
            val missingPermissionsInfo = viewModel.getHealthConnectMessage().value
            permissionsDialog = showPermissionsDialog(missingPermissionsInfo ?: "")
        }
    }

    private fun onExportNowClicked(view: View) {
        val writer = HealthConnectWriter(this)

        // The client is obtained here rather than from the healthConnectClient field.
        val client = HealthConnectClient.getOrCreate(this)

        val lastHCtoGoogleDriveSync = sharedPrefs.getLong(getString(R.string.last_hc_to_drive_sync),0)

        val isGoogleAuthorized: Boolean = sharedPrefs.getBoolean(getString(R.string.google_drive_authorized),false)

        // 600,000 ms is 10 minutes.
        val nominalSync = 600000 // milliseconds

        // Without Google Drive authorization no export starts, and confirming the dialog also
        // closes this activity.
        if (!isGoogleAuthorized) {
            val dialog = AlertDialog.Builder(this, R.style.AlertDialogMaterialStyle).create()
            dialog.setMessage(getString(R.string.health_connect_to_google_drive_not_authorized_message))
            dialog.setTitle(getString(R.string.health_connect_last_sync_too_recent_title))
            // With this statement you replace the default alert icon with your own icon
            dialog.setIcon(R.mipmap.ic_launcher)

            dialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                getString(R.string.ok_button_text)
            ) { _, _ ->

                dialog.cancel()

                finish()
            }

            dialog.show()
        }
        else if (lastHCtoGoogleDriveSync >= System.currentTimeMillis()-nominalSync) {
            val dialog = AlertDialog.Builder(this, R.style.AlertDialogMaterialStyle).create()
            dialog.setMessage(getString(R.string.health_connect_last_sync_too_recent_message))
            dialog.setTitle(getString(R.string.health_connect_last_sync_too_recent_title))
            // With this statement you replace the default alert icon with your own icon
            dialog.setIcon(R.mipmap.ic_launcher)

            dialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                getString(R.string.ok_button_text)
            ) { _, _ ->
                dialog.cancel()
            }

            dialog.show()
        } else {
            // flag the export as running while the sync is in progress
            lifecycleScope.launch(Dispatchers.IO) {
                // postValue is used because this coroutine runs on the IO dispatcher. The flag is
                // true for the duration of runSync and drives updateExportRunningIndicator.
                viewModel.getBatteryDialogFlag().postValue(true)

                writer.runSync(client, true)

                // Clears the running flag once runSync returns, which re-enables the button and
                // refreshes the last-sync text.
                viewModel.getBatteryDialogFlag().postValue(false)
            }
        }
    }

    private fun createViewModelFactory(): ViewModelProvider.Factory {
        // The status store comes from MainActivity so this screen shares its connection status.
        return HcExportViewModelFactory(
            this.application,
            MainActivity.getStatusStore(this)
        )
    }
}
