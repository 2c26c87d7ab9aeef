/*
 * Checks that ButtonEnableWatcher, attached to a dialog's text field, keeps the positive button
 * disabled at five characters and enables it at six.
 */
package nl.tornebex.healthsync

import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ButtonEnableWatcherTest {
    @Test
    fun positiveButtonEnablesAfterFiveCharacters() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).create().get()
        // An AppCompat theme is needed before the appcompat AlertDialog is built and shown in this
        // bare activity.
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat)
        val text = EditText(activity)
        val dialog = AlertDialog.Builder(activity).setView(text).setPositiveButton("OK", null).create()
        // The dialog is shown before getButton is called, since its buttons are created when the
        // dialog is set up for display.
        dialog.show()
        text.addTextChangedListener(ButtonEnableWatcher(dialog, text))
        val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        // Five characters is the boundary: the button must stay disabled, so the watcher needs
        // more than five before it enables it.
        text.setText("12345")
        assertFalse(button.isEnabled)
        text.setText("123456")
        assertTrue(button.isEnabled)
    }
}
