/*
 * Finds or creates the Google Drive respiration folder and keeps its id in respirationFolderId on
 * the shared DriveExportHelper and in default SharedPreferences. checkFolderExists runs first,
 * with the given folder name. A new folder is created only when that lookup returns null. Every
 * exception is caught and only its message is logged, so callers get no error and must read
 * respirationFolderId to see whether an id was set.
 */
package nl.tornebex.healthsync.util

import android.content.Context
import androidx.preference.PreferenceManager
import com.google.api.services.drive.Drive
import nl.tornebex.healthsync.R

internal fun writeRespirationFolderTask(
    context: Context,
    driveExportHelper: DriveExportHelper,
    folderName: String,
    service: Drive
) {
    try {
        // open the folder and when it does not exist, write the folder
        val p = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = p.edit()

        // Assigned before the branch, so a null lookup result remains on the helper if the create
        // call later fails.
        driveExportHelper.respirationFolderId =
            driveExportHelper.checkFolderExists(context, folderName)
        if (driveExportHelper.respirationFolderId != null) {
            Utilities.logDebug(
                context, "found gdrive respiration folder with id: " +
                        driveExportHelper.respirationFolderId
            )
            editor.putString(
                context.getString(R.string.gdrive_respiration_folder_id),
                driveExportHelper.respirationFolderId
            )
            editor.commit()
        } else {
            val metadata = com.google.api.services.drive.model.File()
            metadata.name = folderName
            metadata.mimeType = "application/vnd.google-apps.folder"
            Utilities.logDebug(context, "write gdrive respiration folder: " + metadata.name)
            // This is a blocking network call; setFields("id") limits the response to the new
            // folder's id, which is all that is kept.
            val googleFile = service.Files().create(metadata).setFields("id").execute()
            driveExportHelper.respirationFolderId = googleFile.id
            Utilities.logDebug(
                context, "created gdrive respiration folder with id: " +
                        driveExportHelper.respirationFolderId
            )
            editor.putString(
                context.getString(R.string.gdrive_respiration_folder_id),
                driveExportHelper.respirationFolderId
            )
            editor.commit()
        }
    } catch (e: Exception) {
        Utilities.logMessage(
            context,
            "exception when write gdrive respiration folder: " + e.message
        )
    }
}
