package nl.tornebex.healthsync

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import androidx.appcompat.app.AlertDialog

// Enables the dialog's positive button once the text is longer than five characters
class ButtonEnableLengthWatcher (private val dialog: AlertDialog, private val text: EditText) : TextWatcher {
    override fun beforeTextChanged(sequence: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(sequence: CharSequence, start: Int, before: Int, count: Int) {
        // -1 is DialogInterface.BUTTON_POSITIVE. The dialog must already be shown, because
        // getButton returns null before then.
        dialog.getButton(-1).setEnabled(text.text != null && text.text.length > 5)
    }
    override fun afterTextChanged(sequence: Editable) {}
}
