package nl.tornebex.healthsync.util

import android.accounts.Account
import androidx.preference.PreferenceManager
import app.health.StepRecord
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.Storage
import nl.tornebex.healthsync.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.GoogleDriveService
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleAuthUtil::class])
class DriveExportTest {

    @Test
    fun daySteps_landInTheStepFolderTheHelperCreates() {
        val drive = GoogleDriveService.of(StandInServer.start())!!
        val context = RuntimeEnvironment.getApplication()
        // the account the Google sign-in screen would have stored
        Storage.getInstance(context).saveDefaultGoogleSignInAccount(
            GoogleSignInAccount.fromAccount(Account("ann@example.com", "com.google")), GoogleSignInOptions.DEFAULT_SIGN_IN)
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
