/*
 * Checks that each file under src/main/res/layout has a layout resource id and inflates under
 * AppTheme in an AppCompatActivity.
 */
package nl.tornebex.healthsync

import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LayoutInflationTest {
    /** Inflates every layout of src/main/res/layout with the app theme. */
    @Test
    fun everyLayoutInflatesWithTheAppTheme() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme is set before create, so the activity's views take it.
        controller.get().setTheme(R.style.AppTheme)
        val activity = controller.create().get()
        // The path resolves against the working directory, so the test has to run from the module
        // directory. The names are file names without .xml.
        val names = File("src/main/res/layout").list()!!.map { it.removeSuffix(".xml") }.sorted()
        assertTrue(names.isNotEmpty())
        val inflater = LayoutInflater.from(activity)
        for (name in names) {
            val id = activity.resources.getIdentifier(name, "layout", activity.packageName)
            // getIdentifier returns 0 for an unknown name, and the name serves as the failure
            // message.
            assertNotEquals(name, 0, id)
            // Inflated against a FrameLayout parent without attaching, so layout params resolve
            // but nothing is added.
            assertNotNull(name, inflater.inflate(id, FrameLayout(activity), false))
        }
    }
}
