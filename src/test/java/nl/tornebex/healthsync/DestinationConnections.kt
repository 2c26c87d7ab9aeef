/*
 * Shared helpers for the destination tests. connectEach opens each destination screen with a
 * redirect holding a code its service issued and reports how the screen ended. putAccounts stores
 * the account data those services answer with, so it belongs before connectEach on the same
 * server. startWorkManager installs a WorkManager for the run and finishedWork waits for a
 * worker's enqueued work, so the first must come before any work is enqueued.
 */
package nl.tornebex.healthsync

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import nl.tornebex.healthsync.util.ActivityWriter
import nl.tornebex.healthsync.util.CoachWattsSync
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/** Connects each destination's screen the way a user does: its service issues a code, the redirect carries it. */
object DestinationConnections {

    /**
     * The fields are the screen class, the host that issues and redeems its code, the status view,
     * a function from code to redirect URI, and an optional action run on a separately built
     * screen before the code is issued.
     */
    class Destination(val screen: Class<out Activity>, val host: String, val status: Int,
                      val redirect: (String) -> String, val startsAuthorization: ((Activity) -> Unit)? = null)

    /** A WorkManager of the run's own, for this test's application (as WorkManager's test helper sets one). */
    fun startWorkManager(context: android.content.Context) {
        /**
         * A single-thread executor runs the workers one at a time off the test thread, so
         * finishedWork can wait for them there.
         */
        val configuration = androidx.work.Configuration.Builder().setExecutor(java.util.concurrent.Executors.newSingleThreadExecutor()).build()
        // WorkManager's own factory, with its defaults for all but the context and configuration (mask 0b1111100)
        val create = Class.forName("androidx.work.impl.WorkManagerImplExtKt").methods.first { it.name == "createWorkManager\$default" }
        /**
         * setDelegate installs the created instance, so later WorkManager.getInstance calls in the
         * run return it.
         */
        androidx.work.impl.WorkManagerImpl.setDelegate(
            create.invoke(null, context, configuration, null, null, null, null, null, 124, null) as androidx.work.impl.WorkManagerImpl)
    }

    /** Waits (at most 40 s) until the enqueued work of a worker class has finished; the states it ended in. */
    fun finishedWork(context: android.content.Context, worker: Class<*>): List<androidx.work.WorkInfo.State> {
        // The deadline is 40 s. Work still unfinished by then is returned with its current state
        // instead of failing here.
        val deadline = System.currentTimeMillis() + 40000
        // Work is found by the worker's class name, which WorkManager adds as a tag to every
        // request built for that class; get() blocks on the query.
        while (androidx.work.WorkManager.getInstance(context).getWorkInfosByTag(worker.name).get().any { !it.state.isFinished } && System.currentTimeMillis() < deadline) {
            Thread.sleep(200)
            // Idling the main looper lets main-thread callbacks posted by the work run while the
            // test waits.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // An empty list means nothing was enqueued for the class.
        return androidx.work.WorkManager.getInstance(context).getWorkInfosByTag(worker.name).get().map { it.state }
    }

    /** The profiles and account states the services hold for the run's user. */
    fun putAccounts(server: StandInServer) {
        // Each entry is stored under a host and key for the server to answer with; the ids and
        // names are what the screens receive for the run's user.
        server.put("www.strava.com", "profile", """{"id":"4711"}""")
        server.put("api.smashrun.com", "profile", """{"userName":"ann"}""")
        server.put("api.mapmyfitness.com", "profile", """{"id":"ua-5"}""")
        server.put("intervals.icu", "profile", """{"id":"i42","name":"Ann"}""")
        server.put("intervals.icu", "scope", "ACTIVITY:WRITE,WELLNESS:WRITE")
        server.put("api.survonmd.com", "profile", """{"id":77}""")
        server.put("api.survonmd.com", "status", "active")
        server.put("partner-bindings.example", "userStatus", "1")
    }

    /** For each screen (or the one given): its status text once connected (or after 15 s), and whether its code was spent. */
    fun connectEach(server: StandInServer, only: Class<out Activity>? = null): List<Triple<String, String, Boolean>> {
        // The MoveMe redirect redeems its code itself while the URI is built, so that code is
        // already spent before the screen opens. CoachWatts and TrainItAll first run their
        // starting action.
        val destinations = listOf(
            Destination(StravaActivity::class.java, "www.strava.com", R.id.strava_connection_status,
                { "strava://nl.tornebex.healthsync?code=$it" }),
            Destination(SmashrunActivity::class.java, "api.smashrun.com", R.id.smashrun_connection_status,
                { "nl.tornebex.healthsync://smashrun?code=$it" }),
            Destination(RunalyzeActivity::class.java, "runalyze.com", R.id.runalyze_connection_status,
                { "nl.tornebex.healthsync://runalyze?code=$it" }),
            Destination(UAActivity::class.java, "api.mapmyfitness.com", R.id.ua_connection_status,
                { "nl.tornebex.healthsync://underarmour?code=$it" }),
            Destination(MoveMeActivity::class.java, "partner-bindings.example", R.id.moveme_connection_status, {
                // the partner's relay answers the app link with the tokens for the code themselves
                val token = server.redeem("partner-bindings.example", it)
                "https://callback.example/moveme?token=$token&refresh_token=" +
                        server.refreshTokenFor("partner-bindings.example", token) + "&expires_in=21600&uid=u9"
            }),
            Destination(IntervalsActivity::class.java, "intervals.icu", R.id.intervals_connection_status,
                { "https://oauth.example/intervals?code=$it" }),
            Destination(SurvonActivity::class.java, "api.survonmd.com", R.id.survon_connection_status,
                { "https://oauth-callback.example/survon?code=$it" }),
            Destination(SelfloopsActivity::class.java, "www.selfloops.com", R.id.selfloops_connection_status,
                { "https://auth.example/selfloops?code=$it" }),
            Destination(CoachWattsActivity::class.java, "coachwatts.com", R.id.coachwatts_connection_status,
                { "https://server.example/coachwatts_auth?code=$it" },
                { CoachWattsSync.startCoachWattsAuthorization(it) }),
            Destination(TrainItAllActivity::class.java, "trainitall.com", R.id.trainitall_connection_status,
                { "https://auth.example/trainitall?code=$it" },
                { ActivityWriter.authorize(it) }))
        val context = RuntimeEnvironment.getApplication()
        // With only null every destination is connected in list order; otherwise only the matching
        // screen is connected, and a class not in the list gives an empty result.
        return destinations.filter { only == null || it.screen == only }.map { destination ->
            destination.startsAuthorization?.let { start ->
                start(Robolectric.buildActivity(destination.screen).setup().get())
            }
            // The code is issued after any starting action, so that action cannot be the thing
            // that spends it.
            val code = server.issueCode(destination.host)
            val redirect = Intent(Intent.ACTION_VIEW, Uri.parse(destination.redirect(code)))
                .putExtra(context.getString(R.string.invoked_by_user), true)
            // Each screen is built from its redirect, so the code arrives at creation.
            val screen = Robolectric.buildActivity(destination.screen, redirect).setup().get()
            val status = screen.findViewById<TextView>(destination.status)
            val deadline = System.currentTimeMillis() + 15000
            // The test polls every 100 ms for up to 15 s; after a timeout the status text is
            // returned unchanged for the caller to compare.
            while (status.text != context.getString(R.string.ok_button_text) && System.currentTimeMillis() < deadline) {
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idle()
            }
            // Redeeming again returns null when the screen has already spent the code, which gives
            // true. An unspent code would be redeemed by this call and give false.
            Triple(destination.screen.simpleName, status.text.toString(), server.redeem(destination.host, code) == null)
        }
    }
}
