package nl.tornebex.healthsync.util

import android.content.Context
import com.google.api.services.drive.Drive
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CheckActivityFolderScope(
        private val drive: Drive
        , private val context: Context
        , private val helper: DriveExportHelper) {
    /**
     * Runs as a coroutine on the receiving scope. Any Drive or lookup failure is logged and
     * swallowed, so the caller never sees it.
     */
    operator fun CoroutineScope.invoke() = launch {
        try {
            // look for the stored activity folder among the non-trashed folders
            // If the stored id matches none of the folder ids, a new folder is created.
            val folderExists = drive.hasFolder(helper.activitiesFolderId)
            Utilities.Companion.logMessage(context, "activity folder exists: $folderExists")
            if (!folderExists) helper.createActivitiesFolderNamed(context)
        } catch (e: Exception) {
            Utilities.Companion.logMessage(context, "exception when checking gdrive activity folder: ${e.message}")
        }
    }
}
