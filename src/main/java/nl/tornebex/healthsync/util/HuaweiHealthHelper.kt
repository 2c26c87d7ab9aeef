package nl.tornebex.healthsync.util

import android.content.Context
import androidx.preference.PreferenceManager
import app.health.BloodPressure
import app.health.BloodSugarData
import app.health.BodyComposition
import nl.tornebex.healthsync.R
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Huawei Health as destination for weights, blood pressure and blood sugar. The Play build has no
 * Huawei health kit on the phone, so the samples go to the Huawei Health REST API with the OAuth
 * token of HuaweiHealthCloudActivity (`hh_*` preferences).
 */
object HuaweiHealthHelper {
    private const val SAMPLE_SETS = "https://health-api.cloud.huawei.com/healthkit/v2/sampleSets"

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

    private fun point(type: String, time: Long, vararg fields: Pair<String, Float>): JSONObject {
        val values = JSONArray()
        fields.forEach { values.put(JSONObject().put("fieldName", it.first).put("floatValue", it.second.toDouble())) }
        return JSONObject().put("dataTypeName", type).put("startTime", time * 1_000_000L).put("endTime", time * 1_000_000L)
            .put("value", values)
    }

    /** Sends the sample points; false when there is no token or the service refuses them. */
    private fun save(context: Context, points: List<JSONObject>): Boolean {
        if (points.isEmpty()) return true
        val token = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.hh_access_token), null)
            ?: return false
        return try {
            val connection = URL(SAMPLE_SETS).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(JSONObject().put("samplePoints", JSONArray(points)).toString().toByteArray()) }
            val status = connection.responseCode
            if (status == 401) PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.huawei_health_connection_error), true).apply()
            Utilities.logMessage(context, "Huawei Health: ${points.size} samples sent, answer $status")
            status in 200..299
        } catch (e: Exception) {
            Utilities.logMessage(context, "Huawei Health samples failed: $e")
            false
        }
    }

    fun saveSamples(context: Context, weights: List<BodyComposition>): Boolean = save(context, weights.map {
        if (it.bodyFatPerc > 0f) point("com.huawei.health.record.body_weight", it.timestamp, "body_weight" to it.weight, "body_fat_rate" to it.bodyFatPerc)
        else point("com.huawei.health.record.body_weight", it.timestamp, "body_weight" to it.weight)
    })

    fun saveBloodPressures(context: Context, list: List<BloodPressure>): Boolean = save(context, list.map {
        point("com.huawei.instantaneous.blood_pressure", it.timestamp, "systolic_pressure" to it.systolic, "diastolic_pressure" to it.diastolic)
    })

    fun saveMeasurements(context: Context, list: List<BloodSugarData>): Boolean = save(context, list.map {
        point("com.huawei.instantaneous.blood_glucose", it.timestamp, "level" to it.glucose)
    })

    fun writeBloodSugarData(context: Context, list: List<BloodSugarData>) = saveMeasurements(context, list)
}
