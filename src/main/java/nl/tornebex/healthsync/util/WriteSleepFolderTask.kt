/*
 * Finds or creates the Google Drive sleep folder and stores its id in sleepFolderId on the shared
 * DriveExportHelper and in default SharedPreferences. checkFolderExists is tried first with the
 * folder name. Creation through the Drive API happens only when that lookup returns null.
 * Exceptions are caught and logged, so a failure leaves the stored preference unchanged and is not
 * reported to the caller.
 */
package nl.tornebex.healthsync.util

import android.content.Context
import androidx.preference.PreferenceManager
import com.google.api.services.drive.Drive
import nl.tornebex.healthsync.R

internal fun writeSleepFolderTask(
    context: Context,
    driveExportHelper: DriveExportHelper,
    folderName: String,
    service: Drive
) {
    try {
        // open the folder and when it does not exist, write the folder
        val p = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = p.edit()

        driveExportHelper.sleepFolderId = driveExportHelper.checkFolderExists(context, folderName)
        if (driveExportHelper.sleepFolderId != null) {
            Utilities.logDebug(context, "found gdrive sleep folder with id: " + driveExportHelper.sleepFolderId)
            editor.putString(context.getString(R.string.gdrive_sleep_folder_id), driveExportHelper.sleepFolderId)
            // commit writes synchronously, so the id is persisted before the function returns.
            editor.commit()
        } else {
            val metadata = com.google.api.services.drive.model.File()
            metadata.name = folderName
            metadata.mimeType = "application/vnd.google-apps.folder"
            Utilities.logDebug(context, "write gdrive sleep folder: " + metadata.name)
            val googleFile = service.Files().create(metadata).setFields("id").execute()
            driveExportHelper.sleepFolderId = googleFile.id
            Utilities.logDebug(context, "created gdrive sleep folder with id: " + driveExportHelper.sleepFolderId)
            editor.putString(context.getString(R.string.gdrive_sleep_folder_id), driveExportHelper.sleepFolderId)
            editor.commit()
        }
    } catch (e: Exception) {
        Utilities.logMessage(context, "exception when write gdrive sleep folder: " + e.message)
    }
}
