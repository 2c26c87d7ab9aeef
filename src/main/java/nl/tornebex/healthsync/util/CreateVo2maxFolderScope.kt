/*
 * Looks up the vo2max export folder on Drive and creates it when it is absent. It saves the id to
 * helper.vo2maxFolderId and to the gdrive_vo2max_folder_id preference. The launched coroutine runs
 * the lookup, then the optional create request, then the synchronous commit(), so the preference
 * is written only after an id is known.
 */
package nl.tornebex.healthsync.util

import android.content.Context
import androidx.preference.PreferenceManager
import com.google.api.services.drive.Drive
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.tornebex.healthsync.R

internal class CreateVo2maxFolderScope(
        private val context: Context
        , private val helper: DriveExportHelper
        , private val folderName: String
        , private val drive: Drive) {
    operator fun CoroutineScope.invoke() = launch {
            try {
                // write vo2max folder id to preferences
                val sbp = PreferenceManager.getDefaultSharedPreferences(context)
                val ep = sbp.edit()
                // The helper field is overwritten before the null check. If the create request
                // below throws, the field stays null and no preference is written.
                helper.vo2maxFolderId = helper.checkFolderExists(context, folderName)
                if (helper.vo2maxFolderId != null) {
                    Utilities.logDebug(context, "found gdrive vo2max folder with id: ${helper.vo2maxFolderId}")
                    ep.putString(context.getString(R.string.gdrive_vo2max_folder_id), helper.vo2maxFolderId)
                    ep.commit()
                } else {
                    val fileMetadata: com.google.api.services.drive.model.File = com.google.api.services.drive.model.File()
                    fileMetadata.name = folderName
                    fileMetadata.mimeType = "application/vnd.google-apps.folder"

                    Utilities.logDebug(context, "write gdrive vo2max folder: ${fileMetadata.name}")
                    val file = drive.files().create(fileMetadata)
                            .setFields("id")
                            .execute()
                    helper.vo2maxFolderId = file.id
                    Utilities.logDebug(context, "created gdrive vo2max folder with id: ${helper.vo2maxFolderId}")
                    ep.putString(context.getString(R.string.gdrive_vo2max_folder_id), helper.vo2maxFolderId)
                    ep.commit()
                }
            } catch (e: Exception) {
                // Errors are only logged and the Job still completes without an exception, so
                // joining it does not show whether the folder was resolved.
                Utilities.logMessage(context, "exception when write gdrive vo2max folder: ${e.message}")
            }
    }
}
