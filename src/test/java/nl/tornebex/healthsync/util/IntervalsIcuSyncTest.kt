package nl.tornebex.healthsync.util

import androidx.preference.PreferenceManager
import nl.tornebex.healthsync.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class IntervalsIcuSyncTest {

    companion object {
        const val REPLY = """{"access_token":"jwt-1","scope":"ACTIVITY:WRITE,WELLNESS:WRITE","athlete":{"name":"Ann","id":"i42"}}"""
    }

    @Test
    fun tokenReplyStoresTokenAthleteAndScope() {
        val context = RuntimeEnvironment.getApplication()
        // the token relay's reply for this run
        StandInServer.start().register("token.example") { StandInServer.json(200, REPLY) }
        IntervalsIcuSync.completeAuthorization(context, "code-1")

        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        assertEquals("jwt-1", Utilities.getTokenPreferences(context).getString(context.getString(R.string.intervals_token), null))
        assertEquals("i42", IntervalsIcuSync.getAthleteId(context))
        assertEquals("Ann", prefs.getString(context.getString(R.string.intervals_athlete_name), null))
        assertEquals("ACTIVITY:WRITE,WELLNESS:WRITE", prefs.getString(context.getString(R.string.intervals_scope), null))
        assertFalse(prefs.getBoolean(context.getString(R.string.intervals_connection_error), true))
    }
}
