package nl.tornebex.healthsync.util

import android.app.Dialog

/** A screen that is told when a dialog it hosts is shown (SyncDestinationDialog), so it can close it with itself. */
interface RunningDialog {
    fun onDialogShown(dialog: Dialog)
}
