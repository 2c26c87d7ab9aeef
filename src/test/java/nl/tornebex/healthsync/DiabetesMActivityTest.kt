/*
 * Drives the Diabetes:M connect screen through a permission round trip. Tapping the icon starts an
 * activity for a result. A cancelled result must leave the error status, and only an OK result
 * whose extras carry pushDataPermission true switches the status to the OK text.
 */
package nl.tornebex.healthsync

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DiabetesMActivityTest {
    @Test
    fun grantedAccessResultConnectsTheScreen() {
        val context = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(DiabetesMActivity::class.java,
            Intent().putExtra(context.getString(R.string.invoked_by_user), true)).setup().get()
        val status = activity.findViewById<TextView>(R.id.diabetesm_connection_status)
        assertEquals(context.getString(R.string.error_status), status.text.toString())
        activity.onClickDiabetesMIcon(View(activity))
        // receiveResult finds the pending request by this intent, so both answers below reuse it
        // to reach the screen under the recorded request code.
        val request = shadowOf(activity).nextStartedActivityForResult
        // The test fixes the request code the screen must use at 9048.
        assertEquals(9048, request.requestCode)
        // the user backs out: no result intent, and the screen stays unconnected
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals(context.getString(R.string.error_status), status.text.toString())
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("pushDataPermission", true))
        assertEquals(context.getString(R.string.ok_button_text), status.text.toString())
    }
}
