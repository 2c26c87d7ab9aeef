/*
 * Checks that signing in from the Google Fit screen through GoogleSignInScreen finishes the
 * screen. A freshly opened instance must then show the OK status and the chosen account's email.
 * ShadowPlayServicesPresent makes play services appear installed so the sign-in can start.
 */
package nl.tornebex.healthsync

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPlayServicesPresent::class])
class GoogleFitActivityTest {

    @Test
    fun signingInFromTheScreen_clearsTheErrorStatus() {
        val context = RuntimeEnvironment.getApplication()
        val screen = Robolectric.buildActivity(GoogleFitActivity::class.java).setup().get()
        assertEquals(context.getString(R.string.error_status), screen.findViewById<TextView>(R.id.google_fit_connection_status).text)

        GoogleSignInScreen.signIn(screen, R.string.google_fit, "ann@example.com")

        // After sign-in the screen finishes itself, so the new state is read from a second
        // instance.
        assertTrue(screen.isFinishing)
        val again = Robolectric.buildActivity(GoogleFitActivity::class.java).setup().get()
        assertEquals(context.getString(R.string.ok_button_text), again.findViewById<TextView>(R.id.google_fit_connection_status).text)
        assertEquals("ann@example.com", again.findViewById<TextView>(R.id.google_fit_account).text)
    }
}
