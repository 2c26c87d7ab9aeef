/*
 * Tests Samsung Health in both roles through the HealthDataStore SDK classes under Robolectric.
 * connectedStore opens a store whose listener ignores every callback. read pulls one float
 * property per record of a data type back through a HealthDataResolver. The first test stores step
 * records attributed to the Samsung app plus one record inserted through this app's resolver, then
 * checks the steps total that syncSamsungHealthData sends to Survon. The second writes a weight
 * and heart rates through SamsungHealthSync and reads them back.
 */
package nl.tornebex.healthsync.util

import android.content.Context
import androidx.preference.PreferenceManager
import app.health.HeartRateData
import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult
import com.samsung.android.sdk.healthdata.HealthData
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataStore
import nl.tornebex.healthsync.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class SamsungHealthSyncTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun connectedStore(): HealthDataStore {
        lateinit var store: HealthDataStore
        store = HealthDataStore(context, object : HealthDataStore.ConnectionListener {
            override fun onConnected() {}
            override fun onConnectionFailed(error: HealthConnectionErrorResult) {}
            override fun onDisconnected() {}
        })
        // The store is returned right after connectService, with nothing waiting on the listener,
        // which does nothing.
        store.connectService(1000)
        return store
    }

    private fun read(store: HealthDataStore, type: String, property: String): List<Float> {
        val request = HealthDataResolver.ReadRequest.Builder().setDataType(type)
            .setProperties(arrayOf("start_time", property)).build()
        // await blocks until the read result arrives. The cursor is closed once every row has been
        // read.
        val cursor = HealthDataResolver(store, null).read(request).await().resultCursor
        val values = ArrayList<Float>()
        // Values are collected in cursor order, which the heart rate list comparison relies on.
        while (cursor.moveToNext()) values.add(cursor.getFloat(cursor.getColumnIndex(property)))
        cursor.close()
        return values
    }

    // Samsung as a source: the steps the Samsung app recorded today reach Survon as the day's total.
    @Test
    fun stepsInTheStoreReachSurvon() {
        val server = StandInServer.start()
        val token = server.redeem("api.survonmd.com", server.issueCode("api.survonmd.com"))
        // The Survon account is set up with its error flag off, user id u1, and a token in the
        // general preferences.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean(context.getString(R.string.survon_connection_error), false)
            .putString(context.getString(R.string.survon_user_id), "u1").commit()
        Utilities.getGeneralPreferences(context).edit().putString(context.getString(R.string.survon_token), token).commit()

        val store = connectedStore()
        val dayStart = Utilities.startOfDay(System.currentTimeMillis())
        // Two one-minute records, at minutes 1 and 5 after midnight with 1200 and 800 steps, sum
        // to the 2000 expected in the upload.
        val steps = listOf(1 to 1200, 5 to 800).map { (minute, count) ->
            HealthData().apply {
                putLong("start_time", dayStart + minute * 60_000L)
                putLong("end_time", dayStart + (minute + 1) * 60_000L)
                putInt("count", count)
                putFloat("distance", count * 0.7f)
                putFloat("calorie", count * 0.04f)
            }
        }
        // These records are stored under the com.sec.android.app.shealth package name.
        HealthDataStore.putRecords(context, "com.sec.android.app.shealth", "com.samsung.health.step_count", steps)
        // steps this app wrote into the store itself (from another source) are not sent on again
        val own = HealthDataResolver.InsertRequest.Builder().setDataType("com.samsung.health.step_count").build()
        // This 5000-step record, inserted through the test's own resolver, would push the total to
        // 7000 if it were counted.
        own.addHealthData(HealthData().apply {
            putLong("start_time", dayStart + 600_000L); putLong("end_time", dayStart + 660_000L); putInt("count", 5000)
        })
        HealthDataResolver(store, null).insert(own).await()

        // The sync window runs from dayStart to Utilities.endOfDay(dayStart), and the last
        // argument is an empty list.
        SamsungHealthSync.syncSamsungHealthData(context, store, dayStart, Utilities.endOfDay(dayStart), arrayListOf())

        // The first Survon request body that mentions steps is the one checked.
        val upload = server.requests("api.survonmd.com").map { it.text() }.first { it.contains("\"steps\"") }
        assertEquals(2000, org.json.JSONObject(upload).getJSONObject("data").getInt("value"))
    }

    // Samsung as a destination: a source's weight and heart rates, written the way the sources call the
    // writer, are records of the store, read back through the SDK.
    @Test
    fun weightAndHeartRatesOfASourceAreStored() {
        val store = connectedStore()
        val time = System.currentTimeMillis() - 3_600_000L
        // The weight of 72.5 is read back below as the only weight record.
        SamsungHealthSync.storeWeight(context, store, time, 72.5f, 18f, 180f)
        // Readings at 0, 1 and 4 minutes after time: the one-minute reading is dropped and the
        // four-minute reading is kept.
        SamsungHealthSync.insertHeartRates(context, store, listOf(HeartRateData(time, 61), HeartRateData(time + 60_000L, 64),
            HeartRateData(time + 240_000L, 70)))

        assertEquals(listOf(72.5f), read(store, "com.samsung.health.weight", "weight"))
        // at most one heart rate per three minutes is kept
        assertEquals(listOf(61f, 70f), read(store, "com.samsung.health.heart_rate", "heart_rate"))
    }
}
