/*
 * Finds or creates the Google Drive step folder and stores its id in stepFolderId on the shared
 * DriveExportHelper and in default SharedPreferences. checkFolderExists is tried first with the
 * folder name. A folder is created through the Drive API only when that lookup returns null.
 * Exceptions are caught and logged, so a failure leaves the stored preference unchanged and is not
 * reported to the caller.
 */
package nl.tornebex.healthsync.util

import android.content.Context
import androidx.preference.PreferenceManager
import com.google.api.services.drive.Drive
import nl.tornebex.healthsync.R

internal fun writeStepFolderTask(
    context: Context,
    driveExportHelper: DriveExportHelper,
    folderName: String,
    service: Drive
) {
    try {
        // open the folder and when it does not exist, write the folder
        val p = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = p.edit()

        driveExportHelper.stepFolderId = driveExportHelper.checkFolderExists(context, folderName)
        if (driveExportHelper.stepFolderId != null) {
            Utilities.logDebug(context, "found gdrive step folder with id: " + driveExportHelper.stepFolderId)
            editor.putString(context.getString(R.string.gdrive_step_folder_id), driveExportHelper.stepFolderId)
            editor.commit()
        } else {
            val metadata = com.google.api.services.drive.model.File()
            metadata.name = folderName
            // This MIME type is what makes Drive create a folder rather than an ordinary file.
            metadata.mimeType = "application/vnd.google-apps.folder"
            Utilities.logDebug(context, "write gdrive step folder: " + metadata.name)
            val googleFile = service.Files().create(metadata).setFields("id").execute()
            driveExportHelper.stepFolderId = googleFile.id
            Utilities.logDebug(context, "created gdrive step folder with id: " + driveExportHelper.stepFolderId)
            editor.putString(context.getString(R.string.gdrive_step_folder_id), driveExportHelper.stepFolderId)
            editor.commit()
        }
    } catch (e: Exception) {
        Utilities.logMessage(context, "exception when write gdrive step folder: " + e.message)
    }
}
