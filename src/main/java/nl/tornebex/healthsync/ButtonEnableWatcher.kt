/*
 * Keeps an AlertDialog's positive button enabled only while the watched EditText holds more than
 * five characters, and checks again on every text change.
 */
package nl.tornebex.healthsync

import android.content.DialogInterface.BUTTON_POSITIVE
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import androidx.appcompat.app.AlertDialog

// Enables the dialog's positive button once the text is longer than five characters
class ButtonEnableWatcher (private val dialog: AlertDialog, private val text: EditText) : TextWatcher {
    override fun beforeTextChanged(sequence: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(sequence: CharSequence, start: Int, before: Int, count: Int) {
        // Reads the EditText itself rather than sequence, so six characters enable the button and
        // five disable it.
        dialog.getButton(BUTTON_POSITIVE).setEnabled(text.text != null && text.text.length > 5)
    }
    override fun afterTextChanged(sequence: Editable) {}
}
