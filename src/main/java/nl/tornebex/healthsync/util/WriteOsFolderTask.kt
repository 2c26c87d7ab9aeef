/*
 * Finds or creates the Google Drive os folder and records its id both in osFolderId on the shared
 * DriveExportHelper and in default SharedPreferences. checkFolderExists is asked first, by folder
 * name. A folder is created through the Drive API only when that lookup returns null. Every
 * exception is caught and logged, so callers see no error and must read osFolderId to learn the
 * outcome.
 */
package nl.tornebex.healthsync.util

import android.content.Context
import androidx.preference.PreferenceManager
import com.google.api.services.drive.Drive
import nl.tornebex.healthsync.R

internal fun writeOsFolderTask(
    context: Context,
    driveExportHelper: DriveExportHelper,
    folderName: String,
    service: Drive
) {
    try {
        // open the folder and when it does not exist, write the folder
        val p = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = p.edit()

        // The lookup result is stored on the helper at once, so a null stays there if the later
        // create call throws.
        driveExportHelper.osFolderId = driveExportHelper.checkFolderExists(context, folderName)
        if (driveExportHelper.osFolderId != null) {
            Utilities.logDebug(context, "found gdrive os folder with id: " + driveExportHelper.osFolderId)
            editor.putString(context.getString(R.string.gdrive_os_folder_id), driveExportHelper.osFolderId)
            editor.commit()
        } else {
            com.google.api.services.drive.model.File()
            val metadata = com.google.api.services.drive.model.File()
            metadata.name = folderName
            metadata.mimeType = "application/vnd.google-apps.folder"
            Utilities.logDebug(context, "write gdrive os folder: " + metadata.name)
            val googleFile = service.Files().create(metadata).setFields("id").execute()
            driveExportHelper.osFolderId = googleFile.id
            Utilities.logDebug(context, "created gdrive os folder with id: " + driveExportHelper.osFolderId)
            editor.putString(context.getString(R.string.gdrive_os_folder_id), driveExportHelper.osFolderId)
            editor.commit()
        }
    } catch (e: Exception) {
        Utilities.logMessage(context, "exception when write gdrive os folder: " + e.message)
    }
}
