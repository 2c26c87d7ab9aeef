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
            val exists = drive.hasFolder(helper.vo2maxFolderId)
            Utilities.writeLog(context, "vo2max folder exists: $exists")
            if (!exists)  helper.createVo2maxFolderNamed(context)
        }
        catch (e: Exception) {
                Utilities.writeLog(context, "exception when write gdrive vo2max folder: " + e.message)
        }
    }
}
