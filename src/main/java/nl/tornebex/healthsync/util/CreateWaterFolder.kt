/*
 * Resolves the water export folder id by reusing the one helper.checkFolderExists returns or by
 * creating a new Drive folder. It then stores the id on helper.waterFolderId and in the default
 * shared preferences. invoke here is a plain operator, not a coroutine launcher, so calling
 * instance() runs the lookup and the Drive create request on the caller's thread. It returns only
 * when they finish or fail.
 */
package nl.tornebex.healthsync.util

import android.content.Context
import androidx.preference.PreferenceManager
import com.google.api.services.drive.Drive
import nl.tornebex.healthsync.R

internal class CreateWaterFolder(
        private val context: Context
        , private val helper: DriveExportHelper
        , private val folderName: String
        , private val drive: Drive) {
    operator fun invoke() {
        try {
            // write water folder id to preferences
            val sbp = PreferenceManager.getDefaultSharedPreferences(context)
            val ep = sbp.edit()
            helper.waterFolderId = helper.checkFolderExists(context, folderName)
            if (helper.waterFolderId != null) {
                Utilities.logDebug(context, "found gdrive water folder with id: ${helper.waterFolderId}")
                ep.putString(context.getString(R.string.gdrive_water_folder_id), helper.waterFolderId)
                // commit() writes the preference synchronously, so the id is stored before invoke
                // returns.
                ep.commit()
            } else {
                val fileMetadata: com.google.api.services.drive.model.File = com.google.api.services.drive.model.File()
                fileMetadata.name = folderName
                fileMetadata.mimeType = "application/vnd.google-apps.folder"

                Utilities.logDebug(context, "write gdrive water folder: ${fileMetadata.name}")
                val file = drive.files().create(fileMetadata)
                        .setFields("id")
                        .execute()
                helper.waterFolderId = file.id
                Utilities.logDebug(context, "created gdrive water folder with id: ${helper.waterFolderId}")
                ep.putString(context.getString(R.string.gdrive_water_folder_id), helper.waterFolderId)
                ep.commit()
            }
        } catch (e: Exception) {
            // Exceptions are swallowed after logging, so invoke never throws.
            Utilities.logMessage(context, "exception when write gdrive water folder: ${e.message}")
        }

    }
}
