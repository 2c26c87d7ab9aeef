package nl.tornebex.healthsync.util

import android.content.Context
import com.google.api.services.drive.Drive
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Launches a coroutine to check if the weight export folder exists in Google Drive.
 * If it does not exist, creates it.
 */
internal suspend fun CoroutineScope.weightFolderLauncher2(
    drive: Drive,
    context: Context,
    helper: DriveExportHelper
) {
    launch {
        try {
            val tags = drive.files().list()
            // Trashed folders are left out, so one with a matching id counts as absent.
            tags.q = "mimeType = 'application/vnd.google-apps.folder' and trashed = false"
            tags.spaces = "drive"
            tags.fields = "nextPageToken, files(id)"
            var exists: Boolean = false
            do {
                val result2 = tags.execute()
                for (file2 in result2.files) {
                    // A match needs helper.weightFolderId to equal a listed folder id; no match leads to
                    // creation.
                    if (file2.id == helper.weightFolderId) {
                        exists = true
                        break
                    }
                }
                tags.pageToken = result2.nextPageToken
            } while (tags.pageToken != null)
            Utilities.writeLog(context, "weight folder exists: $exists")
            if (!exists)  helper.createWeightFolderNamed(context)
        }
        catch (e: Exception) {
                // Any exception stops the check and is only logged, not rethrown.
                Utilities.writeLog(context, "exception when write gdrive weight folder: " + e.message)
        }
    }
}
