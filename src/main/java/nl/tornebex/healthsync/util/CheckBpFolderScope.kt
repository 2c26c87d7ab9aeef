package nl.tornebex.healthsync.util

import android.content.Context
import com.google.api.services.drive.Drive
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CheckBpFolderScope(
        private val drive: Drive
        , private val context: Context
        , private val helper: DriveExportHelper) {
    /**
     * Runs as a coroutine on the receiving scope. Failures are logged and swallowed, so the caller
     * never sees them.
     */
    operator fun CoroutineScope.invoke() = launch {
        try {
            // look for the stored blood pressure folder among the non-trashed folders
            // If the stored id matches none of the folder ids, the helper creates the folder.
            val folderExists = drive.hasFolder(helper.bloodPressureFolderId)
            Utilities.Companion.logMessage(context, "bp folder exists: $folderExists")
            if (!folderExists) helper.createBloodPressureFolder(context)
        } catch (e: Exception) {
            Utilities.Companion.logMessage(context, "exception when write gdrive bp folder: ${e.message}")
        }
    }
}
