/*
 * Checks, under Robolectric, that the manifest sends every service's authorisation redirect to
 * that service's screen. Each pair holds a redirect URI and the activity class expected to receive
 * it. The test builds a browsable view intent for the URI and asks the package manager which
 * activity would handle it. A URI that no filter matches fails on the non-null assertion, and one
 * that reaches the wrong screen fails the class-name comparison, with the URI as the message.
 */
package nl.tornebex.healthsync

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AuthorizationRedirectTest {
    @Test
    fun eachServiceRedirectOpensItsScreen() {
        val packageManager = RuntimeEnvironment.getApplication().packageManager
        // The code or token value is arbitrary, because intent filters match on scheme, host and
        // path and ignore the query.
        for ((uri, screen) in listOf(
            "nl.tornebex.healthsync://runalyze?code=1" to RunalyzeActivity::class.java,
            "nl.tornebex.healthsync://smashrun?code=1" to SmashrunActivity::class.java,
            "nl.tornebex.healthsync://underarmour?code=1" to UAActivity::class.java,
            "nl.tornebex.healthsync://omron?code=1" to OmronActivity::class.java,
            "nl.tornebex.healthsync://virtua?code=1" to VirtuaActivity::class.java,
            "nl.tornebex.healthsync://vitaalbank?code=1" to VitaalBankActivity::class.java,
            "https://server3.appserver.example/ridewithgps?code=1" to RideWithGPSActivity::class.java,
            "strava://nl.tornebex.healthsync?code=1" to StravaActivity::class.java,
            "https://oauth.example/intervals?code=1" to IntervalsActivity::class.java,
            "https://oauth-callback.example/survon?code=1" to SurvonActivity::class.java,
            "https://auth.example/selfloops?code=1" to SelfloopsActivity::class.java,
            "https://auth.example/trainitall?code=1" to TrainItAllActivity::class.java,
            "https://server.example/coachwatts_auth?code=1" to CoachWattsActivity::class.java,
            "https://callback.example/moveme?token=1" to MoveMeActivity::class.java)) {
            // CATEGORY_BROWSABLE is added because a browser opens redirects with that category,
            // and a filter that lacks it would not match here either.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE)
            // resolveActivity returns null when no filter matches, and the !! then throws instead
            // of failing the comparison; the URI is the message so a failure names the redirect.
            assertEquals(uri, screen.name, packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        }
    }
}
