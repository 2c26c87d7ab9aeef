package nl.tornebex.healthsync.util

import android.app.Activity
import android.content.Context
import androidx.preference.PreferenceManager
import app.health.BloodPressure
import app.health.BloodSugarData
import app.health.BodyComposition
import com.huawei.hms.support.account.AccountAuthManager
import com.huawei.hms.support.account.request.AccountAuthParamsHelper
import nl.tornebex.healthsync.R

/**
 * Huawei Health: which way the app reaches it (the REST API, ConnectionChecker, or the health kit on
 * the phone, only in the HMS build) and the health kit's writes.
 */
object HuaweiHealthHelper {
    fun isHuaweiRestApiEnabled(context: Context): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.huawei_health_rest_api), true)

    /** The on-phone health kit is there only in the HMS build. */
    fun isHealthKitAvailable(context: Context): Boolean = BuildFlavor.isHMS && !isHuaweiRestApiEnabled(context)

    /** Blood sugar goes through the REST API when the health kit isn't used. */
    fun shouldUseConnectionChecker(context: Context): Boolean = !isHealthKitAvailable(context)

    /** Weight is synced with Huawei Health: Huawei Health reads or writes the weight direction. */
    fun isWeightSyncEnabled(context: Context): Boolean =
        SyncSettings.isSyncDirection(context, "weight_sync_direction", "huawei_health")

    /**
     * With the REST API, weight still goes through the Huawei health kit on the phone, which
     * works only while the app runs in the foreground.
     */
    fun requiresForegroundSync(context: Context): Boolean = isWeightSyncEnabled(context)

    /** Takes back the Huawei account's authorisation (Huawei Drive): the app's account is signed out, Drive syncs stop. */
    fun revokeHuaweiAuthorization(activity: Activity) {
        AccountAuthManager.getService(activity, AccountAuthParamsHelper().createParams()).cancelAuthorization()
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putBoolean(activity.getString(R.string.huawei_drive_authorized), false).commit()
        SyncSettings.deauthorizeApp(activity, "huawei_drive")
    }

    /** The on-phone health kit's writes; this (Play) build has no health kit, so nothing is written. */
    private fun saveWithKit(context: Context, count: Int): Boolean {
        Utilities.logMessage(context, "Huawei health kit: not in this build, $count samples not written")
        return false
    }

    fun saveSamples(context: Context, weights: List<BodyComposition>) = saveWithKit(context, weights.size)
    fun saveBloodPressures(context: Context, list: List<BloodPressure>) = saveWithKit(context, list.size)
    fun saveMeasurements(context: Context, list: List<BloodSugarData>) = saveWithKit(context, list.size)
    fun writeBloodSugarData(context: Context, list: List<BloodSugarData>) = saveMeasurements(context, list)

    /** The health kit on the phone is used: without the REST API, or for the weight that goes through it. */
    fun usesHealthKit(context: Context): Boolean =
        BuildFlavor.isHMS && (!isHuaweiRestApiEnabled(context) || requiresForegroundSync(context))

    /** The health kit needs HMS Core 5.0 or later on the phone. */
    fun isHmsCoreUpToDate(context: Context): Boolean = Utilities.isAppVersionAtLeast(context, "com.huawei.hwid", 5, 0)

    /** The health kit's data scopes; this (Play) build has no health kit, so it grants none. */
    private fun hasKitScope(context: Context, scope: String): Boolean {
        Utilities.logMessage(context, "Huawei health kit: not in this build, no $scope scope")
        return false
    }

    fun hasStepsScope(context: Context) = hasKitScope(context, "step.read")
    fun hasActivitiesScope(context: Context) = hasKitScope(context, "activityrecord.read")
    fun hasWeightReadScope(context: Context) = hasKitScope(context, "heightweight.read")
    fun hasWeightWriteScope(context: Context) = hasKitScope(context, "heightweight.write")
    fun hasSleepScope(context: Context) = hasKitScope(context, "sleep.read")
    fun hasHeartRateScope(context: Context) = hasKitScope(context, "heartrate.read")
    fun hasBloodPressureReadScope(context: Context) = hasKitScope(context, "bloodpressure.read")
    fun hasBloodPressureWriteScope(context: Context) = hasKitScope(context, "bloodpressure.write")
    fun hasBloodSugarReadScope(context: Context) = hasKitScope(context, "bloodglucose.read")
    fun hasBloodSugarWriteScope(context: Context) = hasKitScope(context, "bloodglucose.write")
    fun hasOxygenSaturationScope(context: Context) = hasKitScope(context, "oxygensaturation.read")
}
