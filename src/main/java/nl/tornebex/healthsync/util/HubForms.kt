package nl.tornebex.healthsync.util

import android.content.Context
import app.health.BloodSugarData
import app.health.StepRecord
import nl.tornebex.healthsync.data.LiveData
import nl.tornebex.healthsync.data.LocationData

/*
 * Small forms of the destination writers that SamsungHealthSync calls and that other branches are bringing
 * into the build (DiabetesMSync, CorosSync, FatSecretClient, SchrittmeisterClient: the source clients). Each
 * has only the members that SamsungHealthSync calls, with the shapes it calls them with. Until the real class
 * is in the build a call is logged and reports that nothing was written. When the real class comes in, its
 * form here goes.
 */

private fun notYet(context: Context, what: String) = Utilities.log(context, "$what: not in this build yet")

object DiabetesMSync {
    fun pushBloodSugarData(context: Context, entryList: List<BloodSugarData>?) = notYet(context, "DiabetesM glucose")
}

object FatSecretClient {
    fun migrateCredentials(context: Context) = notYet(context, "FatSecret credentials")
    fun syncWeightEntry(context: Context, fstoken: String?, secret: String?, weight: Float, height: Float, timestamp: Long): Boolean { notYet(context, "FatSecret weight"); return false }
}

object CorosSync {
    fun uploadLegacyActivities(context: Context, i: Int, startTime: LongArray, endTime: LongArray, exerciseType: IntArray,
                               count: IntArray, countType: IntArray, duration: LongArray, minHR: IntArray, meanHR: IntArray,
                               maxHR: IntArray, calorie: FloatArray, distance: FloatArray, meanSpeed: FloatArray,
                               maxSpeed: FloatArray, meanCadence: FloatArray, maxCadence: FloatArray, meanRPM: FloatArray,
                               liveDataListArray: Array<List<LiveData>>, locationDataListArray: Array<List<LocationData>>): Long {
        notYet(context, "Coros activities"); return 0L
    }
}

object SchrittmeisterClient {
    fun syncStepData(context: Context, startTime: Long, records: List<StepRecord>) = notYet(context, "Schrittmeister steps")
}
