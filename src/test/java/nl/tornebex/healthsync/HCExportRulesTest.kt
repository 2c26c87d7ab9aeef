/*
 * Checks the rate limit on Export now. Drive is marked authorized, weight is chosen, a direction
 * runs from Health Connect to Google Drive, and the last export was one minute ago. Tapping the
 * button must show the too-recent message and leave the stored export time unchanged.
 */
package nl.tornebex.healthsync

import android.accounts.Account
import android.os.Looper
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.Storage
import nl.tornebex.healthsync.util.ShadowGoogleAuthUtil
import nl.tornebex.healthsync.util.SyncSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import standin.GoogleDriveService
import standin.HealthConnectStandIn
import standin.StandInServer
import android.health.connect.datatypes.Metadata
import android.health.connect.datatypes.StepsRecord
import android.health.connect.datatypes.WeightRecord
import android.health.connect.datatypes.units.Mass
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class HCExportRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aSecondExportWithinTenMinutesIsRefused() {
        HealthConnectHost.install()
        // One minute ago, well inside the ten minutes the test name gives as the limit.
        val lastExport = System.currentTimeMillis() - 60_000
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean(app.getString(R.string.google_drive_authorized), true)
            .putBoolean(app.getString(R.string.sync_hc_weight), true)
            .putLong(app.getString(R.string.last_hc_to_drive_sync), lastExport).commit()
        SyncSettings.prepareSync(app)
        // Sets the export direction directly, so the export is otherwise fully set up when the
        // button is tapped.
        SyncSettings.putDirection(app, "hc_export_sync_direction", setOf("health_connect"), setOf("google_drive"))
        val activity = Robolectric.buildActivity(HCExportActivity::class.java).setup().get()

        activity.findViewById<ImageButton>(R.id.button_hc_export_now).performClick()

        // The latest dialog is cast to the AppCompat AlertDialog; a platform dialog would make the
        // cast fail.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.health_connect_last_sync_too_recent_message),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // An unchanged time shows the refused export did not run to its end, which would have
        // stored a new time.
        assertEquals(lastExport, PreferenceManager.getDefaultSharedPreferences(app).getLong(app.getString(R.string.last_hc_to_drive_sync), 0L))
    }
}

