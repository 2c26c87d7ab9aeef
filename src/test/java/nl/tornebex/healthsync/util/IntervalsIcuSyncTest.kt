package nl.tornebex.healthsync.util

import androidx.preference.PreferenceManager
import nl.tornebex.healthsync.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

@RunWith(RobolectricTestRunner::class)
class IntervalsIcuSyncTest {

    // Answers the token server's address with the reply below; there is no network here.
    class TokenServer : URLStreamHandler() {
        override fun openConnection(url: URL): URLConnection {
            if (url.host != "token.example") throw IOException("no network: $url")
            return object : HttpURLConnection(url) {
                override fun connect() {}
                override fun disconnect() {}
                override fun usingProxy() = false
                override fun getOutputStream() = ByteArrayOutputStream()
                override fun getInputStream() = ByteArrayInputStream(REPLY.toByteArray())
                override fun getResponseCode() = HTTP_OK
                override fun getResponseMessage() = "OK"
            }
        }
    }

    companion object {
        const val REPLY = """{"access_token":"jwt-1","scope":"ACTIVITY:WRITE,WELLNESS:WRITE","athlete":{"name":"Ann","id":"i42"}}"""

        init {
            URL.setURLStreamHandlerFactory { if (it == "https") TokenServer() else null }
        }
    }

    @Test
    fun tokenReplyStoresTokenAthleteAndScope() {
        val context = RuntimeEnvironment.getApplication()
        IntervalsIcuSync.completeAuthorization(context, "code-1")

        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        assertEquals("jwt-1", Utilities.getTokenPreferences(context).getString(context.getString(R.string.intervals_token), null))
        assertEquals("i42", IntervalsIcuSync.getAthleteId(context))
        assertEquals("Ann", prefs.getString(context.getString(R.string.intervals_athlete_name), null))
        assertEquals("ACTIVITY:WRITE,WELLNESS:WRITE", prefs.getString(context.getString(R.string.intervals_scope), null))
        assertFalse(prefs.getBoolean(context.getString(R.string.intervals_connection_error), true))
    }
}
