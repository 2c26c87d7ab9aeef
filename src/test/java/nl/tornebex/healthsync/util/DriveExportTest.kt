package nl.tornebex.healthsync.util

import android.widget.TextView
import androidx.preference.PreferenceManager
import app.health.DistanceRecord2
import app.health.IntervalRecord
import app.health.NutritionRecord
import app.health.SessionSummary
import app.health.StepRecord
import com.garmin.fit.Sport
import java.net.HttpURLConnection
import java.net.URL
import nl.tornebex.healthsync.GoogleDriveActivity
import nl.tornebex.healthsync.GoogleSignInScreen
import nl.tornebex.healthsync.R
import nl.tornebex.healthsync.ShadowPlayServicesPresent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.GoogleDriveService
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleAuthUtil::class, ShadowPlayServicesPresent::class])
class DriveExportTest {
    /**
     * JUnit builds a new test instance for each test method, so these three fields are set up
     * afresh for every test.
     */
    private val server = StandInServer.start()
    private val drive = GoogleDriveService.of(server)!!
    private val context = RuntimeEnvironment.getApplication()

    private fun connect() {
        // Signs in under the Google Drive title from a freshly built GoogleDriveActivity; each
        // test calls this before exporting.
        GoogleSignInScreen.signIn(Robolectric.buildActivity(GoogleDriveActivity::class.java).setup().get(), R.string.google_drive, "ann@example.com")
    }

    /**
     * Returns null until an export of that kind has created its folder.
     */
    private fun folderId(key: Int) = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(key), null)

    /** The one CSV file in a Drive folder, as its rows. */
    private fun rowsIn(folderId: String?) = drive.content(drive.files()
        .single { it.getJSONArray("parents").optString(0) == folderId && it.getString("name").endsWith(".csv") }.getString("id"))!!.lines()

    @Test
    fun connectedFromItsScreen_daySteps_landInTheStepFolderTheHelperCreates() {
        connect()
        val screen = Robolectric.buildActivity(GoogleDriveActivity::class.java).setup().get()
        assertEquals(context.getString(R.string.ok_button_text), screen.findViewById<TextView>(R.id.google_drive_connection_status).text)
        // The same fixed day is used in all three tests; only offsets from it matter.
        val day = 1_765_000_000_000L

        // as SamsungHealthSync hands a day's steps to Google Drive
        DriveExportHelper().exportDaySteps(context, day, listOf(StepRecord(day, day + 60_000, 1234)), "samsung_health")

        val stepFolderId = folderId(R.string.gdrive_step_folder_id)
        val folder = drive.files().single { it.getString("id") == stepFolderId }
        assertEquals("application/vnd.google-apps.folder", folder.getString("mimeType"))
        // Exactly one file must sit in the step folder, and its name ends with the source's
        // display name.
        val file = drive.files().single { it.getJSONArray("parents").optString(0) == stepFolderId }
        assertTrue(file.getString("name"), file.getString("name").endsWith(" Samsung Health.csv"))
        // The step count is the last column of the first data row.
        assertTrue(rowsIn(stepFolderId)[1].endsWith(",1234"))
    }

    @Test
    fun aFolderTheUserDeletedOnDriveIsMadeAgainForTheNextExport() {
        connect()
        val day = 1_765_000_000_000L
        val helper = DriveExportHelper()
        // Maps each folder-id preference key to an export that should create that folder, so one
        // loop covers five kinds.
        val exports = mapOf(
            R.string.gdrive_step_folder_id to { helper.exportDaySteps(context, day, listOf(StepRecord(day, day + 60_000, 1234)), "samsung_health") },
            R.string.gdrive_nutrition_folder_id to {
                helper.exportNutritionPeriod(context, day, day + 86_400_000, listOf(NutritionRecord(day, "n1", 1).apply { calories = 350f }), "fat_secret")
            },
            R.string.gdrive_os_folder_id to { helper.exportOsPeriodCsv(context, day, day + 86_400_000, listOf(IntervalRecord(day, day + 60_000, 97f, 1)), "samsung_health") },
            R.string.gdrive_respiration_folder_id to { helper.exportDayRespiration(context, day + 86_400_000, listOf(DistanceRecord2(day, 15.0)), "samsung_health") },
            R.string.gdrive_calories_folder_id to { helper.exportCaloriesDay(context, day, 400.0, 1600.0, 2000.0, "samsung_health") })
        for ((key, export) in exports) {
            export()
            val first = folderId(key)
            // the user deletes the folder in Drive
            val delete = URL("https://www.googleapis.com/drive/v3/files/$first").openConnection() as HttpURLConnection
            delete.requestMethod = "DELETE"
            delete.setRequestProperty("Authorization", "Bearer " + server.redeem(GoogleDriveService.HOST, server.issueCode(GoogleDriveService.HOST)))
            assertEquals(204, delete.responseCode)

            export()

            val second = folderId(key)
            // A different id means the helper created a new folder instead of writing into the
            // deleted one.
            assertNotEquals(first, second)
            assertTrue(rowsIn(second)[1].isNotEmpty())
        }
    }

    @Test
    fun exportedRowsHoldEachValueUnderItsColumn() {
        connect()
        val day = 1_765_000_000_000L
        val helper = DriveExportHelper()
        helper.exportNutritionPeriod(context, day, day + 86_400_000, listOf(NutritionRecord(day, "n1", 1).apply {
            calories = 350f; sugar = 12f; vitaminD = 3f }), "fat_secret")
        helper.exportActivityData(context, SessionSummary(Sport.RUNNING).apply {
            startTime = day; endTime = day + 1_800_000; activeTime = 1_800_000; distance = 5000f; calories = 410f })

        val nutrition = rowsIn(folderId(R.string.gdrive_nutrition_folder_id))
        // Sugar must be the header's last title and 12.0 its value in the data row.
        assertEquals(context.getString(R.string.sugar_title), nutrition[0].split(",").last())
        assertEquals("12.0", nutrition[1].split(",").last())
        val activity = rowsIn(folderId(R.string.gdrive_activities_folder_id))
        // The calories column is found by its header title, so the check holds whatever the column
        // order.
        val caloriesColumn = activity[0].split(",").indexOf(context.getString(R.string.calories_title))
        assertEquals("410.0", activity[1].split(",")[caloriesColumn])
    }
}
