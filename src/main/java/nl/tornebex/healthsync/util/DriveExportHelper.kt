package nl.tornebex.healthsync.util

import android.content.Context
import androidx.preference.PreferenceManager
import com.google.api.client.http.FileContent
import com.google.api.services.drive.Drive
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.tornebex.healthsync.R
import java.io.File

class DriveExportHelper {

    /**
     * Each launcher returns the Job started in the receiver scope. The worker catches its own
     * exceptions, so a failure does not cancel that scope.
     */
    private fun CoroutineScope.weightFolderLauncher(context: Context, driveExportHelper: DriveExportHelper, weightFolderName: String, driveService: Drive) = launch{
        weightFolderWriter(context, driveExportHelper, weightFolderName, driveService)
    }

    private fun CoroutineScope.caloriesFolderLauncher(driveService: Drive, context: Context, driveExportHelper: DriveExportHelper) = launch{
        caloriesFolderCheck(driveService, context, driveExportHelper)
    }

    private fun CoroutineScope.hrFolderLauncher(driveService: Drive, context: Context, driveExportHelper: DriveExportHelper) = launch{
        hrFolderCheck(driveService, context, driveExportHelper)
    }

    private fun CoroutineScope.bsFolderLauncher(driveService: Drive, context: Context, driveExportHelper: DriveExportHelper) = launch{
        bsFolderCheck(driveService, context, driveExportHelper)
    }

    private fun CoroutineScope.gdriveFileLauncher(file: File, fileName: String, folders: List<String>, driveExportHelper: DriveExportHelper, context: Context, driveService: Drive) = launch{
        gdriveFileWriter(file, fileName, folders, driveExportHelper, context, driveService)
    }

    private fun CoroutineScope.pendingFolderLauncher(context: Context, driveExportHelper: DriveExportHelper, pendingExportFolderName: String, driveService: Drive) = launch{
        createWaterFolder(context, driveExportHelper, pendingExportFolderName, driveService)
    }

    private fun weightFolderWriter(context: Context, driveExportHelper: DriveExportHelper, weightFolderName: String, driveService: Drive) {
        try {
            val preferencesGdriveWeightFolderId = PreferenceManager.getDefaultSharedPreferences(context)
            val editorGdriveWeightFolderId = preferencesGdriveWeightFolderId.edit()

            // check first if gdrive weight folder exists, if not exists then create and save id
            setWeightFolderId(driveExportHelper, checkFolderExistsStatic(driveExportHelper, context, weightFolderName))
            // The looked-up id, read back through getExportTag, decides whether to store it or
            // create a new folder.
            if (driveExportHelper.getExportTag() != null) {
                Utilities.logMessage(context, "found gdrive weight folder with id: ${driveExportHelper.getExportTag()}")
                editorGdriveWeightFolderId.putString(context.getString(R.string.gdrive_weight_folder_id), driveExportHelper.getExportTag())
                // commit() writes synchronously, so the id is persisted before this method
                // returns.
                editorGdriveWeightFolderId.commit()
            } else {
                val folderMetadata = com.google.api.services.drive.model.File().apply {
                    name = weightFolderName
                    mimeType = "application/vnd.google-apps.folder"
                }
                Utilities.logMessage(context, "write gdrive weight folder: ${folderMetadata.name}")
                // setFields("id") limits the response to the new folder's id, which is all that
                // gets stored.
                val weightDriveFolder = driveService.files().create(folderMetadata).setFields("id").execute()
                setWeightFolderId(driveExportHelper, weightDriveFolder.id)
                Utilities.logMessage(context, "created gdrive weight folder with id: ${driveExportHelper.getExportTag()}")
                editorGdriveWeightFolderId.putString(context.getString(R.string.gdrive_weight_folder_id), driveExportHelper.getExportTag())
                editorGdriveWeightFolderId.commit()
            }
        } catch (exception: Exception) {
            Utilities.logInfo(context, "exception when write gdrive weight folder: ${exception.message}")
        }
    }

    private fun caloriesFolderCheck (driveService: Drive, context: Context, driveExportHelper: DriveExportHelper) {
        try {
            //check exists
            var statusFolder = false
            // Any failure in the list call or in the folder creation is logged and swallowed. No
            // exception ever reaches the launched coroutine.
            val folderResultCaloriesList = driveService.files()
                .list()
                .setQ("mimeType = 'application/vnd.google-apps.folder' and trashed = false")
                .setSpaces("drive")
                .setFields("files(id)")
                .execute()
            // The query returns ids of non-trashed folders only, so a folder that is in the trash
            // counts as missing here. This check also fails when no folder id is stored.
            statusFolder = folderResultCaloriesList.files.any { it.id == driveExportHelper.getCaloriesFolderId()}
            Utilities.logInfo(context, "calories folder exists: $statusFolder")
            if (!statusFolder) {createWeightFolderNamedStatic(driveExportHelper, context) }
        }
        catch (exception: Exception) {
            Utilities.logInfo(context, "exception when write gdrive calories folder: ${exception.message}")}}

    private fun hrFolderCheck(driveService: Drive, context: Context, driveExportHelper: DriveExportHelper) {
        try {
            //check exists
            var statusFolder = false
            val folderResultHrList = driveService.files()
                .list()
                .setQ("mimeType = 'application/vnd.google-apps.folder' and trashed = false")
                .setSpaces("drive")
                .setFields("files(id)")
                .execute()
            // A stored id that is not among the listed folders leads to a new folder being
            // created.
            statusFolder = folderResultHrList.files.any { it.id == driveExportHelper.getHeartRateFolderId()}
            Utilities.logInfo(context, "hr folder exists: $statusFolder")
            if (!statusFolder) {driveExportHelper.createHeartRateFolder(context) }
        }
        catch (exception: Exception) {
            Utilities.logInfo(context, "exception when write gdrive hr folder: ${exception.message}")
        }
    }

    private fun bsFolderCheck(driveService: Drive, context: Context, driveExportHelper: DriveExportHelper) {
        try {
            //check exists
            var statusFolder = false
            val folderResultBsList = driveService.files()
                .list()
                .setQ("mimeType = 'application/vnd.google-apps.folder' and trashed = false")
                .setSpaces("drive")
                .setFields("files(id)")
                .execute()
            statusFolder = folderResultBsList.files.any { it.id == driveExportHelper.getBodyStatsFolderId() }
            Utilities.logInfo(context, "bs folder exists: $statusFolder")
            if (!statusFolder) {
                createBodyStatsFolderNamedStatic(driveExportHelper, context)
            }
        } catch (exception: Exception) {
            Utilities.logInfo(context, "exception when write gdrive bs folder: ${exception.message}")
        }
    }


    private fun gdriveFileWriter(file: File, fileName: String, folders: List<String>, driveExportHelper: DriveExportHelper, context: Context, driveService: Drive) {
        try {
            val fileMetadata = com.google.api.services.drive.model.File().apply {
                name = fileName
                parents = folders
            }
            // folders[0] throws on an empty list. The catch below then logs "missing folder id"
            // and nothing is uploaded.
            checkAndDeleteGdriveFileStatic(driveExportHelper, context, folders[0], fileName)
            // The MIME type comes from the local file's name, not from fileName. The suffix match
            // is case-sensitive, and any other suffix is sent as text/troff.
            val ext = if (file.name.endsWith(".gpx")) "application/gpx+xml" else if (file.name.endsWith(".fit")) "application/vnd.ant.fit" else if (file.name.endsWith(".csv")) "text/csv" else "text/troff"
            val mediaContent = FileContent(ext, file)
            Utilities.logMessage(context, "write gdrive file: ${fileMetadata.name}")
            driveService.files().create(fileMetadata, mediaContent).execute()
        } catch (exception: Exception) {
            if (folders.isEmpty()) {
                Utilities.logMessage(context, "exception when write gdrive file: " +fileName + " missing folder id  error: ${exception.message}")
            } else {Utilities.logMessage(context, "exception when write gdrive file: " +fileName + " folder id: ${folders[0]} error: ${exception.message}")
            }
        }
    }

}
