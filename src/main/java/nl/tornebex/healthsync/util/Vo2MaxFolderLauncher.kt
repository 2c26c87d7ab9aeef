package nl.tornebex.healthsync.util

import android.content.Context
import com.google.api.services.drive.Drive
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Launches a coroutine to check if the vo2max folder exists in Google Drive.
 * If it does not exist, creates it.
 */
internal suspend fun CoroutineScope.vo2MaxFolderLauncher(
    drive: Drive,
    context: Context,
    helper: DriveExportHelper
) {
    launch {
        try {
            val tags = drive.files().list()
            // Same filter as the other folder checks: non-trashed folders in the user's drive
            // space.
            tags.q = "mimeType = 'application/vnd.google-apps.folder' and trashed = false"
            tags.spaces = "drive"
            tags.fields = "nextPageToken, files(id)"
            var exists: Boolean = false
            do {
                val result2 = tags.execute()
                for (file2 in result2.files) {
                    // An empty listing or a null helper.vo2maxFolderId leaves exists false, which
                    // triggers creation.
                    if (file2.id == helper.vo2maxFolderId) {
                        exists = true
                        break
                    }
                }
                tags.pageToken = result2.nextPageToken
            } while (tags.pageToken != null)
            Utilities.writeLog(context, "vo2max folder exists: $exists")
            if (!exists)  helper.createVo2maxFolderNamed(context)
        }
        catch (e: Exception) {
                Utilities.writeLog(context, "exception when write gdrive vo2max folder: " + e.message)
        }
    }
}
