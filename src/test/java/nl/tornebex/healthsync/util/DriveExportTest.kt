package nl.tornebex.healthsync.util

import android.widget.TextView
import androidx.preference.PreferenceManager
import app.health.StepRecord
import nl.tornebex.healthsync.GoogleDriveActivity
import nl.tornebex.healthsync.GoogleSignInScreen
import nl.tornebex.healthsync.R
import nl.tornebex.healthsync.ShadowPlayServicesPresent
import org.junit.Assert.assertEquals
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

    @Test
    fun connectedFromItsScreen_daySteps_landInTheStepFolderTheHelperCreates() {
        val drive = GoogleDriveService.of(StandInServer.start())!!
        val context = RuntimeEnvironment.getApplication()
        GoogleSignInScreen.signIn(Robolectric.buildActivity(GoogleDriveActivity::class.java).setup().get(), R.string.google_drive, "ann@example.com")
        val screen = Robolectric.buildActivity(GoogleDriveActivity::class.java).setup().get()
        assertEquals(context.getString(R.string.ok_button_text), screen.findViewById<TextView>(R.id.google_drive_connection_status).text)
        val day = 1_765_000_000_000L

        // as SamsungHealthSync hands a day's steps to Google Drive
        DriveExportHelper().exportDaySteps(context, day, listOf(StepRecord(day, day + 60_000, 1234)), "samsung_health")

        val folderId = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.gdrive_step_folder_id), null)
        val folder = drive.files().single { it.getString("id") == folderId }
        assertEquals("application/vnd.google-apps.folder", folder.getString("mimeType"))
        val file = drive.files().single { it.getJSONArray("parents").optString(0) == folderId }
        assertTrue(file.getString("name"), file.getString("name").endsWith(" Samsung Health.csv"))
        assertTrue(drive.content(file.getString("id"))!!.lines()[1].endsWith(",1234"))
    }
}
