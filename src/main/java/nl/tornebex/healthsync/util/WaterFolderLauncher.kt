package nl.tornebex.healthsync.util

import android.content.Context
import com.google.api.services.drive.Drive
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Launches a coroutine to check if the water export folder exists in Google Drive.
 * If it does not exist, creates it.
 */
internal suspend fun CoroutineScope.waterFolderLauncher(
    drive: Drive,
    context: Context,
    helper: DriveExportHelper
) {
    launch {
        try {
            val tags = drive.files().list()
            // Only non-trashed folders are listed, so a trashed folder with this id is created
            // again.
            tags.q = "mimeType = 'application/vnd.google-apps.folder' and trashed = false"
            tags.spaces = "drive"
            tags.fields = "nextPageToken, files(id)"
            var exists: Boolean = false
            do {
                val result2 = tags.execute()
                for (file2 in result2.files) {
                    // The existence check compares the listed ids with helper.waterFolderId, so no
                    // listed folder name is checked.
                    if (file2.id == helper.waterFolderId) {
                        exists = true
                        break
                    }
                }
                tags.pageToken = result2.nextPageToken
            } while (tags.pageToken != null)
            Utilities.writeLog(context, "water folder exists: $exists")
            if (!exists)  helper.createWaterFolderNamed(context)
        }
        catch (e: Exception) {
                Utilities.writeLog(context, "exception when write gdrive water folder: " + e.message)
        }
    }
}
