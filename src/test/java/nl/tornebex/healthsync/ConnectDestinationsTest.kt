package nl.tornebex.healthsync

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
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
        for ((screen, status, codeSpent) in DestinationConnections.connectEach(server)) {
            assertEquals(screen, ok, status)
            // the screen spent the code on its tokens
            assertTrue(screen, codeSpent)
        }
    }
}
