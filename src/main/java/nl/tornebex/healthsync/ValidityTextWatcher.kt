package nl.tornebex.healthsync

import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.app.AlertDialog
import nl.tornebex.healthsync.util.Utilities

// Enables the dialog's positive button only while the entered text is valid
class ValidityTextWatcher (private val dialog: AlertDialog) : TextWatcher {
    override fun beforeTextChanged(sequence: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(sequence: CharSequence, start: Int, before: Int, count: Int) {
        // -1 is DialogInterface.BUTTON_POSITIVE. Validity is rechecked on every edit, using the
        // new text passed in.
        dialog.getButton(-1).setEnabled(Utilities.isValidInput(sequence))
    }
    override fun afterTextChanged(sequence: Editable) {}
}
