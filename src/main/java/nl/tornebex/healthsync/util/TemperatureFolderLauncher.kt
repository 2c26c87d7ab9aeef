package nl.tornebex.healthsync.util

import android.content.Context
import com.google.api.services.drive.Drive
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Launches a coroutine to check if the temperature export folder exists in Google Drive.
 * If it does not exist, creates it.
 */
internal suspend fun CoroutineScope.temperatureFolderLauncher(
    drive: Drive,
    context: Context,
    helper: DriveExportHelper
) {
    launch {
        try {
            val tags = drive.files().list()
            // Trashed folders are excluded, so a trashed folder with the stored id counts as
            // missing and a new one is created.
            tags.q = "mimeType = 'application/vnd.google-apps.folder' and trashed = false"
            tags.spaces = "drive"
            // Only ids are fetched; existence is decided by id, never by folder name.
            tags.fields = "nextPageToken, files(id)"
            var exists: Boolean = false
            do {
                val result2 = tags.execute()
                for (file2 in result2.files) {
                    if (file2.id == helper.temperatureFolderId) {
                        exists = true
                        break
                    }
                }
                tags.pageToken = result2.nextPageToken
            } while (tags.pageToken != null)
            Utilities.writeLog(context, "temperature folder exists: $exists")
            if (!exists) {
                helper.createTemperatureFolderNamed(context)
            }
        } catch (e: Exception) {
            Utilities.writeLog(context, "exception when write gdrive temperature folder: " + e.message)
        }
    }
}
