package nl.tornebex.healthsync.util

import android.content.Context
import com.google.api.services.drive.Drive
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Caches one Drive folder id per data type. Each id stays null until it is set elsewhere, so a
 * first check always finds no match and creates the folder.
 */
class DriveExportHelper {
    private var stepFolderId: String? = null
    private var nutritionFolderId: String? = null
    private var osFolderId: String? = null
    private var respirationFolderId: String? = null
    private var sleepFolderId: String? = null

    // Creates the step folder again when its stored id is not among the Drive folders
    private fun CoroutineScope.ensureStepFolder(drive: Drive, context: Context) = launch {
        try {
            val result = drive.files().list()
            result.setQ("mimeType = 'application/vnd.google-apps.folder' and trashed = false")
            result.setSpaces("drive")
            result.setFields("files(id)")
            // Only the first page of results is read. Only ids are requested, because presence is
            // decided by id alone.
            val files = result.execute().files
            // An empty folder list also gives false and leads to creation.
            val pass = files.any { it.id == stepFolderId }
            Utilities.logError(context, "step folder exists: $pass")
            if (!pass) createStepFolder(context)
        } catch (e: Exception) {
            Utilities.logError(context, "exception when check gdrive step folder: ${e.message}")
        }
    }

    // Stores the id of the Drive folder with the given name in folderId
    private fun CoroutineScope.findDriveFolder(
        folderName: String,
        drive: Drive,
        context: Context,
        folderId: Ref.ObjectRef<String>
    ) = launch {
        try {
            val q = "mimeType = 'application/vnd.google-apps.folder' and trashed = false and name = '$folderName'"
            val result = drive.files().list().setQ(q).setSpaces("drive").setFields("files(name, id)").execute()
            for (file in result.files) {
                // If several folders share the name, the last one listed wins. If none match,
                // folderId keeps its previous value.
                if (folderName == file.name) {
                    Utilities.logInfo(context, "gdrive folder $folderName found")
                    folderId.element = file.id
                }
            }
        } catch (e: Exception) {
            Utilities.logError(context, "exception when check gdrive folder exists: ${e.message}")
        }
    }

    /**
     * Same check as ensureStepFolder, against nutritionFolderId.
     */
    private  fun CoroutineScope.ensureNutritionFolder(drive: Drive, context: Context) = launch {
        try {
            val result = drive.files().list()
            result.setQ("mimeType = 'application/vnd.google-apps.folder' and trashed = false")
            result.setSpaces("drive")
            result.setFields("files(id)")
            val files = result.execute().files
            val pass = files.any { it.id == nutritionFolderId }
            Utilities.logError(context, "nutrition folder exists: $pass")
            if (!pass) createNutritionFolder(context)
        } catch (e: Exception) {
            Utilities.logError(context, "exception when write gdrive nutrition folder: ${e.message}")
        }
    }

    /**
     * Same check as ensureStepFolder, against osFolderId.
     */
    private fun CoroutineScope.ensureOsFolder(drive: Drive, context: Context) = launch {
        try {
            val result = drive.files().list()
            result.setQ("mimeType = 'application/vnd.google-apps.folder' and trashed = false")
            result.setSpaces("drive")
            result.setFields("files(id)")
            val files = result.execute().files
            val pass = files.any { it.id == osFolderId }
            Utilities.logError(context, "os folder exists: $pass")
            if (!pass) createOsFolder(context)
        } catch (e: Exception) {
            Utilities.logError(context, "exception when write gdrive os folder: ${e.message}")
        }
    }

    /**
     * Same check as ensureStepFolder, against respirationFolderId.
     */
    private fun CoroutineScope.ensureRespirationFolder(drive: Drive, context: Context) = launch {
        try {
            val result = drive.files().list()
            result.setQ("mimeType = 'application/vnd.google-apps.folder' and trashed = false")
            result.setSpaces("drive")
            result.setFields("files(id)")
            val files = result.execute().files
            val pass = files.any { it.id == respirationFolderId }
            Utilities.logError(context, "respiration folder exists: $pass")
            if (!pass) createRespirationFolder(context)
        } catch (e: Exception) {
            Utilities.logError(context, "exception when write gdrive respiration folder: ${e.message}")
        }
    }

    /**
     * Same check as ensureStepFolder, against sleepFolderId.
     */
    private  fun CoroutineScope.ensureSleepFolder(drive: Drive, context: Context) = launch {
        try {
            val result = drive.files().list()
            result.setQ("mimeType = 'application/vnd.google-apps.folder' and trashed = false")
            result.setSpaces("drive")
            result.setFields("files(id)")
            val files = result.execute().files
            val pass = files.any { it.id == sleepFolderId }
            Utilities.logError(context, "sleep folder exists: $pass")
            if (!pass) createDriveSleepFolder(context)
        } catch (e: Exception) {
            Utilities.logError(context, "exception when write gdrive sleep folder: ${e.message}")
        }
    }
}
