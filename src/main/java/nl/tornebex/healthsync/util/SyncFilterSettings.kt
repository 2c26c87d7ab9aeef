/*
 * Holds a snapshot of the per-activity sync filter preferences, read once in the constructor from
 * the default shared preferences. The snapshot covers one on/off flag per activity kind, a minimum
 * duration for most kinds and a minimum distance for a few. Nothing changes the fields after init,
 * so a preference edit only shows up in a newly built instance. Durations are converted from the
 * stored minutes to milliseconds. Distances are the stored float multiplied by 1000.
 */
package nl.tornebex.healthsync.util

import android.content.Context
import androidx.preference.PreferenceManager
import nl.tornebex.healthsync.R

/**
 * The Context is used only inside init and is not kept as a field.
 */
class SyncFilterSettings(context: Context) {

    /**
     * Activity toggles. The initializers match the preference defaults, so a missing key leaves a
     * kind enabled (true).
     */
    private var walkingWithGps = true
    private var walkingWithoutGps = true
    private var runningWithGps = true
    private var runningWithoutGps = true
    private var treadmill = true
    private var hiking = true
    private var bikingWithGps = true
    private var bikingWithoutGps = true
    private var mountainBiking = true
    private var indoorRowing = true
    private var outdoorRowing = true
    private var other = true
    private var swimming = true
    private var yoga = true
    private var strengthTraining = true

    /**
     * Minimum durations in milliseconds. Several activity flags share one value: rowingDuration
     * serves both indoor and outdoor rowing, and bikingDuration is the only biking duration.
     */
    private var walkingDuration = 0L
    private var runningDuration = 0L
    private var treadmillDuration = 0L
    private var hikingDuration = 0L
    private var bikingDuration = 0L
    private var rowingDuration = 0L
    private var otherDuration = 0L
    private var swimmingDuration = 0L
    private var yogaDuration = 0L
    private var strengthTrainingDuration = 0L

    /**
     * Minimum distances, kept in the stored unit times 1000. Only these five kinds have a distance
     * filter.
     */
    private var walkingDistance = 0F
    private var runningDistance = 0F
    private var treadmillDistance = 0F
    private var hikingDistance = 0F
    private var bikingDistance = 0F

    init {
        // SharedPreferences throws ClassCastException when a key holds a value of a different type
        // than the getter asks for, so a wrongly typed entry makes this constructor fail.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        walkingWithGps = prefs.getBoolean(context.getString(R.string.filter_sync_walking_activities_with_gps), true)
        walkingWithoutGps = prefs.getBoolean(context.getString(R.string.filter_sync_walking_activities_without_gps), true)
        runningWithGps = prefs.getBoolean(context.getString(R.string.filter_sync_running_activities_with_gps), true)
        runningWithoutGps = prefs.getBoolean(context.getString(R.string.filter_sync_running_activities_without_gps), true)
        bikingWithGps = prefs.getBoolean(context.getString(R.string.filter_sync_biking_activities_with_gps), true)
        bikingWithoutGps = prefs.getBoolean(context.getString(R.string.filter_sync_biking_activities_without_gps), true)
        mountainBiking = prefs.getBoolean(context.getString(R.string.filter_sync_mountain_biking_activities), true)
        indoorRowing = prefs.getBoolean(context.getString(R.string.filter_sync_indoor_rowing_activities), true)
        outdoorRowing = prefs.getBoolean(context.getString(R.string.filter_sync_outdoor_rowing_activities), true)
        treadmill = prefs.getBoolean(context.getString(R.string.filter_sync_treadmill_activities), true)
        hiking = prefs.getBoolean(context.getString(R.string.filter_sync_hiking_activities), true)
        other = prefs.getBoolean(context.getString(R.string.filter_sync_other_activities), true)
        swimming = prefs.getBoolean(context.getString(R.string.filter_sync_swimming_activities), true)
        yoga = prefs.getBoolean(context.getString(R.string.filter_sync_yoga_activities), true)
        strengthTraining = prefs.getBoolean(context.getString(R.string.filter_sync_strength_training_activities), true)

        // The toLong() on the int read makes the multiplication Long arithmetic, so large minute
        // counts cannot overflow Int. The default of 3 minutes gives 60 * 1000 * 3 = 180000 ms.
        walkingDuration = 60 * 1000 * prefs.getInt(context.getString(R.string.filter_walking_duration), 3).toLong()
        runningDuration = 60 * 1000 * prefs.getInt(context.getString(R.string.filter_running_duration), 3).toLong()
        treadmillDuration = 60 * 1000 * prefs.getInt(context.getString(R.string.filter_treadmill_duration), 3).toLong()
        hikingDuration = 60 * 1000 * prefs.getInt(context.getString(R.string.filter_hiking_duration), 3).toLong()
        bikingDuration = 60 * 1000 * prefs.getInt(context.getString(R.string.filter_biking_duration), 3).toLong()
        rowingDuration = 60 * 1000 * prefs.getInt(context.getString(R.string.filter_rowing_duration), 3).toLong()
        // These four kinds default to 0 minutes, so they have no minimum duration unless the user
        // sets one.
        otherDuration = 60 * 1000 * prefs.getInt(context.getString(R.string.filter_other_duration), 0).toLong()
        swimmingDuration = 60 * 1000 * prefs.getInt(context.getString(R.string.filter_swimming_duration), 0).toLong()
        yogaDuration = 60 * 1000 * prefs.getInt(context.getString(R.string.filter_yoga_duration), 0).toLong()
        strengthTrainingDuration = 60 * 1000 * prefs.getInt(context.getString(R.string.filter_strength_training_duration), 0).toLong()

        // Float scaling, for example a stored 2.5 becomes 2500.0. The default of 0.0 leaves the
        // distance unfiltered at 0.
        walkingDistance = 1000 * prefs.getFloat(context.getString(R.string.filter_walking_distance), 0.0F)
        runningDistance = 1000 * prefs.getFloat(context.getString(R.string.filter_running_distance), 0.0F)
        treadmillDistance = 1000 * prefs.getFloat(context.getString(R.string.filter_treadmill_distance), 0.0F)
        hikingDistance = 1000 * prefs.getFloat(context.getString(R.string.filter_hiking_distance), 0.0F)
        bikingDistance = 1000 * prefs.getFloat(context.getString(R.string.filter_biking_distance), 0.0F)

    }

    /**
     * The getters return the values cached by init, with durations already in milliseconds and
     * distances already scaled.
     */
    fun getTreadmillDuration(): Long {
        return treadmillDuration
    }

    fun getWalkingDistance(): Float {
        return walkingDistance
    }

    fun getWalkingDuration(): Long {
        return walkingDuration
    }

    fun getYogaDuration(): Long {
        return yogaDuration
    }

    fun getBikingDistance(): Float {
        return bikingDistance
    }

    fun getBikingDuration(): Long {
        return bikingDuration
    }

    fun getHikingDistance(): Float {
        return hikingDistance
    }


    fun getHikingDuration(): Long {
        return hikingDuration
    }

    fun getOtherDuration(): Long {
        return otherDuration
    }

    fun getRowingDuration(): Long {
        return rowingDuration
    }

    fun getRunningDistance(): Float {
        return runningDistance
    }

    fun getRunningDuration(): Long {
        return runningDuration
    }

    fun getStrengthTrainingDuration(): Long {
        return strengthTrainingDuration
    }

    fun getSwimmingDuration(): Long {
        return swimmingDuration
    }

    /**
     * The flag getters report whether each activity kind may be synced, as read at construction
     * time.
     */
    fun isBikingWithGps(): Boolean {
        return bikingWithGps
    }

    fun isBikingWithoutGps(): Boolean {
        return bikingWithoutGps
    }

    fun isHiking(): Boolean {
        return hiking
    }

    fun isIndoorRowing(): Boolean {
        return indoorRowing
    }

    fun isMountainBiking(): Boolean {
        return mountainBiking
    }

    fun isOther(): Boolean {
        return other
    }

    fun isOutdoorRowing(): Boolean {
        return outdoorRowing
    }

    fun isRunningWithGps(): Boolean {
        return runningWithGps
    }

    fun isRunningWithoutGps(): Boolean {
        return runningWithoutGps
    }

    fun isStrengthTraining(): Boolean {
        return strengthTraining
    }

    fun isSwimming(): Boolean {
        return swimming
    }

    fun isTreadmill(): Boolean {
        return treadmill
    }

    fun isWalkingWithGps(): Boolean {
        return walkingWithGps
    }

    fun isWalkingWithoutGps(): Boolean {
        return walkingWithoutGps
    }

    fun isYoga(): Boolean {
        return yoga
    }

    /**
     * Scaled like the other distances, so a stored 1.2 is returned as 1200.0.
     */
    fun getTreadmillDistance(): Float {
        return treadmillDistance
    }

    /**
     * Produces one line with every cached value, showing durations in milliseconds and distances
     * after the 1000 scaling.
     */
    override fun toString(): String {
        return "walk gps/no gps: $walkingWithGps/$walkingWithoutGps  run gps/no gps $runningWithGps/$runningWithoutGps" +
                "  treadmill: $treadmill  hiking: $hiking  bike gps/no gps: $bikingWithGps/$bikingWithoutGps  mountain bike: $mountainBiking  " +
                "outdoor rowing/indoor rowing: $indoorRowing/$outdoorRowing  other: $other" +
                " swimming: $swimming yoga: $yoga strength training: $strengthTraining" +
                " walk du: $walkingDuration run du: $runningDuration tread du: $treadmillDuration " +
                " hike du: $hikingDuration " +
                " bike du: $bikingDuration rowing du: $rowingDuration swim du: $swimmingDuration yoga du: $yogaDuration strength du: $strengthTrainingDuration " +
                "oth du: $otherDuration wdist: $walkingDistance rdist: $runningDistance treaddist: $treadmillDistance " +
                " hikedist: $hikingDistance " +
                " bdist: $bikingDistance"
    }

    companion object

}
