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
            val exists = drive.hasFolder(helper.temperatureFolderId)
            Utilities.writeLog(context, "temperature folder exists: $exists")
            if (!exists) {
                helper.createTemperatureFolderNamed(context)
            }
        } catch (e: Exception) {
            Utilities.writeLog(context, "exception when write gdrive temperature folder: " + e.message)
        }
    }
}
