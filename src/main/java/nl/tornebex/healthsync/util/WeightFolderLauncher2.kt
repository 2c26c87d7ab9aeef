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
            val exists = drive.hasFolder(helper.weightFolderId)
            Utilities.writeLog(context, "weight folder exists: $exists")
            if (!exists)  helper.createWeightFolderNamed(context)
        }
        catch (e: Exception) {
                // Any exception stops the check and is only logged, not rethrown.
                Utilities.writeLog(context, "exception when write gdrive weight folder: " + e.message)
        }
    }
}
