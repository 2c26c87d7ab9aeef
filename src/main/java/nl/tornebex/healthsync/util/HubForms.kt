package nl.tornebex.healthsync.util

import android.content.Context
import app.health.BloodPressure
import app.health.BloodSugarData
import app.health.BodyComposition
import app.health.HeartRateData
import app.health.IntervalRecord
import app.health.NutritionRecord
import app.health.SessionSummary
import app.health.SourcedMeasurement2
import app.health.SourcedReading
import app.health.StepRecord
import androidx.health.connect.client.HealthConnectClient
import com.samsung.android.sdk.healthdata.HealthDataStore
import java.time.ZoneOffset

/*
 * Small forms of the destination writers that SamsungHealthSync calls and that other branches are bringing
 * into the build (CoachWattsSync and ActivityWriter: `dest`; HealthConnectWriter:
 * `hc`). Each has only the members that
 * SamsungHealthSync calls, with the shapes it calls them with. Until the real class is in the build a call
 * is logged and reports that nothing was written. When the real class comes in, its form here goes.
 */

private fun notYet(context: Context, what: String) = Utilities.log(context, "$what: not in this build yet")







/*
 * Small forms of the lead's classes (DriveExportHelper, HealthCsvExporter, GoogleFitReader),
 * with the members SamsungHealthSync calls, until they come in on main.
 */


