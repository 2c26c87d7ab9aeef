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
            val exists = drive.hasFolder(helper.waterFolderId)
            Utilities.writeLog(context, "water folder exists: $exists")
            if (!exists)  helper.createWaterFolderNamed(context)
        }
        catch (e: Exception) {
                Utilities.writeLog(context, "exception when write gdrive water folder: " + e.message)
        }
    }
}
