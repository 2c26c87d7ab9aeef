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
            val result = drive.files().list()
            result.q = "mimeType = 'application/vnd.google-apps.folder'" + " and trashed = false"
            result.spaces = "drive"
            result.fields = "nextPageToken, files(id)"
            var folderExists = false
            // If the stored id matches none of the listed folder ids, folderExists stays false and
            // the helper creates the folder.
            do {
                val page = result.execute()
                for(file in page.files) {
                    if(file.id == helper.bloodPressureFolderId) folderExists = true
                }
                result.pageToken = page.nextPageToken
            } while (result.pageToken != null)
            Utilities.Companion.logMessage(context, "bp folder exists: $folderExists")
            if (!folderExists) helper.createBloodPressureFolder(context)
        } catch (e: Exception) {
            Utilities.Companion.logMessage(context, "exception when write gdrive bp folder: ${e.message}")
        }
    }
}
