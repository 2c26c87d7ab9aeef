/*
 * Lets the user choose which workout types are synced, and set a duration value for each type plus
 * a distance value for walking, running, biking, treadmill and hiking. All of these are kept in
 * the default SharedPreferences. onCreate loads the layout and opens the preferences and one
 * shared editor. onResume reads the distance unit setting and calls refreshFilterViews, which
 * copies every stored flag into the fields and check boxes, writes the duration and distance
 * texts, and dims the texts of types that are off. Each onSync… handler flips one flag, commits it
 * and re-gates the texts tied to it. Each onClickFilter… handler opens showPickerDialog with a
 * numeric code for one setting, and OK stores the picked number and redraws the screen.
 */
package nl.tornebex.healthsync

import android.app.AlertDialog
import android.app.Dialog
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.NumberPicker
import android.widget.TextView

import androidx.activity.enableEdgeToEdge

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper

import androidx.preference.PreferenceManager

class FilterActivity : AppCompatActivity() {
    /**
     * In-memory copies of the fifteen sync flags, one per check box. The true initializers only
     * hold until refreshFilterViews overwrites them from preferences, where a missing key also
     * reads as true. The click handlers flip these copies and decide view states from them, so
     * they must match what was last committed.
     */
    private var syncWalkingWithGps: Boolean = true
    private var syncRunningWithGps: Boolean = true
    private var syncBikingWithGps: Boolean = true
    private var syncWalkingWithoutGps: Boolean = true
    private var syncRunningWithoutGps: Boolean = true
    private var syncBikingWithoutGps: Boolean = true
    private var syncMountainBiking: Boolean = true
    private var syncIndoorRowing: Boolean = true
    private var syncOutdoorRowing: Boolean = true
    private var syncHiking: Boolean = true
    private var syncTreadmill: Boolean = true
    private var syncYoga: Boolean = true
    private var syncStrengthTraining: Boolean = true
    private var syncSwimming: Boolean = true
    private var syncOther: Boolean = true

    /**
     * Check box references assigned by refreshFilterViews rather than onCreate. The onSync…
     * handlers write isChecked through them, which throws if a click arrived before the first
     * refresh had run.
     */
    private lateinit var walkingWithGpsCheckBox: CheckBox
    private lateinit var runningWithGpsCheckBox: CheckBox
    private lateinit var bikingWithGpsCheckBox: CheckBox
    private lateinit var walkingWithoutGpsCheckBox: CheckBox
    private lateinit var runningWithoutGpsCheckBox: CheckBox
    private lateinit var bikingWithoutGpsCheckBox: CheckBox
    private lateinit var mountainBikingCheckBox: CheckBox
    private lateinit var indoorRowingCheckBox: CheckBox
    private lateinit var outdoorRowingCheckBox: CheckBox
    private lateinit var hikingCheckBox: CheckBox
    private lateinit var treadmillCheckBox: CheckBox
    private lateinit var yogaCheckBox: CheckBox
    private lateinit var strengthTrainingCheckBox: CheckBox
    private lateinit var swimmingCheckBox: CheckBox
    private lateinit var otherActivitiesCheckBox: CheckBox

    /**
     * Default preferences opened in onCreate; every filter setting and the distance unit on this
     * screen are read from here.
     */
    private lateinit var sharedPrefs: SharedPreferences
    /**
     * One editor is created in onCreate and reused for every write. Each writer calls commit right
     * after its put, so a change is stored before anything on the screen is redrawn from
     * sharedPrefs.
     */
    private lateinit var editor: SharedPreferences.Editor

    /**
     * True when distances are shown in the metric unit. It is set from preferences in each
     * onResume. Stored distances are always the metric value; this flag only decides whether they
     * are converted for display and entry.
     */
    private var useMetric = true

    /**
     * Builds and shows a dialog with one NumberPicker for the setting named by pickerId, and
     * returns the shown dialog. Codes 100–113 are durations stored as Int, and codes 120–124 are
     * distances stored as Float in metric. The picker starts at the stored value, converted when
     * useMetric is false, and OK writes the picked value back under the same key before refreshing
     * the screen. A code with no branch leaves the picker at 0 and makes OK write nothing, though
     * it still commits and refreshes.
     */
    private fun showPickerDialog(title: String, message: String, pickerId: Int):Dialog {

        val dialogBuilder: AlertDialog.Builder
        var dialog: Dialog

        // The picker is built in code rather than inflated. Wrapping the activity in the dialog
        // style gives it the same theme as the dialog that hosts it.
        val ctw = ContextThemeWrapper(this@FilterActivity, R.style.AlertDialogMaterialStyle)
        val picker = NumberPicker(ctw)

        // The range is set before any value, so the value assigned below lands inside it. Codes
        // 100 through 110 get 0 to 60. Every other code, including durations 111–113 and all
        // distances, gets 0 to 10.
        if (pickerId in 100..110) {
            picker.maxValue = 60
            picker.minValue = 0
        } else {
            picker.maxValue = 10
            picker.minValue = 0
        }
        // Seeds the picker with the stored value. The duration defaults match refreshFilterViews
        // (3 for codes 100–105, 0 for 110–113), so an unset setting opens on the number the screen
        // already shows.
        when(pickerId) {
            100 -> picker.value = sharedPrefs.getInt(getString(R.string.filter_walking_duration), 3)
            101 -> picker.value = sharedPrefs.getInt(getString(R.string.filter_running_duration), 3)
            102 -> picker.value = sharedPrefs.getInt(getString(R.string.filter_biking_duration), 3)
            103 -> picker.value = sharedPrefs.getInt(getString(R.string.filter_treadmill_duration), 3)
            104 -> picker.value = sharedPrefs.getInt(getString(R.string.filter_hiking_duration), 3)
            105 -> picker.value = sharedPrefs.getInt(getString(R.string.filter_rowing_duration), 3)
            110 -> picker.value = sharedPrefs.getInt(getString(R.string.filter_other_duration), 0)
            111 -> picker.value = sharedPrefs.getInt(getString(R.string.filter_strength_training_duration), 0)
            112 -> picker.value = sharedPrefs.getInt(getString(R.string.filter_swimming_duration), 0)
            113 -> picker.value = sharedPrefs.getInt(getString(R.string.filter_yoga_duration), 0)
            // Distances are stored as Float metric values but the picker holds whole numbers, so
            // the value is truncated. In imperial mode it is first multiplied by 0.6213712: a
            // stored 8.0 becomes 4.97 and opens as 4.
            120 -> if (useMetric) picker.value = sharedPrefs.getFloat(getString(R.string.filter_walking_distance), 0f).toInt()
                   else picker.value = (sharedPrefs.getFloat(getString(R.string.filter_walking_distance), 0f) * 0.6213712f).toInt()
            121 -> if (useMetric) picker.value = sharedPrefs.getFloat(getString(R.string.filter_running_distance), 0f).toInt()
                   else picker.value = (sharedPrefs.getFloat(getString(R.string.filter_running_distance), 0f) * 0.6213712f).toInt()
            122 -> if (useMetric) picker.value = sharedPrefs.getFloat(getString(R.string.filter_biking_distance), 0f).toInt()
                    else picker.value = (sharedPrefs.getFloat(getString(R.string.filter_biking_distance), 0f) * 0.6213712f).toInt()
            123 -> if (useMetric) picker.value = sharedPrefs.getFloat(getString(R.string.filter_treadmill_distance), 0f).toInt()
                   else picker.value = (sharedPrefs.getFloat(getString(R.string.filter_treadmill_distance), 0f) * 0.6213712f).toInt()
            124 -> if (useMetric) picker.value = sharedPrefs.getFloat(getString(R.string.filter_hiking_distance), 0f).toInt()
                   else picker.value = (sharedPrefs.getFloat(getString(R.string.filter_hiking_distance), 0f) * 0.6213712f).toInt()
        }

        // The picker becomes the dialog's only content view, under the title and message passed in
        // by the onClickFilter… handler.
        dialogBuilder = AlertDialog.Builder(this@FilterActivity, R.style.AlertDialogMaterialStyle)
        dialogBuilder.setView(picker)

        dialogBuilder.setTitle(title)
        dialogBuilder.setMessage(message)

        // On OK, the picker's current value is written under the key that belongs to pickerId. The
        // local name says duration, but the same value is used for the distance codes too.
        dialogBuilder.setPositiveButton("OK") { dialogInterface, _ ->
            val filterDuration = picker.value
            when(pickerId) {
                100 -> editor.putInt(getString(R.string.filter_walking_duration), filterDuration)
                101 -> editor.putInt(getString(R.string.filter_running_duration), filterDuration)
                102 -> editor.putInt(getString(R.string.filter_biking_duration), filterDuration)
                103 -> editor.putInt(getString(R.string.filter_treadmill_duration), filterDuration)
                104 -> editor.putInt(getString(R.string.filter_hiking_duration), filterDuration)
                105 -> editor.putInt(getString(R.string.filter_rowing_duration), filterDuration)
                110 -> editor.putInt(getString(R.string.filter_other_duration), filterDuration)
                111 -> editor.putInt(getString(R.string.filter_strength_training_duration), filterDuration)
                112 -> editor.putInt(getString(R.string.filter_swimming_duration), filterDuration)
                113 -> editor.putInt(getString(R.string.filter_yoga_duration), filterDuration)
                // Distances are written back in metric. In imperial mode the whole number is
                // divided by 0.6213712, so picking 5 stores about 8.047, which the read path later
                // multiplies back to about 5 before truncating. The read path above and this write
                // path must use the same factor or the shown value drifts.
                120 -> if (useMetric) editor.putFloat(getString(R.string.filter_walking_distance), filterDuration.toFloat())
                       else editor.putFloat(getString(R.string.filter_walking_distance), filterDuration / 0.6213712f)
                121 -> if (useMetric) editor.putFloat(getString(R.string.filter_running_distance), filterDuration.toFloat())
                       else editor.putFloat(getString(R.string.filter_running_distance), filterDuration / 0.6213712f)
                122 -> if (useMetric) editor.putFloat(getString(R.string.filter_biking_distance), filterDuration.toFloat())
                        else editor.putFloat(getString(R.string.filter_biking_distance), filterDuration / 0.6213712f)
                123 -> if (useMetric) editor.putFloat(getString(R.string.filter_treadmill_distance), filterDuration.toFloat())
                       else editor.putFloat(getString(R.string.filter_treadmill_distance), filterDuration / 0.6213712f)
                124 -> if (useMetric) editor.putFloat(getString(R.string.filter_hiking_distance), filterDuration.toFloat())
                       else editor.putFloat(getString(R.string.filter_hiking_distance), filterDuration / 0.6213712f)
            }
            // commit applies the change before returning, so the refresh on the next line reads
            // the new value from sharedPrefs.
            editor.commit()
            // Redraws every text and check box from preferences. The changed setting's label,
            // including its singular or plural unit word, then shows the new number.
            refreshFilterViews()
            dialogInterface.dismiss()
        }
        // CANCEL discards the picker value; nothing is put on the shared editor, so no half-made
        // change is left pending.
        dialogBuilder.setNegativeButton("CANCEL") { dialogInterface, _ ->
            dialogInterface.cancel()
        }
        dialogBuilder.create()
        // The instance returned by show is the one handed back to the caller; the onClickFilter…
        // handlers keep it only in a local.
        dialog = dialogBuilder.show()
        return dialog
    }

    /**
     * Rebuilds the whole screen from preferences. It looks up every check box and text view, loads
     * the fifteen flags into the fields and boxes, writes the ten duration texts and five distance
     * texts, and enables or dims each text by the flags of its type. It needs sharedPrefs and
     * useMetric to be set already, which onCreate and onResume ensure. It runs again after each
     * picker OK.
     */
    private fun refreshFilterViews(){
        // The check box fields are reassigned on every refresh. The onSync… handlers rely on them
        // being set by the time a click arrives.
        walkingWithGpsCheckBox = findViewById(R.id.checkbox_sync_walking_activities_with_gps)
        runningWithGpsCheckBox = findViewById(R.id.checkbox_sync_running_activities_with_gps)
        bikingWithGpsCheckBox = findViewById(R.id.checkbox_sync_biking_activities_with_gps)
        mountainBikingCheckBox = findViewById(R.id.checkbox_sync_mountain_biking_activities)
        indoorRowingCheckBox = findViewById(R.id.checkbox_sync_indoor_rowing_activities)
        outdoorRowingCheckBox = findViewById(R.id.checkbox_sync_outdoor_rowing_activities)
        walkingWithoutGpsCheckBox = findViewById(R.id.checkbox_sync_walking_activities_without_gps)
        runningWithoutGpsCheckBox = findViewById(R.id.checkbox_sync_running_activities_without_gps)
        bikingWithoutGpsCheckBox = findViewById(R.id.checkbox_sync_biking_activities_without_gps)
        otherActivitiesCheckBox = findViewById(R.id.checkbox_sync_other_activities)
        swimmingCheckBox = findViewById(R.id.checkbox_sync_swimming_activities)
        yogaCheckBox = findViewById(R.id.checkbox_sync_yoga_activities)
        strengthTrainingCheckBox = findViewById(R.id.checkbox_sync_strength_training_activities)
        hikingCheckBox = findViewById(R.id.checkbox_sync_hiking_activities)
        treadmillCheckBox = findViewById(R.id.checkbox_sync_treadmill_activities)
        // Value texts are looked up as locals. The click handlers look up their own copies by the
        // same ids instead of keeping fields.
        val walkingDurationView = findViewById<TextView>(R.id.tv_filter_walking_duration)
        val runningDurationView = findViewById<TextView>(R.id.tv_filter_running_duration)
        val treadmillDurationView = findViewById<TextView>(R.id.tv_filter_treadmill_duration)
        val hikingDurationView = findViewById<TextView>(R.id.tv_filter_hiking_duration)
        val bikingDurationView = findViewById<TextView>(R.id.tv_filter_biking_duration)
        val rowingDurationView = findViewById<TextView>(R.id.tv_filter_rowing_duration)
        val otherDurationView = findViewById<TextView>(R.id.tv_filter_other_duration)
        val swimmingDurationView = findViewById<TextView>(R.id.tv_filter_swimming_duration)
        val yogaDurationView = findViewById<TextView>(R.id.tv_filter_yoga_duration)
        val strengthTrainingDurationView = findViewById<TextView>(R.id.tv_filter_strength_training_duration)
        val walkingDistanceView = findViewById<TextView>(R.id.tv_filter_walking_distance)
        val runningDistanceView = findViewById<TextView>(R.id.tv_filter_running_distance)
        val treadmillDistanceView = findViewById<TextView>(R.id.tv_filter_treadmill_distance)
        val hikingDistanceView = findViewById<TextView>(R.id.tv_filter_hiking_distance)
        val bikingDistanceView = findViewById<TextView>(R.id.tv_filter_biking_distance)

        // A missing key reads as true, so every activity type is synced until the user turns it
        // off.
        syncWalkingWithGps = sharedPrefs.getBoolean(getString(R.string.filter_sync_walking_activities_with_gps), true)
        syncRunningWithGps = sharedPrefs.getBoolean(getString(R.string.filter_sync_running_activities_with_gps), true)
        syncBikingWithGps = sharedPrefs.getBoolean(getString(R.string.filter_sync_biking_activities_with_gps), true)
        syncOther = sharedPrefs.getBoolean(getString(R.string.filter_sync_other_activities), true)
        syncSwimming = sharedPrefs.getBoolean(getString(R.string.filter_sync_swimming_activities), true)
        syncYoga = sharedPrefs.getBoolean(getString(R.string.filter_sync_yoga_activities), true)
        syncStrengthTraining = sharedPrefs.getBoolean(getString(R.string.filter_sync_strength_training_activities), true)
        syncWalkingWithoutGps = sharedPrefs.getBoolean(getString(R.string.filter_sync_walking_activities_without_gps), true)
        syncRunningWithoutGps = sharedPrefs.getBoolean(getString(R.string.filter_sync_running_activities_without_gps), true)
        syncBikingWithoutGps = sharedPrefs.getBoolean(getString(R.string.filter_sync_biking_activities_without_gps), true)
        syncMountainBiking = sharedPrefs.getBoolean(getString(R.string.filter_sync_mountain_biking_activities), true)
        syncIndoorRowing = sharedPrefs.getBoolean(getString(R.string.filter_sync_indoor_rowing_activities), true)
        syncOutdoorRowing = sharedPrefs.getBoolean(getString(R.string.filter_sync_outdoor_rowing_activities), true)
        syncTreadmill = sharedPrefs.getBoolean(getString(R.string.filter_sync_treadmill_activities), true)
        syncHiking = sharedPrefs.getBoolean(getString(R.string.filter_sync_hiking_activities), true)

        // Setting isChecked from code does not perform a click, so none of the onSync… handlers
        // runs and no flag is flipped a second time here.
        walkingWithGpsCheckBox.isChecked = syncWalkingWithGps
        runningWithGpsCheckBox.isChecked = syncRunningWithGps
        bikingWithGpsCheckBox.isChecked = syncBikingWithGps
        mountainBikingCheckBox.isChecked = syncMountainBiking
        indoorRowingCheckBox.isChecked = syncIndoorRowing
        outdoorRowingCheckBox.isChecked = syncOutdoorRowing
        walkingWithoutGpsCheckBox.isChecked = syncWalkingWithoutGps
        runningWithoutGpsCheckBox.isChecked = syncRunningWithoutGps
        bikingWithoutGpsCheckBox.isChecked = syncBikingWithoutGps
        otherActivitiesCheckBox.isChecked = syncOther
        swimmingCheckBox.isChecked = syncSwimming
        yogaCheckBox.isChecked = syncYoga
        strengthTrainingCheckBox.isChecked = syncStrengthTraining
        hikingCheckBox.isChecked = syncHiking
        treadmillCheckBox.isChecked = syncTreadmill

        // Duration defaults are 3 for walking, running, treadmill, hiking, biking and rowing, and
        // 0 for swimming, yoga, strength training and other. showPickerDialog uses the same
        // defaults so the picker and the label agree.
        var walkingDuration = sharedPrefs.getInt(getString(R.string.filter_walking_duration), 3)
        var runningDuration = sharedPrefs.getInt(getString(R.string.filter_running_duration), 3)
        var treadmillDuration = sharedPrefs.getInt(getString(R.string.filter_treadmill_duration), 3)
        var hikingDuration = sharedPrefs.getInt(getString(R.string.filter_hiking_duration), 3)
        var bikingDuration = sharedPrefs.getInt(getString(R.string.filter_biking_duration), 3)
        var rowingDuration = sharedPrefs.getInt(getString(R.string.filter_rowing_duration), 3)
        var swimmingDuration = sharedPrefs.getInt(getString(R.string.filter_swimming_duration), 0)
        var yogaDuration = sharedPrefs.getInt(getString(R.string.filter_yoga_duration), 0)
        var strengthTrainingDuration = sharedPrefs.getInt(getString(R.string.filter_strength_training_duration), 0)
        var otherDuration = sharedPrefs.getInt(getString(R.string.filter_other_duration), 0)

        //set the text of each duration according to singular or plural
        if (walkingDuration == 1) walkingDurationView.text = getString(R.string.sync_activity_filter_walking, walkingDuration, getString(R.string.duration_singular))
            else walkingDurationView.text = getString(R.string.sync_activity_filter_walking, walkingDuration, getString(R.string.duration_plural))
        // Each label formats the number and a unit word into the type's string resource. Only
        // exactly 1 takes the singular word, so both 0 and 3 read as plural.
        if (runningDuration == 1) runningDurationView.text = getString(R.string.sync_activity_filter_running, runningDuration, getString(R.string.duration_singular))
            else runningDurationView.text = getString(R.string.sync_activity_filter_running, runningDuration, getString(R.string.duration_plural))
        if (treadmillDuration == 1) treadmillDurationView.text = getString(R.string.sync_activity_filter_treadmill, treadmillDuration, getString(R.string.duration_singular))
            else treadmillDurationView.text = getString(R.string.sync_activity_filter_treadmill, treadmillDuration, getString(R.string.duration_plural))
        if (hikingDuration == 1) hikingDurationView.text = getString(R.string.sync_activity_filter_hiking, hikingDuration, getString(R.string.duration_singular))
            else hikingDurationView.text = getString(R.string.sync_activity_filter_hiking, hikingDuration, getString(R.string.duration_plural))
        if (bikingDuration == 1) bikingDurationView.text = getString(R.string.sync_activity_filter_biking, bikingDuration, getString(R.string.duration_singular))
            else bikingDurationView.text = getString(R.string.sync_activity_filter_biking, bikingDuration, getString(R.string.duration_plural))
        if (rowingDuration == 1) rowingDurationView.text = getString(R.string.sync_activity_filter_rowing, rowingDuration, getString(R.string.duration_singular))
            else rowingDurationView.text = getString(R.string.sync_activity_filter_rowing, rowingDuration, getString(R.string.duration_plural))
        if (swimmingDuration == 1) swimmingDurationView.text = getString(R.string.sync_activity_filter_swimming, swimmingDuration, getString(R.string.duration_singular))
            else swimmingDurationView.text = getString(R.string.sync_activity_filter_swimming, swimmingDuration, getString(R.string.duration_plural))
        if (yogaDuration == 1) yogaDurationView.text = getString(R.string.sync_activity_filter_yoga, yogaDuration, getString(R.string.duration_singular))
            else yogaDurationView.text = getString(R.string.sync_activity_filter_yoga, yogaDuration, getString(R.string.duration_plural))
        if (strengthTrainingDuration == 1) strengthTrainingDurationView.text = getString(R.string.sync_activity_filter_strength_training, strengthTrainingDuration, getString(R.string.duration_singular))
            else strengthTrainingDurationView.text = getString(R.string.sync_activity_filter_strength_training, strengthTrainingDuration, getString(R.string.duration_plural))
        if (otherDuration == 1) otherDurationView.text = getString(R.string.sync_activity_filter_other, otherDuration, getString(R.string.duration_singular))
            else otherDurationView.text = getString(R.string.sync_activity_filter_other, otherDuration, getString(R.string.duration_plural))

        //enable/disable the filter views depending on whether the matching activity types are synced
        if (syncWalkingWithGps || syncWalkingWithoutGps) {
            // Walking duration and distance stay usable while either walking flag is on. Disabled
            // views are also dimmed to 0.2 alpha so the state is visible. Both walking handlers
            // repeat this rule and must stay in step with it.
            walkingDurationView.isEnabled = true
            walkingDistanceView.isEnabled = true
            walkingDurationView.alpha = 1f
            walkingDistanceView.alpha = 1f
        }
        else {
            walkingDurationView.isEnabled = false
            walkingDistanceView.isEnabled = false
            walkingDurationView.alpha = .2f
            walkingDistanceView.alpha = .2f
        }

        if (syncRunningWithGps || syncRunningWithoutGps) {
            runningDurationView.isEnabled = true
            runningDistanceView.isEnabled = true
            runningDurationView.alpha = 1f
            runningDistanceView.alpha = 1f
        }
        else {
            runningDurationView.isEnabled = false
            runningDistanceView.isEnabled = false
            runningDurationView.alpha = .2f
            runningDistanceView.alpha = .2f
        }

        // Biking texts depend on three flags: with GPS, without GPS and mountain biking. Turning
        // off two of them still leaves the texts active; only all three off dims them.
        if (syncBikingWithGps || syncBikingWithoutGps || syncMountainBiking) {
            bikingDurationView.isEnabled = true
            bikingDistanceView.isEnabled = true
            bikingDurationView.alpha = 1f
            bikingDistanceView.alpha = 1f
        }
        else {
            bikingDurationView.isEnabled = false
            bikingDistanceView.isEnabled = false
            bikingDurationView.alpha = .2f
            bikingDistanceView.alpha = .2f
        }

        // Rowing has no distance text, so only its duration view is gated, by the indoor or
        // outdoor rowing flag.
        if (syncIndoorRowing || syncOutdoorRowing) {
            rowingDurationView.isEnabled = true
            rowingDurationView.alpha = 1f
        }
        else {
            rowingDurationView.isEnabled = false
            rowingDurationView.alpha = .2f
        }

        // Treadmill and hiking each gate both of their texts on one flag of their own.
        if (syncTreadmill) {
            treadmillDistanceView.isEnabled = true
            treadmillDistanceView.alpha = 1f
            treadmillDurationView.isEnabled = true
            treadmillDurationView.alpha = 1f
        }
        else {
            treadmillDistanceView.isEnabled = false
            treadmillDistanceView.alpha = .2f
            treadmillDurationView.isEnabled = false
            treadmillDurationView.alpha = .2f
        }

        if (syncHiking) {
            hikingDistanceView.isEnabled = true
            hikingDistanceView.alpha = 1f
            hikingDurationView.isEnabled = true
            hikingDurationView.alpha = 1f
        }
        else {
            hikingDistanceView.isEnabled = false
            hikingDistanceView.alpha = .2f
            hikingDurationView.isEnabled = false
            hikingDurationView.alpha = .2f
        }

        // Swimming, yoga, strength training and other have only a duration text, each gated by its
        // single flag.
        if (syncSwimming) {
            swimmingDurationView.isEnabled = true
            swimmingDurationView.alpha = 1f
        }
        else {
            swimmingDurationView.isEnabled = false
            swimmingDurationView.alpha = .2f
        }

        if (syncYoga) {
            yogaDurationView.isEnabled = true
            yogaDurationView.alpha = 1f
        }
        else {
            yogaDurationView.isEnabled = false
            yogaDurationView.alpha = .2f
        }

        if (syncStrengthTraining) {
            strengthTrainingDurationView.isEnabled = true
            strengthTrainingDurationView.alpha = 1f
        }
        else {
            strengthTrainingDurationView.isEnabled = false
            strengthTrainingDurationView.alpha = .2f
        }

        if (syncOther) {
            otherDurationView.isEnabled = true
            otherDurationView.alpha = 1f
        }
        else {
            otherDurationView.isEnabled = false
            otherDurationView.alpha = .2f
        }


        //set the texts for the distances
        var distanceUnit: String
        // Starts as the metric plural word and is switched to the imperial plural below when
        // useMetric is false. It is the fallback unit for every distance whose whole value is not
        // exactly 1.
        distanceUnit = getString(R.string.metric_distance_plural)

        // Distances are Float metric values with 0 as the default, so an unset distance shows as 0
        // with the plural unit.
        var walkingDistance = sharedPrefs.getFloat(getString(R.string.filter_walking_distance), 0f)
        var runningDistance = sharedPrefs.getFloat(getString(R.string.filter_running_distance), 0f)
        var treadmillDistance = sharedPrefs.getFloat(getString(R.string.filter_treadmill_distance), 0f)
        var hikingDistance = sharedPrefs.getFloat(getString(R.string.filter_hiking_distance), 0f)
        var bikingDistance = sharedPrefs.getFloat(getString(R.string.filter_biking_distance), 0f)

        if (!useMetric) {
            distanceUnit = getString(R.string.imperial_distance_plural)
            // Converts each stored metric value to the imperial one for display only; nothing is
            // written back. A stored 10.0 shows as 6.21, truncated to 6 below.
            walkingDistance *= 0.6213712f
            runningDistance *= 0.6213712f
            treadmillDistance *= 0.6213712f
            hikingDistance *= 0.6213712f
            bikingDistance *= 0.6213712f
        }

        var walkingDistUnit: String
        // Truncation happens before the singular test, so a stored 1.9 shows as 1 and takes the
        // singular word.
        val walkingIntValue = walkingDistance.toInt()
        // A value of 1 picks the metric or imperial singular word by useMetric. Any other value
        // uses the plural already held in distanceUnit.
        walkingDistUnit = if (walkingIntValue == 1) if (useMetric) getString(R.string.metric_distance_singular) else getString(R.string.imperial_distance_singular)
                            else distanceUnit

        var runningDistUnit: String
        val runningIntValue = runningDistance.toInt()
        runningDistUnit = if (runningIntValue == 1) if (useMetric) getString(R.string.metric_distance_singular) else getString(R.string.imperial_distance_singular)
                            else distanceUnit

        var treadmillDistUnit: String
        val treadmillIntValue = treadmillDistance.toInt()
        treadmillDistUnit = if (treadmillIntValue == 1) if (useMetric) getString(R.string.metric_distance_singular) else getString(R.string.imperial_distance_singular)
                            else distanceUnit

        var hikingDistUnit: String
        val hikingIntValue = hikingDistance.toInt()
        hikingDistUnit = if (hikingIntValue == 1) if (useMetric) getString(R.string.metric_distance_singular) else getString(R.string.imperial_distance_singular)
                            else distanceUnit

        // Biking overwrites distanceUnit itself instead of using its own variable. This works only
        // because the four units above have already copied their value out of distanceUnit. Moving
        // this step before them would give their labels the biking unit.
        val bikingIntValue = bikingDistance.toInt()
        if (bikingIntValue == 1) distanceUnit = if (useMetric) getString(R.string.metric_distance_singular) else getString(R.string.imperial_distance_singular)

        // The distance labels use the same per-type format strings as the duration labels, filled
        // with the truncated number and the unit word.
        walkingDistanceView.text = getString(R.string.sync_activity_filter_walking, walkingIntValue, walkingDistUnit)
        runningDistanceView.text = getString(R.string.sync_activity_filter_running, runningIntValue, runningDistUnit)
        treadmillDistanceView.text = getString(R.string.sync_activity_filter_treadmill, treadmillIntValue, treadmillDistUnit)
        hikingDistanceView.text = getString(R.string.sync_activity_filter_hiking, hikingIntValue, hikingDistUnit)
        bikingDistanceView.text = getString(R.string.sync_activity_filter_biking, bikingIntValue, distanceUnit)

    }


    /**
     * Opens the biking distance picker, code 122. The title is the same in both branches; only the
     * message differs, naming the metric or imperial unit. showPickerDialog does the unit
     * conversion itself from useMetric.
     */
    fun onClickFilterBikingDistance(view: View) {
        val dialog: Dialog
        if (useMetric) {
            val title = getString(R.string.biking_distance_title)
            val message = getString(R.string.generic_distance_message_metric)
            dialog = showPickerDialog(title, message, 122)
        }
        else {
            val title = getString(R.string.biking_distance_title)
            val message = getString(R.string.generic_distance_message_imperial)
            dialog = showPickerDialog(title, message, 122)
        }
    }

    /**
     * Opens the biking duration picker, code 102, which offers 0 to 60.
     */
    fun onClickFilterBikingDuration(view: View) {
        val title = getString(R.string.biking_duration_title)
        val message = getString(R.string.generic_duration_message)
        val dialog = showPickerDialog(title, message, 102)
    }

    /**
     * Hiking distance uses code 124. As with every distance picker, the range is 0 to 10 in
     * whichever unit is shown.
     */
    fun onClickFilterHikingDistance(view: View) {
        val dialog: Dialog

        if (useMetric) {
            val title = getString(R.string.hiking_distance_title)
            val message = getString(R.string.generic_distance_message_metric)
            dialog = showPickerDialog(title, message, 124)
        }
        else {
            val title = getString(R.string.hiking_distance_title)
            val message = getString(R.string.generic_distance_message_imperial)
            dialog = showPickerDialog(title, message, 124)
        }
    }

    /**
     * Code 104; the range is 0 to 60.
     */
    fun onClickFilterHikingDuration(view: View) {
        val title = getString(R.string.hiking_duration_title)
        val message = getString(R.string.generic_duration_message)
        val dialog = showPickerDialog(title, message, 104)
    }

    /**
     * Code 110 is the last code in the 0–60 duration range, so other activities can be given up to
     * 60.
     */
    fun onClickFilterOtherDuration(view: View) {
        val title = getString(R.string.other_duration_title)
        val message = getString(R.string.generic_duration_message)
        val dialog = showPickerDialog(title, message, 110)
    }

    /**
     * Code 105. One stored rowing duration serves both indoor and outdoor rowing, and either
     * rowing flag keeps its text active.
     */
    fun onClickFilterRowingDuration(view: View) {
        val title = getString(R.string.rowing_duration_title)
        val message = getString(R.string.generic_duration_message)
        val dialog = showPickerDialog(title, message, 105)
    }

    /**
     * Code 121. The same running distance is used whether running with or without GPS is switched
     * on.
     */
    fun onClickFilterRunningDistance(view: View) {
        val dialog: Dialog
        if (useMetric) {
            val title = getString(R.string.running_distance_title)
            val message = getString(R.string.generic_distance_message_metric)
            dialog = showPickerDialog(title, message, 121)
        }
        else {
            val title = getString(R.string.running_distance_title)
            val message = getString(R.string.generic_distance_message_imperial)
            dialog = showPickerDialog(title, message, 121)
        }

    }

    /**
     * Code 101; the range is 0 to 60.
     */
    fun onClickFilterRunningDuration(view: View) {
        val title = getString(R.string.running_duration_title)
        val message = getString(R.string.generic_duration_message)
        val dialog = showPickerDialog(title, message, 101)
    }

    /**
     * Code 111 falls outside 100..110, so this picker offers only 0 to 10.
     */
    fun onClickFilterStrengthTrainingDuration(view: View) {
        val title = getString(R.string.strength_training_duration_title)
        val message = getString(R.string.generic_duration_message)
        val dialog = showPickerDialog(title, message, 111)
    }

    /**
     * Code 112, with the same 0 to 10 range as strength training.
     */
    fun onClickFilterSwimmingDuration(view: View) {
        val title = getString(R.string.swimming_duration_title)
        val message = getString(R.string.generic_duration_message)
        val dialog = showPickerDialog(title, message, 112)
    }


    /**
     * Code 123. Treadmill distance is gated by the treadmill flag alone.
     */
    fun onClickFilterTreadmillDistance(view: View) {
        val dialog: Dialog
        if (useMetric) {
            val title = getString(R.string.treadmill_distance_title)
            val message = getString(R.string.generic_distance_message_metric)
            dialog = showPickerDialog(title, message, 123)
        }
        else {
            val title = getString(R.string.treadmill_distance_title)
            val message = getString(R.string.generic_distance_message_imperial)
            dialog = showPickerDialog(title, message, 123)
        }
    }

    /**
     * Code 103; the range is 0 to 60.
     */
    fun onClickFilterTreadmillDuration(view: View) {
        val title = getString(R.string.treadmill_duration_title)
        val message = getString(R.string.generic_duration_message)
        val dialog = showPickerDialog(title, message, 103)
    }

    /**
     * Code 120. One walking distance is kept for walking with and without GPS.
     */
    fun onClickFilterWalkingDistance(view: View) {
        val dialog: Dialog
        if (useMetric) {
            val title = getString(R.string.walking_distance_title)
            val message = getString(R.string.generic_distance_message_metric)
            dialog = showPickerDialog(title, message, 120)
        }
        else {
            val title = getString(R.string.walking_distance_title)
            val message = getString(R.string.generic_distance_message_imperial)
            dialog = showPickerDialog(title, message, 120)
        }
    }

    /**
     * Code 100; the range is 0 to 60.
     */
    fun onClickFilterWalkingDuration(view: View) {
        val title = getString(R.string.walking_duration_title)
        val message = getString(R.string.generic_duration_message)
        val dialog = showPickerDialog(title, message, 100)
    }

    /**
     * Code 113; the range is 0 to 10.
     */
    fun onClickFilterYogaDuration(view: View) {
        val title = getString(R.string.yoga_duration_title)
        val message = getString(R.string.generic_duration_message)
        val dialog = showPickerDialog(title, message, 113)
    }

    /**
     * Sets up the layout and the preference handles only. The views are filled by
     * refreshFilterViews from onResume, which runs before the screen takes input.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        // Called ahead of super.onCreate, so the window is set to draw edge to edge before any
        // content view exists.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_filter)
        // The distance unit setting and all filter keys are read from and written to this one
        // default preferences file.
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        editor = sharedPrefs.edit()
    }


     /**
      * Runs each time the screen comes to the foreground, so it is rebuilt from the current
      * preferences every time.
      */
     override fun onResume() {

        super.onResume()
        // The unit preference is a String. "1" or a missing key means metric; any other value
        // means imperial.
        useMetric = sharedPrefs.getString(getString(R.string.pref_unit_of_measure_distance_key), "1") == "1"
        // Must follow the useMetric update, because refreshFilterViews converts and labels the
        // distances by it.
        refreshFilterViews()

    }

    /* Methods that handle click events for the filter */
    @Suppress("unused")
    fun onSyncBikingActivitiesWithGPSClicked(view: View) {
        // Each onSync… handler follows the same order. It flips the field, sets the check box to
        // match it, commits the new value, then re-applies the enable-and-dim rule for that type's
        // texts using every field the rule depends on.
        syncBikingWithGps = !syncBikingWithGps
        // The click has already toggled the box. Assigning the flipped field keeps the box equal
        // to the field even if the two had drifted apart.
        bikingWithGpsCheckBox.isChecked = syncBikingWithGps
        editor.putBoolean(getString(R.string.filter_sync_biking_activities_with_gps), syncBikingWithGps)
        // Committed right away, so the flag is already stored by the time the texts below are
        // re-gated.
        editor.commit()
        /* adjust the opacity and enabled values of filter parameters */
        val bikingDurationView = findViewById<TextView>(R.id.tv_filter_biking_duration)
        val bikingDistanceView = findViewById<TextView>(R.id.tv_filter_biking_distance)

        // The rule reads all three biking fields, so it gives the same result whichever of them
        // was just clicked.
        if (syncBikingWithGps || syncBikingWithoutGps || syncMountainBiking) {
            bikingDurationView.isEnabled = true
            bikingDistanceView.isEnabled = true
            bikingDurationView.alpha = 1f
            bikingDistanceView.alpha = 1f
        }
        else {
            bikingDurationView.isEnabled = false
            bikingDistanceView.isEnabled = false
            bikingDurationView.alpha = .2f
            bikingDistanceView.alpha = .2f
        }

    }

    /**
     * Same steps as the GPS biking handler for the without-GPS flag, re-gated with the same
     * three-flag test.
     */
    @Suppress("unused")
    fun onSyncBikingActivitiesWithoutGPSClicked(view: View) {
        syncBikingWithoutGps = !syncBikingWithoutGps
        bikingWithoutGpsCheckBox.isChecked = syncBikingWithoutGps
        editor.putBoolean(getString(R.string.filter_sync_biking_activities_without_gps), syncBikingWithoutGps)
        editor.commit()

        val bikingDurationView = findViewById<TextView>(R.id.tv_filter_biking_duration)
        val bikingDistanceView = findViewById<TextView>(R.id.tv_filter_biking_distance)

        if (syncBikingWithGps || syncBikingWithoutGps || syncMountainBiking) {
            bikingDurationView.isEnabled = true
            bikingDistanceView.isEnabled = true
            bikingDurationView.alpha = 1f
            bikingDistanceView.alpha = 1f
        }
        else {
            bikingDurationView.isEnabled = false
            bikingDistanceView.isEnabled = false
            bikingDurationView.alpha = .2f
            bikingDistanceView.alpha = .2f
        }
    }

    /**
     * Hiking gates both its distance and duration texts on the single hiking flag.
     */
    @Suppress("unused")
    fun onSyncHikingActivitiesCheckBoxClicked(view: View) {
        syncHiking = !syncHiking
        hikingCheckBox.isChecked = syncHiking
        editor.putBoolean(getString(R.string.filter_sync_hiking_activities), syncHiking)
        editor.commit()
        val hikingDistanceView = findViewById<TextView>(R.id.tv_filter_hiking_distance)
        val hikingDurationView = findViewById<TextView>(R.id.tv_filter_hiking_duration)
        if (syncHiking) {
            hikingDistanceView.isEnabled = true
            hikingDistanceView.alpha = 1f
            hikingDurationView.isEnabled = true
            hikingDurationView.alpha = 1f
        }
        else {
            hikingDistanceView.isEnabled = false
            hikingDistanceView.alpha = .2f
            hikingDurationView.isEnabled = false
            hikingDurationView.alpha = .2f
        }
    }

    /**
     * Indoor rowing shares the rowing duration text with outdoor rowing, so that text dims only
     * when both rowing flags are off.
     */
    @Suppress("unused")
    fun onSyncIndoorRowingActivitiesClicked(view: View) {
        syncIndoorRowing = !syncIndoorRowing
        indoorRowingCheckBox.isChecked = syncIndoorRowing
        editor.putBoolean(getString(R.string.filter_sync_indoor_rowing_activities), syncIndoorRowing)
        editor.commit()

        val rowingDurationView = findViewById<TextView>(R.id.tv_filter_rowing_duration)
        if (syncIndoorRowing || syncOutdoorRowing) {
            rowingDurationView.isEnabled = true
            rowingDurationView.alpha = 1f
        }
        else {
            rowingDurationView.isEnabled = false
            rowingDurationView.alpha = .2f
        }

    }

    /**
     * Mountain biking counts toward the biking texts in the same way as both GPS biking flags.
     */
    @Suppress("unused")
    fun onSyncMountainBikingActivitiesClicked(view: View) {
        syncMountainBiking = !syncMountainBiking
        mountainBikingCheckBox.isChecked = syncMountainBiking
        editor.putBoolean(getString(R.string.filter_sync_mountain_biking_activities), syncMountainBiking)
        editor.commit()

        val bikingDurationView = findViewById<TextView>(R.id.tv_filter_biking_duration)
        val bikingDistanceView = findViewById<TextView>(R.id.tv_filter_biking_distance)
        if (syncBikingWithGps || syncBikingWithoutGps || syncMountainBiking) {
            bikingDurationView.isEnabled = true
            bikingDistanceView.isEnabled = true
            bikingDurationView.alpha = 1f
            bikingDistanceView.alpha = 1f
        }
        else {
            bikingDurationView.isEnabled = false
            bikingDistanceView.isEnabled = false
            bikingDurationView.alpha = .2f
            bikingDistanceView.alpha = .2f
        }

    }

    /**
     * The other-activities flag gates only the text for the other duration.
     */
    @Suppress("unused")
    fun onSyncOtherActivitiesClicked(view: View) {
        syncOther = !syncOther
        otherActivitiesCheckBox.isChecked = syncOther
        editor.putBoolean(getString(R.string.filter_sync_other_activities), syncOther)
        editor.commit()

        val otherDurationView = findViewById<TextView>(R.id.tv_filter_other_duration)
        if (syncOther) {
            otherDurationView.isEnabled = true
            otherDurationView.alpha = 1f
        }
        else {
            otherDurationView.isEnabled = false
            otherDurationView.alpha = .2f
        }

    }

    /**
     * Mirror of the indoor rowing handler for the outdoor flag, using the same two-flag rule.
     */
    @Suppress("unused")
    fun onSyncOutdoorRowingActivitiesClicked(view: View) {
        syncOutdoorRowing = !syncOutdoorRowing
        outdoorRowingCheckBox.isChecked = syncOutdoorRowing
        editor.putBoolean(getString(R.string.filter_sync_outdoor_rowing_activities), syncOutdoorRowing)
        editor.commit()

        val rowingDurationView = findViewById<TextView>(R.id.tv_filter_rowing_duration)
        if (syncIndoorRowing || syncOutdoorRowing) {
            rowingDurationView.isEnabled = true
            rowingDurationView.alpha = 1f
        }
        else {
            rowingDurationView.isEnabled = false
            rowingDurationView.alpha = .2f
        }
    }

    /**
     * Running texts stay active while either running flag is on; this handler and its without-GPS
     * twin share that rule.
     */
    @Suppress("unused")
    fun onSyncRunningActivitiesWithGPSCheckBoxClicked(view: View) {
        syncRunningWithGps = !syncRunningWithGps
        runningWithGpsCheckBox.isChecked = syncRunningWithGps
        editor.putBoolean(getString(R.string.filter_sync_running_activities_with_gps), syncRunningWithGps)
        editor.commit()
        /* adjust the opacity and enabled values of filter parameters */
        val runningDurationView = findViewById<TextView>(R.id.tv_filter_running_duration)
        val runningDistanceView = findViewById<TextView>(R.id.tv_filter_running_distance)

        if (syncRunningWithGps || syncRunningWithoutGps) {
            runningDurationView.isEnabled = true
            runningDistanceView.isEnabled = true
            runningDurationView.alpha = 1f
            runningDistanceView.alpha = 1f
        }
        else {
            runningDurationView.isEnabled = false
            runningDistanceView.isEnabled = false
            runningDurationView.alpha = .2f
            runningDistanceView.alpha = .2f
        }
    }

    /**
     * Same as the GPS running handler, but it flips and stores the without-GPS running flag.
     */
    @Suppress("unused")
    fun onSyncRunningActivitiesWithoutGPSCheckBoxClicked(view: View) {
        syncRunningWithoutGps = !syncRunningWithoutGps
        runningWithoutGpsCheckBox.isChecked = syncRunningWithoutGps
        editor.putBoolean(getString(R.string.filter_sync_running_activities_without_gps), syncRunningWithoutGps)
        editor.commit()
        /* adjust the opacity and enabled values of filter parameters */
        val runningDurationView = findViewById<TextView>(R.id.tv_filter_running_duration)
        val runningDistanceView = findViewById<TextView>(R.id.tv_filter_running_distance)
        if (syncRunningWithGps || syncRunningWithoutGps) {
            runningDurationView.isEnabled = true
            runningDistanceView.isEnabled = true
            runningDurationView.alpha = 1f
            runningDistanceView.alpha = 1f
        }
        else {
            runningDurationView.isEnabled = false
            runningDistanceView.isEnabled = false
            runningDurationView.alpha = .2f
            runningDistanceView.alpha = .2f
        }
    }

    /**
     * Strength training gates only its own duration text, which has the 0 to 10 picker range.
     */
    @Suppress("unused")
    fun onSyncStrengthTrainingActivitiesClicked(view: View) {
        syncStrengthTraining = !syncStrengthTraining
        strengthTrainingCheckBox.isChecked = syncStrengthTraining
        editor.putBoolean(getString(R.string.filter_sync_strength_training_activities), syncStrengthTraining)
        editor.commit()

        val strengthTrainingDurationView = findViewById<TextView>(R.id.tv_filter_strength_training_duration)
        if (syncStrengthTraining) {
            strengthTrainingDurationView.isEnabled = true
            strengthTrainingDurationView.alpha = 1f
        }
        else {
            strengthTrainingDurationView.isEnabled = false
            strengthTrainingDurationView.alpha = .2f
        }

    }

    /**
     * Swimming gates only its own duration text.
     */
    @Suppress("unused")
    fun onSyncSwimmingActivitiesClicked(view: View) {
        syncSwimming = !syncSwimming
        swimmingCheckBox.isChecked = syncSwimming
        editor.putBoolean(getString(R.string.filter_sync_swimming_activities), syncSwimming)
        editor.commit()

        val swimmingDurationView = findViewById<TextView>(R.id.tv_filter_swimming_duration)
        if (syncSwimming) {
            swimmingDurationView.isEnabled = true
            swimmingDurationView.alpha = 1f
        }
        else {
            swimmingDurationView.isEnabled = false
            swimmingDurationView.alpha = .2f
        }

    }

    /**
     * Treadmill gates both its distance and duration texts on its single flag.
     */
    @Suppress("unused")
    fun onSyncTreadmillActivitiesCheckBoxClicked(view: View) {
        syncTreadmill = !syncTreadmill
        treadmillCheckBox.isChecked = syncTreadmill
        editor.putBoolean(getString(R.string.filter_sync_treadmill_activities), syncTreadmill)
        editor.commit()
        val treadmillDistanceView = findViewById<TextView>(R.id.tv_filter_treadmill_distance)
        val treadmillDurationView = findViewById<TextView>(R.id.tv_filter_treadmill_duration)
        if (syncTreadmill) {
            treadmillDistanceView.isEnabled = true
            treadmillDistanceView.alpha = 1f
            treadmillDurationView.isEnabled = true
            treadmillDurationView.alpha = 1f
        }
        else {
            treadmillDistanceView.isEnabled = false
            treadmillDistanceView.alpha = .2f
            treadmillDurationView.isEnabled = false
            treadmillDurationView.alpha = .2f
        }
    }

    /**
     * Walking texts stay active while either walking flag is on, matching the rule in
     * refreshFilterViews.
     */
    @Suppress("unused")
    fun onSyncWalkingActivitiesWithGPSCheckBoxClicked(view: View) {
        syncWalkingWithGps = !syncWalkingWithGps
        walkingWithGpsCheckBox.isChecked = syncWalkingWithGps
        editor.putBoolean(getString(R.string.filter_sync_walking_activities_with_gps), syncWalkingWithGps)
        editor.commit()
        /* adjust the opacity and enabled values of filter parameters */
        val walkingDurationView = findViewById<TextView>(R.id.tv_filter_walking_duration)
        val walkingDistanceView = findViewById<TextView>(R.id.tv_filter_walking_distance)
        if (syncWalkingWithGps || syncWalkingWithoutGps) {
            walkingDurationView.isEnabled = true
            walkingDistanceView.isEnabled = true
            walkingDurationView.alpha = 1f
            walkingDistanceView.alpha = 1f
        }
        else {
            walkingDurationView.isEnabled = false
            walkingDistanceView.isEnabled = false
            walkingDurationView.alpha = .2f
            walkingDistanceView.alpha = .2f
        }
    }

    /**
     * Same as the GPS walking handler, but it flips and stores the without-GPS walking flag.
     */
    @Suppress("unused")
    fun onSyncWalkingActivitiesWithoutGPSCheckBoxClicked(view: View) {
        syncWalkingWithoutGps = !syncWalkingWithoutGps
        walkingWithoutGpsCheckBox.isChecked = syncWalkingWithoutGps
        editor.putBoolean(getString(R.string.filter_sync_walking_activities_without_gps), syncWalkingWithoutGps)
        editor.commit()
        /* adjust the opacity and enabled values of filter parameters */
        val walkingDurationView = findViewById<TextView>(R.id.tv_filter_walking_duration)
        val walkingDistanceView = findViewById<TextView>(R.id.tv_filter_walking_distance)
        if (syncWalkingWithGps || syncWalkingWithoutGps) {
            walkingDurationView.isEnabled = true
            walkingDistanceView.isEnabled = true
            walkingDurationView.alpha = 1f
            walkingDistanceView.alpha = 1f
        }
        else {
            walkingDurationView.isEnabled = false
            walkingDistanceView.isEnabled = false
            walkingDurationView.alpha = .2f
            walkingDistanceView.alpha = .2f
        }
    }

     @Suppress("unused")
     fun onSyncYogaActivitiesClicked(view: View) {
        // Yoga is the last type with a single flag and a duration-only text, handled in the same
        // order as the others.
        syncYoga = !syncYoga
        yogaCheckBox.isChecked = syncYoga
        editor.putBoolean(getString(R.string.filter_sync_yoga_activities), syncYoga)
        editor.commit()

        val yogaDurationView = findViewById<TextView>(R.id.tv_filter_yoga_duration)
        if (syncYoga) {
            yogaDurationView.isEnabled = true
            yogaDurationView.alpha = 1f
        }
        else {
            yogaDurationView.isEnabled = false
            yogaDurationView.alpha = .2f
        }

    }


    companion object {

    }
}
