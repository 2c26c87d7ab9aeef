/*
 * Makes sure a Drive folder for activity exports exists and records its id. The function returns
 * once the child coroutine is launched, without waiting for it. That coroutine looks the folder up
 * through helper.checkFolderExists, and creates it if nothing is found. The found or new id goes
 * into helper.activitiesFolderId and into default shared preferences. Any exception is only
 * logged.
 */
package nl.tornebex.healthsync.util

import android.content.Context
import androidx.preference.PreferenceManager
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.tornebex.healthsync.R

/**
 * Launches a coroutine to check if the activity export folder exists in Google Drive.
 * If it does not exist, creates it with the given folder name.
 */
internal suspend fun CoroutineScope.activityFolderLauncher(
    context: Context,
    helper: DriveExportHelper,
    folderName: String,
    drive: Drive
) {
    launch {
        try {
            val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
            helper.activitiesFolderId = helper.checkFolderExists(context, folderName)
            if (helper.activitiesFolderId != null) {
                Utilities.writeDebugLog(context, "found gdrive act folder with id: " + helper.activitiesFolderId)
                editor.putString(
                    context.getString(R.string.gdrive_activities_folder_id),
                    helper.activitiesFolderId
                )
                // commit writes synchronously, so the id is saved before the coroutine ends.
                editor.commit()
            } else {
                val metadata = File()
                metadata.name = folderName
                metadata.mimeType = "application/vnd.google-apps.folder"
                Utilities.writeDebugLog(context, "write gdrive activity folder: " + metadata.name)
                // setFields("id") asks Drive to return only the id, the one field read below.
                val folder = drive.files().create(metadata)
                    .setFields("id")
                    .execute()
                helper.activitiesFolderId = folder.id
                Utilities.writeDebugLog(context, "created gdrive act folder with id: " + helper.activitiesFolderId)
                editor.putString(
                    context.getString(R.string.gdrive_activities_folder_id),
                    helper.activitiesFolderId
                )
                editor.commit()
            }
        } catch (e: Exception) {
            Utilities.writeLog(context, "exception when write gdrive activity folder: " + e.message)
        }
    }
}
