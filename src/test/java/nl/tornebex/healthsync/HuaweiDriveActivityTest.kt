package nl.tornebex.healthsync

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.huawei.cloud.services.drive.Drive
import com.huawei.hms.support.account.AccountAuthManager
import kotlinx.coroutines.runBlocking
import nl.tornebex.healthsync.util.CredentialHolder
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.Utilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import java.text.DateFormat
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class HuaweiDriveActivityTest {
    private val medm = "health.medm.com"

    @Test
    fun signedInDriveReceivesTheSyncPassWeightFile() = runBlocking {
        val server = StandInServer.start()
        val context = RuntimeEnvironment.getApplication()
        // MedM holds a weight of yesterday, which the pass exports as yesterday's weight file
        val measured = LocalDate.now().minusDays(1).atTime(12, 0).atZone(ZoneId.systemDefault()).toOffsetDateTime()
        server.put(medm, "weights", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><measurements-weights><measurements-weight>" +
            "<measured-at-local>$measured</measured-at-local><measured-at-utc-offset>${measured.offset.totalSeconds}</measured-at-utc-offset>" +
            "<value-in-metric>80.4</value-in-metric></measurements-weight></measurements-weights>")
        Utilities.getPrefs(context).edit().putString(context.getString(R.string.medm_token), server.redeem(medm, server.issueCode(medm)))
            .putLong(context.getString(R.string.medm_token_refresh_time), System.currentTimeMillis() + 86_400_000L).commit()
        SyncSettings.prepareSync(context)
        SyncSettings.saveSyncDirection(context, "weight_sync_direction", listOf("med_m"), listOf("huawei_drive"))
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(R.string.sync_weight), true).commit()

        signIn()

        assertTrue(SyncWorker.runSync(context))

        val files = Drive.Builder(CredentialHolder.getInstance().credential, context).build().files().list()
            .setQueryParam("mimeType = 'text/csv'").execute().files
        // yesterday's file, and the week's and month's that a first export writes too
        val day = context.getString(R.string.label_weight_only_checkbox) + " " +
            DateFormat.getDateInstance(DateFormat.SHORT).format(Utilities.yesterdayStart()).replace('/', '-')
        assertTrue(files.map { it.fileName }.toString(), files.any { it.fileName.startsWith(day) })
        assertEquals(3, files.size)
    }

    @Test
    fun deauthorizeTakesHuaweiDriveOutOfTheSync() {
        val context = RuntimeEnvironment.getApplication()
        SyncSettings.prepareSync(context)
        SyncSettings.saveSyncDirection(context, "weight_sync_direction", listOf("med_m"), listOf("huawei_drive"))
        signIn()
        val activity = Robolectric.buildActivity(HuaweiDriveActivity::class.java).setup().get()
        assertEquals(context.getString(R.string.ok_button_text), activity.findViewById<TextView>(R.id.huawei_drive_connection_status).text.toString())

        activity.deauthorize(View(activity))
        assertTrue(activity.isFinishing)
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.huawei_drive_authorized), true))
        assertFalse(SyncSettings.isEnabled(context, "huawei_drive"))
    }

    /** Connects Huawei Drive from its screen: the HMS sign-in asks for the Drive scope and answers with the account. */
    private fun signIn() {
        val context = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(HuaweiDriveActivity::class.java).setup().get()
        assertEquals(context.getString(R.string.error_status), activity.findViewById<TextView>(R.id.huawei_drive_connection_status).text.toString())
        activity.onClickIcon(View(activity))
        val signIn = shadowOf(activity).nextStartedActivityForResult
        assertEquals(AccountAuthManager.SIGN_IN_ACTION, signIn.intent.action)
        assertTrue(signIn.intent.getStringArrayExtra("scopes")!!.contains("https://www.huawei.com/auth/drive.file"))
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
            Intent().putExtra("openId", "hd-open-id").putExtra("accessToken", "hd-access-token").putExtra("displayName", "Walker"))
        assertTrue(activity.isFinishing)
    }
}
