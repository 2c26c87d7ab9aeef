package nl.tornebex.healthsync

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer

/**
 * The README's start command: starts the app from its manifest as the launcher does and prints
 * what the screen shows. A first start opens the setup: the run picks the first source and the
 * first destination offered, finishes, and prints the main screen (its sync status, licence and
 * error rows). The web services it reaches answer from the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        StandInServer.start()
        HealthConnectHost.install()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity = open(launch)
        println("${app.javaClass.simpleName} started ${activity.javaClass.simpleName}")
        if (activity.isFinishing) {
            activity = open(shadowOf(activity).nextStartedActivity)
            println("first start, the setup (${activity.javaClass.simpleName}) shows:")
            printTexts(activity.window.decorView)
            clickRow(activity.findViewById(R.id.init_source_list))
            activity.findViewById<Button>(R.id.init_choose_destinations).performClick()
            val dialog = ShadowDialog.getLatestDialog()
            clickRow(dialog.findViewById(R.id.selection_list))
            dialog.findViewById<Button>(R.id.select_destination_confirm_action).performClick()
            println("chose the first source and destination; the setup opened " + shadowOf(activity).nextStartedActivity?.component?.shortClassName)
            activity.findViewById<Button>(R.id.init_finish).performClick()
            activity = open(shadowOf(activity).nextStartedActivity)
        }
        // the view model's checks run in the background
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        println("${activity.javaClass.simpleName} shows:")
        printTexts(activity.window.decorView)
    }

    private fun open(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    private fun clickRow(list: RecyclerView) {
        list.measure(0, 0)
        list.layout(0, 0, 1080, 2400)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
    }

    private fun printTexts(view: View) {
        if (view is TextView && view.isShown && view.text.isNotEmpty()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
