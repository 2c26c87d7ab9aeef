package nl.tornebex.healthsync.util

import android.content.Context
import androidx.preference.PreferenceManager
import kotlinx.coroutines.runBlocking
import nl.tornebex.healthsync.R
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

object AppLinkHelper {

    /** Forgets the Ride with GPS connection that came in by app link: its token, user id and app-link flag. */
    fun clearAppLink(context: Context) {
        Utilities.getRidePreferences(context).edit().remove(context.getString(R.string.ride_token)).commit()
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .remove(context.getString(R.string.ride_user_id))
            .putBoolean(context.getString(R.string.direct_ride_app_link_received), false).commit()
    }

    private fun registerSubscriptions(context: Context) {
    }

    class SubscriptionThread(context_: Context) : Thread() {
        private val context = context_
        override fun run() {
            registerSubscriptions(context)
        }
    }

    /**
     * This registers the user with the backend for subscription messages and stores the outcome in
     * strava_athlete_registered_for_subscription. runBlocking and the network call block the
     * calling thread, so run it off the main thread, for example via UserSubscriptionThread.
     */
    fun registerGmsSubscription(context: Context, userId: String) {
        runBlocking<Unit> {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            val connection: HttpURLConnection
            val fcm_token = preferences.getString(context.getString(R.string.firebase_token), null)
            // Without a messaging token nothing is sent and the stored flag keeps its previous
            // value. The commit below then writes no change.
            if (fcm_token.isNullOrBlank()) {
                Utilities.logDebug(
                        context,
                        "error with Strava athlete registration for subscription, no fcm token"
                )
            } else {
                try {
                    val url = URL(
                            "https://backend.example/strava-subscription-user-gms/?userID=${userId}&messagingToken=${fcm_token}"
                    )
                    connection = url.openConnection() as HttpURLConnection
                    connection.run {
                        doInput = true  // result is required
                        doOutput = false
                        useCaches = false
                        // Only connecting is limited, to 4000 ms.
                        connectTimeout = 4000
                        requestMethod = "POST"
                        setRequestProperty("Content-Type", "text/plain")
                        setRequestProperty("Authorization", "YOUR_SUBSCRIPTION_AUTH_KEY")
                    }
                    connection.connect()
                    val responseCode: Int = connection.responseCode
                    // Only 201 counts as registered, so a 200 reply stores false.
                    if (responseCode == HttpURLConnection.HTTP_CREATED) {
                        // read and discard the result
                        val input = connection.inputStream
                        val isr = InputStreamReader(input)
                        val reader = BufferedReader(isr)
                        while (reader.readLine() != null) {
                        }
                        reader.close()
                        isr.close()
                        Utilities.logDebug(
                                context, "httpresult is ok for Strava subscription registration"
                        )
                        editor.putBoolean(
                            context.getString(R.string.strava_athlete_registered_for_subscription),
                            true
                        )
                    } else {
                        // A 404 and any other failure code both store false; only the log text
                        // differs.
                        if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                            Utilities.logDebug(
                                    context,
                                    "httpresult Strava subscription registration says no: $responseCode")
                            editor.putBoolean(
                                context.getString(R.string.strava_athlete_registered_for_subscription),
                                false
                            )
                        } else {
                            Utilities.logDebug(
                                    context,
                                    "httpresult Strava subscription registration not ok: $responseCode"
                            )
                            editor.putBoolean(
                                context.getString(R.string.strava_athlete_registered_for_subscription),
                                false
                            )
                        }
                    }
                } catch (e: Exception) {
                    // Any exception, including a network failure or timeout, stores false.
                    Utilities.logDebug(
                            context, "get Strava subscription registration failed: $e"
                    )
                    editor.putBoolean(
                        context.getString(R.string.strava_athlete_registered_for_subscription),
                        false
                    )
                }
            }
            // One commit covers every branch, so the flag is written once per call.
            editor.commit()
        }
    }

    /**
     * Same flow as registerGmsSubscription, against a different path, and the token carries the
     * same fixed prefix used in the HMS authorization state.
     */
    fun registerHmsSubscription(context: Context, userId: String) {
        runBlocking<Unit> {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            val connection: HttpURLConnection
            val fcm_token = preferences.getString(context.getString(R.string.firebase_token), null)
            if (fcm_token.isNullOrBlank()) {
                Utilities.logDebug(
                        context,
                        "error with Strava athlete registration for subscription, no hms token"
                )
            } else {
                try {
                    val url = URL(
                            "https://backend.example/strava-subscription-user-hms/?userID=${userId}&messagingToken=H%20MS${fcm_token}"
                    )
                    connection = url.openConnection() as HttpURLConnection
                    connection.run {
                        doInput = true  // result is required
                        doOutput = false
                        useCaches = false
                        connectTimeout = 4000
                        requestMethod = "POST"
                        setRequestProperty("Content-Type", "text/plain")
                        setRequestProperty("Authorization", "YOUR_SUBSCRIPTION_AUTH_KEY")
                    }
                    connection.connect()
                    val responseCode: Int = connection.responseCode
                    if (responseCode == HttpURLConnection.HTTP_CREATED) {
                        // read and discard the result
                        val input = connection.inputStream
                        val isr = InputStreamReader(input)
                        val reader = BufferedReader(isr)
                        while (reader.readLine() != null) {
                        }
                        reader.close()
                        isr.close()
                        Utilities.logDebug(
                                context, "httpresult is ok for Strava subscription registration"
                        )
                        editor.putBoolean(
                            context.getString(R.string.strava_athlete_registered_for_subscription),
                            true
                        )
                    } else {
                        if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                            Utilities.logDebug(
                                    context,
                                    "httpresult Strava subscription registration says no: $responseCode")
                            editor.putBoolean(
                                context.getString(R.string.strava_athlete_registered_for_subscription),
                                false
                            )
                        } else {
                            Utilities.logDebug(
                                    context,
                                    "httpresult Strava subscription registration not ok: $responseCode"
                            )
                            editor.putBoolean(
                                context.getString(R.string.strava_athlete_registered_for_subscription),
                                false
                            )
                        }
                    }
                } catch (e: Exception) {
                    Utilities.logDebug(
                            context, "get Strava subscription registration failed: $e"
                    )
                    editor.putBoolean(
                        context.getString(R.string.strava_athlete_registered_for_subscription),
                        false
                    )
                }
            }
            editor.commit()
        }
    }

    /**
     * Picks the HMS or GMS registration according to the build flavor.
     */
    private fun registerUserSubscription(context: Context, userId: String) {
        if (BuildFlavor.isHMS) {
            registerHmsSubscription(context, userId)
        } else {
            registerGmsSubscription(context, userId)
        }
    }

    /**
     * Runs the blocking registration on its own thread. The caller must call start() rather than
     * run().
     */
    class UserSubscriptionThread(context_: Context, user: String) : Thread() {
        private val context = context_
        private val userId = user
        override fun run() {
            registerUserSubscription(context, userId)
        }
    }
}
