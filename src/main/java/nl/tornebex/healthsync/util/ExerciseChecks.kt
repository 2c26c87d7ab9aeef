package nl.tornebex.healthsync.util

import android.content.Context
import app.health.SwimmingData
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.samsung.android.sdk.healthdata.HealthDataUtil

/**
 * Whether a Samsung Health exercise row is left out of a sync pass: one that ends after the end of
 * the period being synced (it is taken up by a later pass), and one that a phone of the user
 * recorded on its own, without live or location data (the phone's automatic detection).
 */
fun Utilities.Companion.shouldSkipExercise(
    context: Context, periodEnd: Long, phoneDeviceIDs: List<String>, deviceUuid: String,
    store: HealthDataStore?, request: HealthDataResolver.ReadRequest?, startTime: Long, endTime: Long,
    hasLiveData: Boolean, hasLocationData: Boolean
): Boolean {
    if (periodEnd > 0L && endTime > periodEnd) return true
    return phoneDeviceIDs.contains(deviceUuid) && !hasLiveData && !hasLocationData
}

/** The pool swimming data in an exercise's "additional" blob, or null when it holds none. */
fun Utilities.Companion.parseSwimmingData(context: Context, data: ByteArray): SwimmingData? {
    return try {
        HealthDataUtil.getStructuredData(data, SwimmingData::class.java)?.takeIf { it.lengths != null }
    } catch (e: Exception) {
        writeLog(context, "unreadable sh swimming data: $e")
        null
    }
}
