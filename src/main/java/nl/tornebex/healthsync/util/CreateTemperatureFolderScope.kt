/*
 * Finds or creates the Drive folder for temperature exports, then records its id on the shared
 * DriveExportHelper and in the default shared preferences. If helper.checkFolderExists returns an
 * id, that id is reused. If it returns null, a new folder is created and its returned id is stored
 * the same way. invoke is a member extension on CoroutineScope, so callers need a scope receiver,
 * such as with(scope) { instance() }, and they get back the launched Job.
 */
package nl.tornebex.healthsync.util

import android.content.Context
import androidx.preference.PreferenceManager
import com.google.api.services.drive.Drive
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.tornebex.healthsync.R

internal class CreateTemperatureFolderScope(
        private val context: Context
        , private val helper: DriveExportHelper
        , private val folderName: String
        , private val drive: Drive) {
    operator fun CoroutineScope.invoke() = launch {
            try {
                // write temperature folder id to preferences
                val sbp = PreferenceManager.getDefaultSharedPreferences(context)
                val ep = sbp.edit()
                helper.temperatureFolderId = helper.checkFolderExists(context, folderName)
                if (helper.temperatureFolderId != null) {
                    Utilities.logDebug(context, "found gdrive temperature folder with id: ${helper.temperatureFolderId}")
                    ep.putString(context.getString(R.string.gdrive_temperature_folder_id), helper.temperatureFolderId)
                    ep.commit()
                } else {
                    val fileMetadata: com.google.api.services.drive.model.File = com.google.api.services.drive.model.File()
                    fileMetadata.name = folderName
                    // Only the name and the folder MIME type are set, with no parents, so Drive
                    // creates the folder at the root of the user's My Drive.
                    fileMetadata.mimeType = "application/vnd.google-apps.folder"

                    Utilities.logDebug(context, "write gdrive temperature folder: ${fileMetadata.name}")
                    // setFields("id") limits the response, so only file.id is filled in on the
                    // returned File.
                    val file = drive.files().create(fileMetadata)
                            .setFields("id")
                            .execute()
                    helper.temperatureFolderId = file.id
                    Utilities.logDebug(context, "created gdrive temperature folder with id: ${helper.temperatureFolderId}")
                    ep.putString(context.getString(R.string.gdrive_temperature_folder_id), helper.temperatureFolderId)
                    ep.commit()
                }
            } catch (e: Exception) {
                Utilities.logMessage(context, "exception when write gdrive temperature folder: ${e.message}")
            }
    }
}
