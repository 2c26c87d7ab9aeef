/*
 * Checks that completing Intervals.icu authorization with a code issued by the StandInServer
 * stores the returned token in the token preferences, and stores the athlete id, name and scope in
 * the default preferences. The id and name come from the server's profile entry and the scope from
 * its scope entry. The connection error flag is left false. Both entries are put on the server
 * before completeAuthorization runs, so they are in place for the exchange.
 */
package nl.tornebex.healthsync.util

import androidx.preference.PreferenceManager
import nl.tornebex.healthsync.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class IntervalsIcuSyncTest {

    @Test
    fun tokenReplyStoresTokenAthleteAndScope() {
        val server = StandInServer.start()
        server.put("intervals.icu", "profile", """{"name":"Ann","id":"i42"}""")
        server.put("intervals.icu", "scope", "ACTIVITY:WRITE,WELLNESS:WRITE")
        val context = RuntimeEnvironment.getApplication()
        IntervalsIcuSync.completeAuthorization(context, server.issueCode("intervals.icu"))

        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        assertTrue(server.isValid("intervals.icu", Utilities.getTokenPreferences(context).getString(context.getString(R.string.intervals_token), null)))
        assertEquals("i42", IntervalsIcuSync.getAthleteId(context))
        assertEquals("Ann", prefs.getString(context.getString(R.string.intervals_athlete_name), null))
        assertEquals("ACTIVITY:WRITE,WELLNESS:WRITE", prefs.getString(context.getString(R.string.intervals_scope), null))
        // The default of true makes this fail if the flag was never written, so it proves that an
        // explicit false was stored.
        assertFalse(prefs.getBoolean(context.getString(R.string.intervals_connection_error), true))
    }
}
