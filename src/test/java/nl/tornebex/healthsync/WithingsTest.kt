/*
 * Tests the Withings connection and sync against a server object. The first test goes from the
 * screen's dialog to the sign-in page, then delivers the redirect with a code to the running
 * screen and waits for the account, the token and the notification subscriptions. The second
 * stores a day of weight, sleep and a workout, marks it as notified, and checks that one sync pass
 * writes it to Google Fit and consumes every update. The third counts failed token refreshes until
 * the error flag is set. connect stores tokens as a connection leaves them and prepares the sync.
 */
package nl.tornebex.healthsync

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.Storage
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.request.DataReadRequest
import kotlinx.coroutines.runBlocking
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.Utilities
import nl.tornebex.healthsync.util.WithingsSync
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.StandInServer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WithingsTest {
    private val api = "wbsapi.withings.net"

    @Test
    fun redirectCodeConnectsTheScreen() {
        val server = StandInServer.start()
        val context = RuntimeEnvironment.getApplication()
        // the device's messaging key, as the push service stored it
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(context.getString(R.string.firebase_token), "device-key-1").commit()
        val controller = Robolectric.buildActivity(WithingsActivity::class.java,
            Intent().putExtra(context.getString(R.string.invoked_by_user), true)).setup()
        val activity = controller.get()
        activity.onClickHealthMateIcon(View(activity))
        // Confirming the dialog starts the browser sign-in; idling the looper lets the started
        // activity be seen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("account.withings.com", shadowOf(activity).nextStartedActivity.data!!.host)

        // A code freshly issued for the API host, carried as the query parameter of the callback
        // URI.
        val redirect = Intent(Intent.ACTION_VIEW, Uri.parse("https://callback.example/withings?code=" + server.issueCode(api)))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        // Checks that the manifest routes a browsable view intent for this URI to
        // WithingsActivity, as a browser would.
        assertEquals(WithingsActivity::class.java.name, context.packageManager.resolveActivity(redirect, 0)!!.activityInfo.name)
        // Pausing, delivering the new intent and resuming hands the redirect to the existing
        // screen instead of building a new one.
        controller.pause().newIntent(redirect).resume()
        val userId = activity.findViewById<TextView>(R.id.withings_user_id)
        // waitUntil gives the background token exchange up to 10 s to post the user id.
        waitUntil { userId.text.toString() == "standin-user" }
        assertEquals(context.getString(R.string.ok_button_text), activity.findViewById<TextView>(R.id.withings_connection_status).text.toString())
        assertTrue(server.isValid(api, WithingsSync.getAccessToken(context)))
        // Waits until the subscription for type 44 is stored, then compares the callback kept for
        // type 1.
        waitUntil { server.data(api, "notify 44") != null }
        assertEquals("https://api.backend.example/withings-notif", server.data(api, "notify 1"))
    }

    @Test
    fun notifiedMeasurementsSleepAndWorkoutReachGoogleFitInASyncPass() = runBlocking {
        val server = StandInServer.start()
        val context = RuntimeEnvironment.getApplication()
        // Midnight at the start of yesterday, in milliseconds.
        val day = Utilities.startOfDay(System.currentTimeMillis()) - TimeUnit.DAYS.toMillis(1)
        // at(h) is h hours into that day in seconds, the unit the served JSON uses; at(8) * 1000
        // turns it back into milliseconds.
        val at = { hours: Int -> (day + TimeUnit.HOURS.toMillis(hours.toLong())) / 1000 }
        // The value 72500 with unit -3 is 72500 × 10^-3 = 72.5, the weight asserted below.
        server.put(api, "getmeas", """{"measuregrps":[{"date":${at(8)},"category":1,"measures":[{"type":1,"value":72500,"unit":-3}]}]}""")
        // Two sleep spans, from 1 h to 4 h and from 4 h to 7 h into the day.
        server.put(api, "sleep", """{"series":[{"startdate":${at(1)},"enddate":${at(4)},"state":2},{"startdate":${at(4)},"enddate":${at(7)},"state":1}]}""")
        server.put(api, "getworkouts", """{"series":[{"startdate":${at(17)},"enddate":${at(18)},"category":1,"attrib":0,"data":{"calories":320,"distance":8000}}]}""")
        connect(context, server)
        for (direction in listOf("weight_sync_direction", "sleep_sync_direction", "activities_sync_direction")) {
            SyncSettings.saveSyncDirection(context, direction, listOf("withings"), listOf("google_fit"))
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(R.string.sync_weight), true)
            .putBoolean(context.getString(R.string.sync_sleep), true).putBoolean(context.getString(R.string.sync_exercise), true).commit()
        // A default Google account for the pass to write with and for the reads below.
        Storage.getInstance(context).saveDefaultGoogleSignInAccount(GoogleSignInAccount.createDefault(), GoogleSignInOptions.DEFAULT_SIGN_IN)
        // Withings' notifications of new data, as the push service keeps them (weight, sleep, activity)
        for (type in listOf(1, 44, 16)) WithingsSync.updateRange(context, type, day, day + TimeUnit.DAYS.toMillis(1) - 1)

        assertTrue(SyncWorker.runSync(context))

        val history = Fitness.getHistoryClient(context, GoogleSignIn.getLastSignedInAccount(context)!!)
        // Reads one data type over the whole day from the Fit history.
        val read = { type: DataType -> history.readData(DataReadRequest.Builder().read(type)
            .setTimeRange(day, day + TimeUnit.DAYS.toMillis(1), TimeUnit.MILLISECONDS).build()).result.getDataSet(type).dataPoints }
        assertEquals(listOf(72.5f), read(DataType.TYPE_WEIGHT).map { it.getValue(Field.FIELD_WEIGHT).asFloat() })
        // Only the earliest distinct start is compared, so the number of sleep segments written
        // does not matter.
        assertEquals(listOf(at(1) * 1000), read(DataType.TYPE_SLEEP_SEGMENT).map { it.getStartTime(TimeUnit.MILLISECONDS) }.distinct().take(1))
        assertEquals(listOf(at(17) * 1000), read(DataType.TYPE_ACTIVITY_SEGMENT).map { it.getStartTime(TimeUnit.MILLISECONDS) })
        // Every notified range must have been consumed by the pass.
        assertEquals(0, WithingsSync.getUnprocessedUpdates(context).size)
    }

    @Test
    fun refusedTokenSetsTheConnectionErrorOnTheFifthFailedRefresh() = runBlocking {
        val server = StandInServer.start()
        val context = RuntimeEnvironment.getApplication()
        connect(context, server)
        SyncSettings.saveSyncDirection(context, "weight_sync_direction", listOf("withings"), listOf("google_fit"))
        // Refusing both the API host and the backend host makes every token refresh fail.
        server.refuse(api, true)
        server.refuse("server3.backend.example", true)
        val error = { PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.withings_connection_error), false) }
        try {
            // runSync still returns true while refreshes fail, and four failures leave the error
            // flag unset.
            repeat(4) { assertTrue(SyncWorker.runSync(context)) }
            assertFalse(error())
            // The fifth failed refresh is the one that sets the flag.
            assertTrue(SyncWorker.runSync(context))
            assertTrue(error())
        } finally {
            server.refuse(api, false)
            server.refuse("server3.backend.example", false)
        }
    }

    /** Tokens as a connection leaves them (in the encrypted preferences); no end time is kept yet. */
    private fun connect(context: Context, server: StandInServer) {
        // A working token and its refresh token, both issued by the server for the API host.
        val token = server.redeem(api, server.issueCode(api))
        Utilities.getTokenPreferences(context).edit().putString(context.getString(R.string.withings_token), token)
            .putString(context.getString(R.string.withings_refresh_token), server.refreshTokenFor(api, token)).commit()
        // Marks the Withings tokens as kept in the encrypted preferences.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(R.string.encrypted_withings), true).commit()
        SyncSettings.prepareSync(context)
    }
}
