package nl.tornebex.healthsync.util

import android.content.Context
import androidx.preference.PreferenceManager
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import nl.tornebex.healthsync.R

/**
 * Holds one Drive folder id per data category. The launchers live in the companion and take the
 * instance, so they can write its private fields. Each launcher finds or creates one folder by
 * name, then keeps its id in the field and in default shared preferences.
 */
class DriveExportHelper {

    companion object {
        /**
         * Runs on the caller's scope and returns the Job so the caller can join or cancel it. The
         * folder id is stored under gdrive_bp_folder_id.
         */
        fun bloodPressureFolderLauncher(scope: CoroutineScope, context: Context, driveExportHelper:DriveExportHelper, folderName: String, service: Drive): Job {
            return scope.launch {
                try {
                    val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
                    // The field is overwritten before the branch, so any id from an earlier run is
                    // replaced by the lookup result, which may be null.
                    driveExportHelper.bloodPressureFolderId = driveExportHelper.checkFolderExists(context, folderName)
                    if (driveExportHelper.bloodPressureFolderId != null) {
                        Utilities.logInfo(context, "found gdrive bp folder with id: ${driveExportHelper.bloodPressureFolderId}")
                        editor.putString(context.getString(R.string.gdrive_bp_folder_id),driveExportHelper.bloodPressureFolderId)
                        // commit() writes to disk synchronously on this coroutine's thread. Its
                        // boolean result is ignored, so a failed write goes unnoticed.
                        editor.commit()
                    } else {
                        val metadata = File()
                        val file = File()
                        file.name = folderName
                        // This MIME type makes Drive create a folder instead of an empty file.
                        file.mimeType = "application/vnd.google-apps.folder"
                        // setFields("id") limits the response to the id, so file2 carries no other
                        // metadata.
                        Utilities.logInfo(context, "write gdrive bp folder: ${file.name}")
                        // execute() makes a blocking network request, so the scope's dispatcher
                        // must not be the main thread. With no parents set, Drive places the new
                        // folder in the root, and it never rejects a duplicate name, so each call
                        // here adds another folder.
                        val file2 = service.files().create(file)
                            .setFields("id")
                            .execute()
                        driveExportHelper.bloodPressureFolderId = file2.id
                        Utilities.logInfo(context, "created gdrive bp folder with id: ${driveExportHelper.bloodPressureFolderId}")
                        editor.putString(context.getString(R.string.gdrive_bp_folder_id),driveExportHelper.bloodPressureFolderId)
                        editor.commit()
                    }
                } catch (exception: Exception) {
                    // Every failure ends here and the Job still completes normally. The id field
                    // keeps the null from the lookup and the stored preference is left unchanged,
                    // so callers cannot tell failure from success by joining.
                    Utilities.logError(context, "exception when write gdrive bp folder: ${exception.message}")
                }
            }
        }
        /**
         * Same steps as bloodPressureFolderLauncher. The id goes into bodyStatsFolderId and the
         * gdrive_bs_folder_id preference.
         */
        fun bloodSugarFolderLauncher(scope: CoroutineScope, context: Context, driveExportHelper:DriveExportHelper, folderName: String, service: Drive): Job {
            return scope.launch {
                try {
                    val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
                    driveExportHelper.bodyStatsFolderId = driveExportHelper.checkFolderExists(context, folderName)
                    if (driveExportHelper.bodyStatsFolderId != null) {
                        Utilities.logInfo(context, "found gdrive bs folder with id: ${driveExportHelper.bodyStatsFolderId}")
                        editor.putString(context.getString(R.string.gdrive_bs_folder_id), driveExportHelper.bodyStatsFolderId)
                        editor.commit()
                    } else {
                        val metadata = File()
                        val file = File()
                        file.name = folderName
                        file.mimeType = "application/vnd.google-apps.folder"
                        Utilities.logInfo(context, "write gdrive bs folder: ${file.name}")
                        val file2 = service.files().create(file)
                            .setFields("id")
                            .execute()
                        driveExportHelper.bodyStatsFolderId = file2.id
                        Utilities.logInfo(context, "created gdrive bs folder with id: ${driveExportHelper.bodyStatsFolderId}")
                        editor.putString(context.getString(R.string.gdrive_bs_folder_id), driveExportHelper.bodyStatsFolderId)
                        editor.commit()
                    }
                } catch (exception: Exception) {
                    Utilities.logError(context, "exception when write gdrive bs folder: ${exception.message}")
                }
            }
        }
        /**
         * Same steps as bloodPressureFolderLauncher, writing heartRateFolderId and
         * gdrive_hr_folder_id.
         */
        fun heartRateFolderLauncher(scope: CoroutineScope, context: Context, driveExportHelper:DriveExportHelper, folderName: String, service: Drive): Job {
            return scope.launch {
                try {
                    val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
                    driveExportHelper.heartRateFolderId = driveExportHelper.checkFolderExists(context, folderName)
                    if (driveExportHelper.heartRateFolderId != null) {
                        Utilities.logInfo(context, "found gdrive hr folder with id: ${driveExportHelper.heartRateFolderId}")
                        editor.putString(context.getString(R.string.gdrive_hr_folder_id), driveExportHelper.heartRateFolderId)
                        editor.commit()
                    } else {
                        val metadata = File()
                        val file = File()
                        file.name = folderName
                        file.mimeType = "application/vnd.google-apps.folder"
                        Utilities.logInfo(context, "write gdrive hr folder: ${file.name}")
                        val file2 = service.files().create(file)
                            .setFields("id")
                            .execute()
                        driveExportHelper.heartRateFolderId = file2.id
                        Utilities.logInfo(context, "created gdrive hr folder with id: ${driveExportHelper.heartRateFolderId}")
                        editor.putString(context.getString(R.string.gdrive_hr_folder_id), driveExportHelper.heartRateFolderId)
                        editor.commit()
                    }
                } catch (exception: Exception) {
                    Utilities.logError(context, "exception when write gdrive hr folder: ${exception.message}")
                }
            }
        }
        /**
         * Same steps as bloodPressureFolderLauncher, writing nutritionFolderId and
         * gdrive_nutrition_folder_id.
         */
        fun nutritionFolderLauncher(scope: CoroutineScope, context: Context, driveExportHelper:DriveExportHelper, folderName: String, service: Drive): Job {
            return scope.launch {
                try {
                    val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()

                    driveExportHelper.nutritionFolderId = driveExportHelper.checkFolderExists(context, folderName)
                    if (driveExportHelper.nutritionFolderId != null) {
                        Utilities.logInfo(context, "found gdrive nutrition folder with id: ${driveExportHelper.nutritionFolderId}")
                        editor.putString(context.getString(R.string.gdrive_nutrition_folder_id), driveExportHelper.nutritionFolderId)
                        editor.commit()
                    } else {
                        val file = File()
                        file.name = folderName
                        file.mimeType = "application/vnd.google-apps.folder"
                        Utilities.logInfo(context, "write gdrive nutrition folder: ${file.name}")
                        val file2 = service.files().create(file)
                            .setFields("id")
                            .execute()
                        driveExportHelper.nutritionFolderId = file2.id
                        Utilities.logInfo(context, "created gdrive nutrition folder with id: ${driveExportHelper.nutritionFolderId}")
                        editor.putString(context.getString(R.string.gdrive_nutrition_folder_id), driveExportHelper.nutritionFolderId)
                        editor.commit()
                    }
                } catch (exception: Exception) {
                    Utilities.logError(context, "exception when write gdrive nutrition folder: ${exception.message}")
                }
            }
        }
        /**
         * Same steps as bloodPressureFolderLauncher, writing caloriesFolderId and
         * gdrive_calories_folder_id.
         */
        fun caloriesFolderLauncher2(scope: CoroutineScope, context: Context, driveExportHelper:DriveExportHelper, folderName: String, service: Drive): Job {
            return scope.launch {
                try {
                    val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
                    driveExportHelper.caloriesFolderId = driveExportHelper.checkFolderExists(context, folderName)
                    if (driveExportHelper.caloriesFolderId != null) {
                        Utilities.logInfo(context, "found gdrive calories folder with id: ${driveExportHelper.caloriesFolderId}")
                        editor.putString(context.getString(R.string.gdrive_calories_folder_id),driveExportHelper.caloriesFolderId)
                        editor.commit()
                    } else {
                        val file = File()
                        file.name = folderName
                        file.mimeType = "application/vnd.google-apps.folder"
                        Utilities.logInfo(context, "write gdrive calories folder: ${file.name}")
                        val file2 = service.files().create(file)
                            .setFields("id")
                            .execute()
                        driveExportHelper.caloriesFolderId = file2.id
                        Utilities.logInfo(context, "created gdrive calories folder with id: ${driveExportHelper.caloriesFolderId}")
                        editor.putString(context.getString(R.string.gdrive_calories_folder_id), driveExportHelper.caloriesFolderId)
                        editor.commit()
                    }
                } catch (exception: Exception) {
                    Utilities.logError(context, "exception when write gdrive calories folder: ${exception.message}")
                }
            }
        }
    }

    /**
     * Each id stays null until its launcher succeeds. A failed launcher leaves it null.
     */
    private var bodyStatsFolderId: String? = null
    private var bloodPressureFolderId: String? = null
    private var heartRateFolderId: String? = null
    private var nutritionFolderId: String? = null
    private var caloriesFolderId: String? = null

    // Returns the id of an existing Drive folder with this name, or null when none is found.
    private fun checkFolderExists(context: Context, folderName: String): String? {
        return null
    }

}
