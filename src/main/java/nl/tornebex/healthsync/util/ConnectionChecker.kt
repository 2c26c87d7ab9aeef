package nl.tornebex.healthsync.util

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import app.health.BloodPressure
import app.health.BloodSugarData
import app.health.BodyComposition
import app.health.MetricData
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import nl.tornebex.healthsync.R
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** The Huawei Health REST API: the connection state, its token retries, and weights, blood pressure and blood sugar sent to it. */
object ConnectionChecker {
    private const val SAMPLE_SETS = "https://health-api.cloud.huawei.com/healthkit/v2/sampleSets"

    /**
     * Huawei Health is connected when its authorization went through and no connection error is
     * stored since, as the Huawei Health screen shows it.
     */
    fun isConnected(context: Context): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getBoolean(context.getString(R.string.huawei_health_authorized), false) &&
                !prefs.getBoolean(context.getString(R.string.huawei_health_connection_error), false)
    }

    suspend fun huaweiTokenRetry(
        context: Context,
        sharedPref: SharedPreferences,
        dontStartAgain: Ref.BooleanRef,
        editor: SharedPreferences.Editor
    ): Any {
        // Waits five seconds before checking. Returns the commit result when retrying or giving
        // up, and Unit when connected.
        delay(5000)
        val connected = isConnected(context)
        if (!connected) {
            val count = sharedPref.getInt(context.getString(R.string.huawei_token_refresh_retry_count), 0)
            // The count starts at 0 and rises by one per failed check, so counts 0 to 4 give five
            // retries; the sixth failure sets the error flag and resets the count to 0.
            if (count <= 4) {
                // only retry when not connected and retry count < 5
                dontStartAgain.element = false
                editor.putInt(context.getString(R.string.huawei_token_refresh_retry_count), count + 1)
                editor.putBoolean(context.getString(R.string.huawei_health_wait_for_token_refresh), true)
                return editor.commit()
            } else {
                // too many retries so failing
                Utilities.logMessage(context, "no successful hh token refresh, too many retries so failure")
                dontStartAgain.element = false
                editor.putBoolean(context.getString(R.string.huawei_health_connection_error), true)
                editor.putInt(context.getString(R.string.huawei_token_refresh_retry_count), 0)
                editor.putBoolean(context.getString(R.string.huawei_health_wait_for_token_refresh), false)
                return editor.commit()
            }
        } else {
            // Resetting the count here gives later failures the full five retries again.
            editor.putBoolean(context.getString(R.string.huawei_health_connection_error), false)
            editor.putBoolean(context.getString(R.string.huawei_health_wait_for_token_refresh), false)
            editor.putInt(context.getString(R.string.huawei_token_refresh_retry_count), 0)
            editor.commit()
            Utilities.logMessage(context, "HH second token refresh succeeded")
            return Unit
        }
    }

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

    fun uploadWeights(context: Context, weights: List<BodyComposition>): Boolean = save(context, weights.map {
        if (it.bodyFatPerc > 0f) point("com.huawei.health.record.body_weight", it.timestamp, "body_weight" to it.weight, "body_fat_rate" to it.bodyFatPerc)
        else point("com.huawei.health.record.body_weight", it.timestamp, "body_weight" to it.weight)
    })

    fun uploadBloodPressures(context: Context, list: List<BloodPressure>): Boolean = save(context, list.map {
        point("com.huawei.instantaneous.blood_pressure", it.timestamp, "systolic_pressure" to it.systolic, "diastolic_pressure" to it.diastolic)
    })

    fun uploadBloodSugars(context: Context, list: List<BloodSugarData>): Boolean = save(context, list.map {
        point("com.huawei.instantaneous.blood_glucose", it.timestamp, "level" to it.glucose)
    })

    fun writeBloodSugarData(context: Context, list: List<BloodSugarData>) = uploadBloodSugars(context, list)
    fun saveWeightsToHuawei(context: Context, weights: List<BodyComposition>) = uploadWeights(context, weights)
    fun writeWeights(context: Context, weights: List<BodyComposition>) = uploadWeights(context, weights)
    fun writeBloodPressures(context: Context, list: List<BloodPressure>) = uploadBloodPressures(context, list)

    /**
     * Casts both arguments to MetricData and sorts earliest timestamp first.
     */
    class HuaweiRecordComparator : Comparator<Any> {
        override fun compare(o1: Any, o2: Any): Int {
            val timestamp = (o1 as MetricData).timestamp
            val timestamp1 = (o2 as MetricData).timestamp
            return compareValues(timestamp, timestamp1)
        }
    }
}
