/*
 * Exercises the Health Connect export to Google Drive from HCExportActivity. It installs
 * HealthConnectHost with read grants for steps and weight and seeds one record of each. It marks
 * Drive authorized and stores a signed-in Google account, then chooses weight only and taps Export
 * now. Because the export runs on a background thread, the test polls for the export time it
 * stores and then checks the new Drive file.
 */
package nl.tornebex.healthsync

import android.accounts.Account
import android.os.Looper
import android.widget.CheckBox
import android.widget.ImageButton
import androidx.preference.PreferenceManager
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.zbn
import nl.tornebex.healthsync.util.ShadowGoogleAuthUtil
import nl.tornebex.healthsync.util.SyncSettings
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.GoogleDriveService
import standin.HealthConnectStandIn
import standin.StandInServer
import android.health.connect.datatypes.Metadata
import android.health.connect.datatypes.StepsRecord
import android.health.connect.datatypes.WeightRecord
import android.health.connect.datatypes.units.Mass
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleAuthUtil::class])
class HCExportActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun exportNowExportsTheChosenTypesToGoogleDrive() {
        // The !! fails the test at once if of returns null.
        val drive = GoogleDriveService.of(StandInServer.start())!!
        HealthConnectHost.install()
        HealthConnectHost.grant("android.permission.health.READ_STEPS", "android.permission.health.READ_WEIGHT")
        val now = Instant.now()
        // 80,500 g is 80.5 kg, the value expected in the exported file; the steps record is seeded
        // too, but with steps left unchecked it is not looked for.
        HealthConnectStandIn.current().put("com.example.scale",
            WeightRecord.Builder(Metadata.Builder().build(), now.minusSeconds(3600), Mass.fromGrams(80_500.0)).build(),
            StepsRecord.Builder(Metadata.Builder().build(), now.minusSeconds(7200), now.minusSeconds(3600), 4321).build())
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean(app.getString(R.string.google_drive_authorized), true).commit()
        zbn.zba(app).zbc(GoogleSignInOptions.DEFAULT_SIGN_IN, GoogleSignInAccount.fromAccount(Account("ann@example.com", "com.google")))
        SyncSettings.prepareSync(app)
        // Ids present before the export, so the new file can be told apart from earlier ones.
        val before = drive.files().map { it.getString("id") }
        val activity = Robolectric.buildActivity(HCExportActivity::class.java).setup().get()

        // weight chosen, steps not
        activity.findViewById<CheckBox>(R.id.checkbox_sync_hc_weight).performClick()
        activity.findViewById<ImageButton>(R.id.button_hc_export_now).performClick()
        // the export runs on a background thread; its end stores the export time
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // Waits up to 20 seconds for a nonzero last_hc_to_drive_sync; on timeout the file lookup
        // below fails instead.
        val until = System.currentTimeMillis() + 20_000
        while (prefs.getLong(app.getString(R.string.last_hc_to_drive_sync), 0L) == 0L && System.currentTimeMillis() < until) {
            Thread.sleep(50)
        }
        // Runs the UI work the export posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle()

        // single fails if the export produced no new CSV file or more than one.
        val exported = drive.files().single { it.getString("id") !in before && it.getString("name").endsWith(" Health Connect.csv") }
        // The line at index 1 must hold the weight in kilograms; the file name serves as the
        // failure message.
        assertTrue(exported.getString("name"), drive.content(exported.getString("id"))!!.lines()[1].contains("80.5"))
        assertTrue(SyncSettings.hasDirection(app, "hc_export_sync_direction", "health_connect"))
    }
}
