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
            var folderExists = false
            var pageToken: String? = null
            do {
                val result = drive.files().list()
                result.q = "mimeType = 'application/vnd.google-apps.folder'" + " and trashed = false"
                result.spaces = "drive"
                result.fields = "nextPageToken, files(id)"
                result.pageToken = pageToken
                val fileList = result.execute()
                val files = fileList.files
                // If the stored id matches none of the listed folder ids, folderExists stays false and
                // a new folder is created.
                for(file in files) {
                    if(file.id == helper.activitiesFolderId) folderExists = true
                }
                pageToken = fileList.nextPageToken
            } while (pageToken != null)
            Utilities.Companion.logMessage(context, "activity folder exists: $folderExists")
            if (!folderExists) helper.createActivitiesFolderNamed(context)
        } catch (e: Exception) {
            Utilities.Companion.logMessage(context, "exception when checking gdrive activity folder: ${e.message}")
        }
    }
}
