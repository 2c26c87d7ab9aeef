/*
 * Connects every destination screen through DestinationConnections on a freshly started
 * StandInServer that holds the account data from putAccounts. Each screen must end on the OK
 * status and must have redeemed the code its service issued. SurvonMD is then deauthorised from
 * one screen instance, and a newly built one must show the error status.
 */
package nl.tornebex.healthsync

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class ConnectDestinationsTest {

    @Test
    fun eachScreenConnectsWithTheCodeItsServiceIssued() {
        val server = StandInServer.start()
        DestinationConnections.putAccounts(server)
        val ok = RuntimeEnvironment.getApplication().getString(R.string.ok_button_text)
        // Each triple holds the screen's simple name, its final status text and whether its code
        // was already spent. The name is used as the assertion message.
        for ((screen, status, codeSpent) in DestinationConnections.connectEach(server)) {
            assertEquals(screen, ok, status)
            // the screen spent the code on its tokens
            assertTrue(screen, codeSpent)
        }
        // disconnecting SurvonMD from its screen leaves it in error
        Robolectric.buildActivity(SurvonActivity::class.java).setup().get().findViewById<View>(R.id.bt_survon_deauth).performClick()
        // A second, separately built activity reads the stored state afresh, so the check covers
        // what persists after deauthorising and not the first screen's views.
        val reopened = Robolectric.buildActivity(SurvonActivity::class.java).setup().get()
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_status),
            reopened.findViewById<TextView>(R.id.survon_connection_status).text.toString())
    }
}
