/*
 * Turns health records of many kinds into CSV files in the app cache directory and uploads each
 * one to a per-type Google Drive folder. Weight records also go up as FIT files, and activities as
 * FIT, TCX, GPX, KML and summary CSV files. Each export function writes a fixed-name cache file
 * and builds an upload name from a type label, a day, week, month or period, and a source suffix.
 * It then calls the matching uploadXFile helper, which loads that type's folder id from default
 * shared preferences into a field of this object. The helper then finds or creates the folder by
 * name, or checks the stored id, and hands the file and resulting id to uploadFileToFolder. Drive
 * calls run synchronously inside runBlocking, so every export blocks its caller until the network
 * work ends, and failures are logged rather than thrown.
 */
package nl.tornebex.healthsync.util

import android.content.Context
import androidx.preference.PreferenceManager
import app.health.BloodPressure
import app.health.BloodSugarData
import app.health.BodyComposition
import app.health.DistanceRecord2
import app.health.HeartRateData
import app.health.HrvData
import app.health.IntervalRecord
import app.health.NutritionRecord
import app.health.RestingHeartRateData
import app.health.SessionSummary
import app.health.SleepPeriod
import app.health.SleepSession
import app.health.SourcedMeasurement
import app.health.SourcedReading
import app.health.StepRecord
import app.health.TimestampedSample
import com.garmin.fit.Sport
import com.garmin.fit.SubSport
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.FileContent
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveScopes
import java.io.BufferedWriter
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.text.DateFormat
import java.text.Format
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import nl.tornebex.healthsync.R
import nl.tornebex.healthsync.data.LiveData
import nl.tornebex.healthsync.data.LocationData
import nl.tornebex.healthsync.data.TemperatureData

// Writes health data as CSV files to the cache directory and uploads them to Google Drive.
class DriveExportHelper(private val kgToPounds: Float = KG_TO_POUNDS, private val mlToFluidOunces: Float = ML_TO_FLUID_OUNCES) {

    /**
     * Starts weightFolderWriter as a child coroutine of the receiving scope and returns its Job.
     * createWeightFolderNamed calls it inside runBlocking, and runBlocking does not return until
     * its children finish. So the weight folder id has been found, created or left null before
     * uploadWeightFile builds its folder list.
     */
    private fun CoroutineScope.weightFolderLauncher(context: Context, driveExportHelper: DriveExportHelper, weightFolderName: String, driveService: Drive) = launch{
        weightFolderWriter(context, driveExportHelper, weightFolderName, driveService)
    }

    /**
     * Runs caloriesFolderCheck in a child coroutine of the receiver. createCaloriesFolder starts
     * it inside runBlocking, which holds the calling thread until the check, and any folder
     * creation it triggers, has ended.
     */
    private fun CoroutineScope.caloriesFolderLauncher(driveService: Drive, context: Context, driveExportHelper: DriveExportHelper) = launch{
        caloriesFolderCheck(driveService, context, driveExportHelper)
    }

    /**
     * Wraps hrFolderCheck in a child coroutine of the receiver and returns its Job. hrFolderCheck
     * catches its own exceptions, so the Job completes normally even when Drive fails.
     */
    private fun CoroutineScope.hrFolderLauncher(driveService: Drive, context: Context, driveExportHelper: DriveExportHelper) = launch{
        hrFolderCheck(driveService, context, driveExportHelper)
    }

    /**
     * Child coroutine for bsFolderCheck. createBodyStatsFolder starts it under runBlocking, so the
     * body stats id check is finished before uploadBodyStatsFile reads bodyStatsFolderId into its
     * upload list.
     */
    private fun CoroutineScope.bsFolderLauncher(driveService: Drive, context: Context, driveExportHelper: DriveExportHelper) = launch{
        bsFolderCheck(driveService, context, driveExportHelper)
    }

    /**
     * Wraps gdriveFileWriter in a child coroutine. uploadFileToFolder starts it inside
     * runBlocking, so the call to remove an older copy and the upload itself are both done before
     * uploadFileToFolder marks the cache file for deletion.
     */
    private fun CoroutineScope.gdriveFileLauncher(file: File, fileName: String, folders: List<String>, driveExportHelper: DriveExportHelper, context: Context, driveService: Drive) = launch{
        gdriveFileWriter(file, fileName, folders, driveExportHelper, context, driveService)
    }

    /**
     * Builds a CreateWaterFolder from the same four values and invokes it as a function inside a
     * child coroutine. createWaterFolderNamed reaches the water folder step through this launcher
     * while its runBlocking waits.
     */
    private fun CoroutineScope.pendingFolderLauncher(context: Context, driveExportHelper: DriveExportHelper, pendingExportFolderName: String, driveService: Drive) = launch{
        CreateWaterFolder(context, driveExportHelper, pendingExportFolderName, driveService)()
    }

    /**
     * Finds the weight folder by name or creates it, then keeps the id both in weightFolderId and
     * under the gdrive_weight_folder_id preference. Errors from either Drive call are logged and
     * the method returns normally. weightFolderId then keeps whatever checkFolderExists gave it,
     * which can be null.
     */
    private fun weightFolderWriter(context: Context, driveExportHelper: DriveExportHelper, weightFolderName: String, driveService: Drive) {
        try {
            // The editor is taken once and used in whichever branch runs. commit() writes
            // synchronously and updates the in-memory preferences, so the next uploadWeightFile
            // reads the new id instead of searching Drive again.
            val preferencesGdriveWeightFolderId = PreferenceManager.getDefaultSharedPreferences(context)
            val editorGdriveWeightFolderId = preferencesGdriveWeightFolderId.edit()

            // check first if gdrive weight folder exists, if not exists then create and save id
            driveExportHelper.weightFolderId = driveExportHelper.checkFolderExists(context, weightFolderName)
            // The looked-up id, read back through weightFolderId, decides whether to store it or
            // create a new folder.
            if (driveExportHelper.weightFolderId != null) {
                Utilities.logMessage(context, "found gdrive weight folder with id: ${driveExportHelper.weightFolderId}")
                editorGdriveWeightFolderId.putString(context.getString(R.string.gdrive_weight_folder_id), driveExportHelper.weightFolderId)
                editorGdriveWeightFolderId.commit()
            } else {
                // The folder MIME type is what makes Drive treat the new item as a folder. No
                // parent is set, so Drive places it at the top level of the user's Drive.
                val folderMetadata = com.google.api.services.drive.model.File().apply {
                    name = weightFolderName
                    mimeType = "application/vnd.google-apps.folder"
                }
                Utilities.logMessage(context, "write gdrive weight folder: ${folderMetadata.name}")
                // setFields("id") limits the response to the id, the only value kept. execute()
                // performs the network request on the current thread.
                val weightDriveFolder = driveService.files().create(folderMetadata).setFields("id").execute()
                driveExportHelper.weightFolderId = weightDriveFolder.id
                Utilities.logMessage(context, "created gdrive weight folder with id: ${driveExportHelper.weightFolderId}")
                editorGdriveWeightFolderId.putString(context.getString(R.string.gdrive_weight_folder_id), driveExportHelper.weightFolderId)
                editorGdriveWeightFolderId.commit()
            }
        } catch (exception: Exception) {
            // On failure the field keeps the value it had when the exception was thrown. When that
            // is null, listOfNotNull in uploadWeightFile gives an empty list, and gdriveFileWriter
            // logs the upload as missing a folder id.
            Utilities.logInfo(context, "exception when write gdrive weight folder: ${exception.message}")
        }
    }

    private fun caloriesFolderCheck (driveService: Drive, context: Context, driveExportHelper: DriveExportHelper) {
        try {
            //check exists
            // Any failure in the list call or in the folder creation is logged and swallowed. No
            // exception ever reaches the launched coroutine.
            // A folder that is in the trash counts as missing here. This check also fails when no
            // folder id is stored.
            val statusFolder = driveService.hasFolder(driveExportHelper.caloriesFolderId)
            Utilities.logInfo(context, "calories folder exists: $statusFolder")
            // createCaloriesFolderNamed searches by the full folder name before creating anything.
            // An untrashed folder with that name is therefore reused, and its id replaces the
            // stale one in both the field and the preference.
            if (!statusFolder) {driveExportHelper.createCaloriesFolderNamed(context) }
        }
        catch (exception: Exception) {
            Utilities.logInfo(context, "exception when write gdrive calories folder: ${exception.message}")}}

    private fun hrFolderCheck(driveService: Drive, context: Context, driveExportHelper: DriveExportHelper) {
        try {
            //check exists
            // A stored id that is not among the listed folders leads to a new folder being
            // created.
            val statusFolder = driveService.hasFolder(driveExportHelper.gdriveHrFolderId)
            Utilities.logInfo(context, "hr folder exists: $statusFolder")
            // createHeartRateFolder finds or creates the folder named from app_name and
            // label_hr_only_checkbox. It stores the id in gdriveHrFolderId and under
            // gdrive_hr_folder_id.
            if (!statusFolder) {driveExportHelper.createHeartRateFolder(context) }
        }
        catch (exception: Exception) {
            Utilities.logInfo(context, "exception when write gdrive hr folder: ${exception.message}")
        }
    }

    private fun bsFolderCheck(driveService: Drive, context: Context, driveExportHelper: DriveExportHelper) {
        try {
            //check exists
            val statusFolder = driveService.hasFolder(driveExportHelper.bodyStatsFolderId)
            Utilities.logInfo(context, "bs folder exists: $statusFolder")
            if (!statusFolder) {
                // Goes through bloodSugarFolderLauncher, which searches for the folder titled
                // app_name plus label_bs_checkbox, creates it when absent and commits its id.
                driveExportHelper.createBodyStatsFolderNamed(context)
            }
        } catch (exception: Exception) {
            Utilities.logInfo(context, "exception when write gdrive bs folder: ${exception.message}")
        }
    }


    /**
     * Uploads one local file into the first folder of the list under the given Drive name. Any
     * exception is caught and logged with the file name, including the IndexOutOfBoundsException
     * that an empty list causes. Nothing reaches the caller, and uploadFileToFolder still marks
     * the cache file for deletion afterwards.
     */
    private fun gdriveFileWriter(file: File, fileName: String, folders: List<String>, driveExportHelper: DriveExportHelper, context: Context, driveService: Drive) {
        try {
            // parents takes the whole list, but only folders[0] is used below. Every upload helper
            // in this class builds the list with listOfNotNull from a single id, so it holds zero
            // or one entries.
            val fileMetadata = com.google.api.services.drive.model.File().apply {
                name = fileName
                parents = folders
            }
            // Runs before the upload, with the folder id and the Drive name. With an empty list,
            // folders[0] throws at this point, so nothing is uploaded and the catch block logs the
            // missing id.
            driveExportHelper.checkAndDeleteGdriveFile(context, folders[0], fileName)
            // The MIME type is chosen from the local cache file's own name, not from fileName.
            // Cache names built in this class, such as hr-week-data or weight-week-data-fit, have
            // no .gpx, .fit or .csv ending, so they fall through to text/troff. A file from
            // FitExporter, TcxExporter or GpxProcessor gets a specific type only when its own name
            // ends in one of those extensions.
            val ext = if (file.name.endsWith(".gpx")) "application/gpx+xml" else if (file.name.endsWith(".fit")) "application/vnd.ant.fit" else if (file.name.endsWith(".csv")) "text/csv" else "text/troff"
            // FileContent reads the file from disk when the request executes. The file must
            // therefore still exist and be fully written. Every export here closes its writer
            // through use before calling an upload helper.
            val mediaContent = FileContent(ext, file)
            Utilities.logMessage(context, "write gdrive file: ${fileMetadata.name}")
            // create() with media content sends metadata and bytes in one request. No response
            // fields are requested because the result is not used.
            driveService.files().create(fileMetadata, mediaContent).execute()
        } catch (exception: Exception) {
            // The empty-list case is handled separately so the log message does not index
            // folders[0] inside the handler. That index would throw again out of the catch block.
            if (folders.isEmpty()) {
                Utilities.logMessage(context, "exception when write gdrive file: " +fileName + " missing folder id  error: ${exception.message}")
            } else {Utilities.logMessage(context, "exception when write gdrive file: " +fileName + " folder id: ${folders[0]} error: ${exception.message}")
            }
        }
    }

    /**
     * Caches one Drive folder id per data type. Each id stays null until it is set elsewhere, so a
     * first check always finds no match and creates the folder.
     */
    // Creates the step folder again when its stored id is not among the Drive folders
    internal fun CoroutineScope.ensureStepFolder(drive: Drive, context: Context) = launch {
        // stepFolderId must already have been loaded by the caller, since this coroutine reads
        // only the field. Both the status line and errors go to logError, even when the folder
        // exists.
        try {
            val pass = drive.hasFolder(stepFolderId)
            Utilities.logError(context, "step folder exists: $pass")
            if (!pass) createStepFolderNamed(context)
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
        // Searches for untrashed folders with exactly folderName and writes a matching id into
        // folderId.element. The Ref holder lets checkFolderExists read the result after join().
        // With the drive.file scope requested in getDriveService, only folders this app created or
        // opened are listed.
        try {
            // folderName is inserted between single quotes as given, so a folder called Health
            // Steps yields the condition name = 'Health Steps'.
            val q = "mimeType = 'application/vnd.google-apps.folder' and trashed = false and name = '$folderName'"
            // One list call is made, without following nextPageToken. Each file in it carries only
            // its name and id. The spaces value limits the search to the user's Drive rather than
            // the app data folder.
            val result = drive.files().list().setQ(q).setSpaces("drive").setFields("files(name, id)").execute()
            for (file in result.files) {
                if (folderName == file.name) {
                    Utilities.logInfo(context, "gdrive folder $folderName found")
                    // The loop does not stop at the first match. When several folders share the
                    // name, the id of the last one listed is kept.
                    folderId.element = file.id
                }
            }
        } catch (e: Exception) {
            // On error folderId.element stays unset, so checkFolderExists returns null and the
            // caller goes on to create a new folder.
            Utilities.logError(context, "exception when check gdrive folder exists: ${e.message}")
        }
    }

    /**
     * Nutrition counterpart of ensureStepFolder. It checks nutritionFolderId with Drive.hasFolder
     * and, when the id is missing, finds or creates the folder through createNutritionFolderNamed.
     * That call runs its own runBlocking inside this coroutine, so it ends before this Job
     * completes.
     */
    private  fun CoroutineScope.ensureNutritionFolder(drive: Drive, context: Context) = launch {
        try {
            val pass = drive.hasFolder(nutritionFolderId)
            Utilities.logError(context, "nutrition folder exists: $pass")
            if (!pass) createNutritionFolderNamed(context)
        } catch (e: Exception) {
            Utilities.logError(context, "exception when write gdrive nutrition folder: ${e.message}")
        }
    }

    /**
     * Same check for osFolderId. A missing folder leads to createOsFolderNamed and
     * launchOsFolderWrite, using the name app_name plus label_os_checkbox.
     */
    private fun CoroutineScope.ensureOsFolder(drive: Drive, context: Context) = launch {
        try {
            val pass = drive.hasFolder(osFolderId)
            Utilities.logError(context, "os folder exists: $pass")
            if (!pass) createOsFolderNamed(context)
        } catch (e: Exception) {
            Utilities.logError(context, "exception when write gdrive os folder: ${e.message}")
        }
    }

    /**
     * Same check for respirationFolderId, falling back to createRespirationFolderNamed with the
     * name app_name plus label_respiration_checkbox.
     */
    private fun CoroutineScope.ensureRespirationFolder(drive: Drive, context: Context) = launch {
        try {
            val pass = drive.hasFolder(respirationFolderId)
            Utilities.logError(context, "respiration folder exists: $pass")
            if (!pass) createRespirationFolderNamed(context)
        } catch (e: Exception) {
            Utilities.logError(context, "exception when write gdrive respiration folder: ${e.message}")
        }
    }

    /**
     * Same check for sleepFolderId. When the stored folder is gone, createDriveSleepFolder builds
     * the name from app_name and label_sleep_checkbox and starts launchSleepFolderWrite.
     */
    private  fun CoroutineScope.ensureSleepFolder(drive: Drive, context: Context) = launch {
        try {
            val pass = drive.hasFolder(sleepFolderId)
            Utilities.logError(context, "sleep folder exists: $pass")
            if (!pass) createDriveSleepFolder(context)
        } catch (e: Exception) {
            Utilities.logError(context, "exception when write gdrive sleep folder: ${e.message}")
        }
    }

    /**
     * Shared constants plus the find-or-create launchers that take an explicit scope. Because they
     * live in the companion, the launchers reach instance state only through their
     * driveExportHelper argument.
     */
    companion object {
        /**
         * Separator used by the older exporters. The newer ones write a literal comma, so both
         * styles produce identical rows.
         */
        private const val CSV_SEPARATOR = ","
        /**
         * Wraps each calorie value in the weekly and daily calorie exports, so 350.0 is written as
         * "350.0" while the date and time columns stay unquoted.
         */
        private const val QUOTE = "\""

        /**
         * Pounds per kilogram, the default for kgToPounds. With it an 80 kg reading is written as
         * about 176.3698.
         */
        private val KG_TO_POUNDS = 2.2046225f // kg to lb conversion
        /**
         * Fluid ounces per millilitre, the default for mlToFluidOunces. With it 250 ml is written
         * as about 8.4535.
         */
        private val ML_TO_FLUID_OUNCES = 0.033814f // ml to fl oz conversion

        /**
         * Finds the blood pressure folder by the given name or creates it, then saves its id in
         * bloodPressureFolderId and under gdrive_bp_folder_id. The work runs as a child of the
         * scope passed in, so a caller inside runBlocking waits for it to end.
         */
        fun bloodPressureFolderLauncher(scope: CoroutineScope, context: Context, driveExportHelper:DriveExportHelper, folderName: String, service: Drive): Job {
            return scope.launch {
                try {
                    val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
                    // checkFolderExists blocks this coroutine with its own runBlocking until the
                    // name search has finished. The null test below therefore sees the search
                    // result and not a pending value.
                    driveExportHelper.bloodPressureFolderId = driveExportHelper.checkFolderExists(context, folderName)
                    if (driveExportHelper.bloodPressureFolderId != null) {
                        Utilities.logInfo(context, "found gdrive bp folder with id: ${driveExportHelper.bloodPressureFolderId}")
                        editor.putString(context.getString(R.string.gdrive_bp_folder_id),driveExportHelper.bloodPressureFolderId)
                        editor.commit()
                    } else {
                        val metadata = com.google.api.services.drive.model.File()
                        val file = com.google.api.services.drive.model.File()
                        file.name = folderName
                        file.mimeType = "application/vnd.google-apps.folder"
                        Utilities.logInfo(context, "write gdrive bp folder: ${file.name}")
                        // No parents are set, so the new folder is created at the top of the
                        // Drive, and only its id is returned.
                        val file2 = service.files().create(file)
                            .setFields("id")
                            .execute()
                        driveExportHelper.bloodPressureFolderId = file2.id
                        Utilities.logInfo(context, "created gdrive bp folder with id: ${driveExportHelper.bloodPressureFolderId}")
                        editor.putString(context.getString(R.string.gdrive_bp_folder_id),driveExportHelper.bloodPressureFolderId)
                        editor.commit()
                    }
                } catch (exception: Exception) {
                    // Any Drive or preference failure ends here. The id field keeps whatever it
                    // held when the exception was thrown.
                    Utilities.logError(context, "exception when write gdrive bp folder: ${exception.message}")
                }
            }
        }
        /**
         * Finds or creates the folder whose name the caller passes and keeps its id in
         * bodyStatsFolderId and under gdrive_bs_folder_id. In this class,
         * createBodyStatsFolderNamed calls it with app_name plus label_bs_checkbox.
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
                        val metadata = com.google.api.services.drive.model.File()
                        val file = com.google.api.services.drive.model.File()
                        file.name = folderName
                        file.mimeType = "application/vnd.google-apps.folder"
                        Utilities.logInfo(context, "write gdrive bs folder: ${file.name}")
                        val file2 = service.files().create(file)
                            .setFields("id")
                            .execute()
                        // The new id replaces the null left by the failed search. It is committed
                        // so the next uploadBodyStatsFile reads it from preferences and takes the
                        // check path instead of the search path.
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
         * Same steps as bloodPressureFolderLauncher, writing gdriveHrFolderId and
         * gdrive_hr_folder_id.
         */
        fun heartRateFolderLauncher(scope: CoroutineScope, context: Context, driveExportHelper:DriveExportHelper, folderName: String, service: Drive): Job {
            return scope.launch {
                try {
                    val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
                    // The search result goes into the field first. The branch below then decides
                    // between storing that id and creating a folder.
                    driveExportHelper.gdriveHrFolderId = driveExportHelper.checkFolderExists(context, folderName)
                    if (driveExportHelper.gdriveHrFolderId != null) {
                        Utilities.logInfo(context, "found gdrive hr folder with id: ${driveExportHelper.gdriveHrFolderId}")
                        editor.putString(context.getString(R.string.gdrive_hr_folder_id), driveExportHelper.gdriveHrFolderId)
                        editor.commit()
                    } else {
                        val metadata = com.google.api.services.drive.model.File()
                        val file = com.google.api.services.drive.model.File()
                        file.name = folderName
                        file.mimeType = "application/vnd.google-apps.folder"
                        Utilities.logInfo(context, "write gdrive hr folder: ${file.name}")
                        val file2 = service.files().create(file)
                            .setFields("id")
                            .execute()
                        driveExportHelper.gdriveHrFolderId = file2.id
                        Utilities.logInfo(context, "created gdrive hr folder with id: ${driveExportHelper.gdriveHrFolderId}")
                        editor.putString(context.getString(R.string.gdrive_hr_folder_id), driveExportHelper.gdriveHrFolderId)
                        editor.commit()
                    }
                } catch (exception: Exception) {
                    Utilities.logError(context, "exception when write gdrive hr folder: ${exception.message}")
                }
            }
        }
        /**
         * Nutrition version of the find-or-create launcher. createNutritionFolderNamed passes its
         * own runBlocking scope, so that call does not return until the id is committed.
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
                        val file = com.google.api.services.drive.model.File()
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
         * Calories version, writing caloriesFolderId and gdrive_calories_folder_id.
         * createCaloriesFolderNamed calls it both for a first upload and when caloriesFolderCheck
         * finds the stored id gone from Drive.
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
                        val file = com.google.api.services.drive.model.File()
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
     * Each upload helper overwrites its field from preferences before use, and the folder calls
     * may replace it, so a value matters only for the upload in progress. The internal fields can
     * also be assigned by other code in the module. They are plain vars, so two exports of the
     * same type running at once on one instance share them.
     */
    internal var stepFolderId: String? = null
    internal var activitiesFolderId: String? = null
    internal var weightFolderId: String? = null
    private var caloriesFolderId: String? = null
    private var gdriveHrFolderId: String? = null
    internal var bloodPressureFolderId: String? = null
    private var bodyStatsFolderId: String? = null
    internal var osFolderId: String? = null
    internal var vo2maxFolderId: String? = null
    internal var temperatureFolderId: String? = null
    internal var respirationFolderId: String? = null
    private var nutritionFolderId: String? = null
    internal var waterFolderId: String? = null
    internal var sleepFolderId: String? = null

    /**
     * Uses F = C × 1.8 + 32, so 37.0 °C becomes 98.6 °F. writeTemperatureMonthData is the only
     * caller, and it converts only when the temperature unit preference is 2.
     */
    private fun celsiusToFahrenheit(celsius: Float): Float {
        return celsius * 1.8f + 32.0f
    }

    /**
     * The folderIdList is passed through as it is, so an empty list reaches gdriveFileLauncher unchanged.
     */
    private fun uploadFileToFolder(context: Context, file: File, fileName: String, folderIdList: List<String>) {
        // A new Drive client is built for every upload from the last signed-in Google account.
        // Without an account the upload is skipped and the error is logged.
        val driveService = getDriveService(context)
        if (driveService != null) {
            // runBlocking returns only after the launched upload coroutine finishes. By the next
            // line the upload has ended, either successfully or with a logged error.
            runBlocking {
                gdriveFileLauncher(file, fileName, folderIdList, this@DriveExportHelper, context, driveService)
            }
            // deleteOnExit only registers the file for removal when the JVM exits. Until then the
            // cache file stays, and the next export with the same cache name overwrites it.
            file.deleteOnExit()
        } else {
            Utilities.logMessage(context, "error upload file to gdrive")
        }

    }

    /**
     * Puts a weight CSV or FIT file in the weight folder. The stored id decides the path: with no
     * id, createWeightFolderNamed searches by name or creates the folder; with an id,
     * createWeightFolder handles it. A null file still runs the folder step but uploads nothing.
     */
    private fun uploadWeightFile(context: Context, file: File?, fileName: String )  {
        weightFolderId = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.gdrive_weight_folder_id), null)
        if (weightFolderId == null) {
            createWeightFolderNamed(context)
        } else {
            // createWeightFolder reloads the same preference and runs weightFolderLauncher2 with
            // the Drive service under runBlocking.
            createWeightFolder(context)
        }
        // The list holds whatever weightFolderId contains after the folder call above returns. If it is
        // still null, listOfNotNull gives an empty list, and the upload goes ahead with no folder
        // id.
        val folderIdList = listOfNotNull(weightFolderId)
        if (file != null) uploadFileToFolder(context, file, fileName, folderIdList)
    }

    /**
     * Target for heart rate CSVs. uploadHeartRateFileCopy and uploadHeartRateFileAgain read the
     * same gdrive_hr_folder_id and make the same calls. Heart rate, HRV and resting heart rate
     * files therefore all end up in one folder.
     */
    private fun uploadHeartRateFile(context: Context, file: File?, fileName: String )  {
        gdriveHrFolderId = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.gdrive_hr_folder_id), null)

        if (gdriveHrFolderId == null) {
            // With no stored id, createHeartRateFolder searches for or creates the folder named
            // from app_name and label_hr_only_checkbox, and commits its id.
            createHeartRateFolder(context)
        } else {
            // On this path the stored id is non-null, so when createGdriveHrFolder reloads it, its
            // create branch is skipped and the stored id is used as it is.
            createGdriveHrFolder(context)
        }
        val folderIdList = listOfNotNull(gdriveHrFolderId)
        if (file != null) uploadFileToFolder(context, file, fileName, folderIdList)
    }

    /**
     * Used by the HRV exports. It takes the same steps as uploadHeartRateFile and uploads to the
     * same folder.
     */
    private fun uploadHeartRateFileCopy(context: Context, file: File?, fileName: String )  {

        gdriveHrFolderId = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.gdrive_hr_folder_id), null)

        if (gdriveHrFolderId == null) {
            createHeartRateFolder(context)
        } else {
            createGdriveHrFolder(context)
        }
        val folderIdList = listOfNotNull(gdriveHrFolderId)
        if (file != null) uploadFileToFolder(context, file, fileName, folderIdList)

    }

    /**
     * Used by the resting heart rate exports. It takes the same steps as uploadHeartRateFile and
     * uploads to the same folder.
     */
    private fun uploadHeartRateFileAgain(context: Context, file: File?, fileName: String )  {

        gdriveHrFolderId = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.gdrive_hr_folder_id), null)

        if (gdriveHrFolderId == null) {
            createHeartRateFolder(context)
        } else {
            createGdriveHrFolder(context)
        }
        val folderIdList = listOfNotNull(gdriveHrFolderId)
        if (file != null) uploadFileToFolder(context, file, fileName, folderIdList)
    }

    /**
     * Blood sugar exports upload through here into the folder stored under gdrive_bs_folder_id.
     * createBodyStatsFolder checks a stored id against Drive; a missing one is found or created by
     * name.
     */
    private fun uploadBodyStatsFile(context: Context, file: File?, fileName: String )  {

        bodyStatsFolderId = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.gdrive_bs_folder_id), null)

        if (bodyStatsFolderId == null)  {
            createBodyStatsFolderNamed(context)
        } else {
            createBodyStatsFolder(context)
        }
        val folderIdList = listOfNotNull(bodyStatsFolderId)
        if (file != null) uploadFileToFolder(context, file, fileName, folderIdList)
    }

    /**
     * Step files. A stored id goes to createStepFolder, which starts rootFolderLauncher. Without
     * one, createStepFolderNamed searches for or creates the folder named app_name plus
     * label_steps_neutral_checkbox.
     */
    private fun uploadStepFile(context: Context, file: File?, fileName: String )  {

        stepFolderId = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.gdrive_step_folder_id), null)

        if (stepFolderId == null)  {
            createStepFolderNamed(context)
        } else {
            createStepFolder(context)
        }
        val folderIdList = listOfNotNull(stepFolderId)
        if (file != null) uploadFileToFolder(context, file, fileName, folderIdList)

    }

    /**
     * Calorie files. With a stored id, createCaloriesFolder runs caloriesFolderCheck, which
     * searches or creates again only when the id is no longer among the untrashed folders.
     */
    private fun uploadCaloriesFile(context: Context, file: File?, fileName: String )  {

        caloriesFolderId = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.gdrive_calories_folder_id), null)

        if (caloriesFolderId == null)  {
            createCaloriesFolderNamed(context)
        } else {
            createCaloriesFolder(context)
        }
        val folderIdList = listOfNotNull(caloriesFolderId)
        if (file != null) uploadFileToFolder(context, file, fileName, folderIdList)

    }

    /**
     * Nutrition files. createNutritionFolder checks a stored id through ensureNutritionFolder; a
     * missing one goes to createNutritionFolderNamed.
     */
    private fun uploadNutritionFile(context: Context, file: File?, fileName: String )  {

        nutritionFolderId = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.gdrive_nutrition_folder_id), null)

        if (nutritionFolderId == null)  {
            createNutritionFolderNamed(context)
        } else {
            createNutritionFolder(context)
        }
        val folderIdList = listOfNotNull(nutritionFolderId)
        if (file != null) uploadFileToFolder(context, file, fileName, folderIdList)

    }

    /**
     * Activity files of all the formats exportActivity and the exercise export produce go here:
     * FIT, TCX, GPX, KML and the summary CSV. A stored id goes through CheckActivityFolderScope,
     * and a missing one through activityFolderLauncher.
     */
    private fun uploadActivitiesFile(context: Context, file: File?, fileName: String )  {

        activitiesFolderId = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.gdrive_activities_folder_id), null)

        if (activitiesFolderId == null)  {
            createActivitiesFolderNamed(context)
        } else {
            createActivitiesFolder(context)
        }
        val folderIdList = listOfNotNull(activitiesFolderId)
        if (file != null) uploadFileToFolder(context, file, fileName, folderIdList)

    }

    /**
     * Blood pressure files. With no stored id, createBloodPressureFolder creates a folder named
     * only label_bp_checkbox, with no name search first.
     */
    private fun uploadBloodPressureFile(context: Context, file: File?, fileName: String )  {

        bloodPressureFolderId = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.gdrive_bp_folder_id), null)

        if (bloodPressureFolderId == null)  {
            createBloodPressureFolder(context)
        } else {
            // With a stored id, a CheckBpFolderScope is built for this Drive service and invoked.
            // If no service can be built, return@runBlocking leaves the block, and the upload
            // below then logs its own service error in uploadFileToFolder.
            runBlocking { with(CheckBpFolderScope(getDriveService(context) ?: return@runBlocking, context, this@DriveExportHelper)) { invoke() } }
        }
        val folderIdList = listOfNotNull(bloodPressureFolderId)
        if (file != null) uploadFileToFolder(context, file, fileName, folderIdList)

    }

    /**
     * Files of the os type. A stored id is checked through createOsFolder and ensureOsFolder.
     */
    private fun uploadOsFile(context: Context, file: File?, fileName: String )  {

        osFolderId = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.gdrive_os_folder_id), null)

        if (osFolderId == null)  {
            createOsFolderNamed(context)
        } else {
            createOsFolder(context)
        }
        val folderIdList = listOfNotNull(osFolderId)
        if (file != null) uploadFileToFolder(context, file, fileName, folderIdList)

    }

    /**
     * Respiration files. A stored id is checked through createRespirationFolder and
     * ensureRespirationFolder.
     */
    private fun uploadRespirationFile(context: Context, file: File?, fileName: String )  {

        respirationFolderId = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.gdrive_respiration_folder_id), null)

        if (respirationFolderId == null)  {
            createRespirationFolderNamed(context)
        } else {
            createRespirationFolder(context)
        }
        val folderIdList = listOfNotNull(respirationFolderId)
        if (file != null) uploadFileToFolder(context, file, fileName, folderIdList)

    }

    /**
     * Sleep files. No stored id sends the call to createDriveSleepFolder; a stored one goes
     * through createSleepFolder and ensureSleepFolder.
     */
    private fun uploadSleepFile(context: Context, file: File?, fileName: String )  {

        sleepFolderId = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.gdrive_sleep_folder_id), null)

        if (sleepFolderId == null)  {
            createDriveSleepFolder(context)
        } else {
            createSleepFolder(context)
        }
        val folderIdList = listOfNotNull(sleepFolderId)
        if (file != null) uploadFileToFolder(context, file, fileName, folderIdList)

    }

    /**
     * Temperature files from both the relative and the absolute exports. A stored id passes
     * through temperatureFolderLauncher; none leads to CreateTemperatureFolderScope with app_name
     * plus label_temperature_checkbox.
     */
    private fun uploadTemperatureFile(context: Context, file: File?, fileName: String )  {

        temperatureFolderId = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.gdrive_temperature_folder_id), null)

        if (temperatureFolderId == null)  {
            createTemperatureFolderNamed(context)
        } else {
            createTemperatureFolder(context)
        }
        val folderIdList = listOfNotNull(temperatureFolderId)
        if (file != null) uploadFileToFolder(context, file, fileName, folderIdList)

    }

    /**
     * VO2 max files. The stored id goes through vo2MaxFolderLauncher, and a missing one through
     * CreateVo2maxFolderScope with app_name plus the vo2max string.
     */
    private fun uploadVo2maxFile(context: Context, file: File?, fileName: String )  {

        vo2maxFolderId = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.gdrive_vo2max_folder_id), null)

        if (vo2maxFolderId == null)  {
            createVo2maxFolderNamed(context)
        } else {
            createVo2maxFolder(context)
        }
        val folderIdList = listOfNotNull(vo2maxFolderId)
        if (file != null) uploadFileToFolder(context, file, fileName, folderIdList)

    }

    /**
     * Water files. The stored id goes through waterFolderLauncher, and a missing one through
     * pendingFolderLauncher and CreateWaterFolder.
     */
    private fun uploadWaterFile(context: Context, file: File?, fileName: String )  {

        waterFolderId = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.gdrive_water_folder_id), null)

        if (waterFolderId == null)  {
            createWaterFolderNamed(context)
        } else {
            createWaterFolder(context)
        }
        val folderIdList = listOfNotNull(waterFolderId)
        if (file != null) uploadFileToFolder(context, file, fileName, folderIdList)

    }

    /**
     * Reloads weightFolderId from preferences, as uploadWeightFile has just done, then runs
     * weightFolderLauncher2 with the Drive service inside runBlocking. Without a signed-in account
     * it only logs.
     */
    private fun createWeightFolder(context: Context) {
        weightFolderId = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.gdrive_weight_folder_id), null)
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                weightFolderLauncher2(
                    driveService,
                    context,
                    this@DriveExportHelper
                )
            }
        } else {
            Utilities.logMessage(context, "error create gdrive weight folder")
        }
    }

    /**
     * Same pattern for steps: reload stepFolderId, then run rootFolderLauncher under runBlocking
     * with the service, context and this helper.
     */
    private fun createStepFolder(context: Context) {
        stepFolderId = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.gdrive_step_folder_id), null)
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                rootFolderLauncher(
                    driveService,
                    context,
                    this@DriveExportHelper
                )
            }
        } else {
            Utilities.logMessage(context, "error create gdrive step folder")
        }
    }

    /**
     * Reloads nutritionFolderId and runs ensureNutritionFolder under runBlocking, which waits for
     * the launched check and any folder creation it triggers.
     */
    private fun createNutritionFolder(context: Context) {
        nutritionFolderId = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.gdrive_nutrition_folder_id), null)
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                ensureNutritionFolder(
                    driveService,
                    context
                )
            }
        } else {
            Utilities.logMessage(context, "error create gdrive nutrition folder")
        }
    }

    /**
     * Reloads caloriesFolderId and runs caloriesFolderLauncher, that is caloriesFolderCheck, under
     * runBlocking.
     */
    private fun createCaloriesFolder(context: Context) {
        caloriesFolderId = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.gdrive_calories_folder_id), null)
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                caloriesFolderLauncher(
                    driveService,
                    context,
                    this@DriveExportHelper
                )
            }
        } else {
            Utilities.logMessage(context, "error create gdrive calories folder")
        }
    }

    /**
     * Reloads activitiesFolderId and invokes a CheckActivityFolderScope built from this service,
     * context and helper, blocking until that call returns.
     */
    private fun createActivitiesFolder(context: Context) {
        activitiesFolderId = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.gdrive_activities_folder_id), null)
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                with(CheckActivityFolderScope(
                    driveService,
                    context,
                    this@DriveExportHelper
                )) { invoke() }
            }
        } else {
            Utilities.logMessage(context, "error create gdrive activity folder")
        }
    }

    /**
     * Reloads temperatureFolderId and runs temperatureFolderLauncher under runBlocking.
     */
    private fun createTemperatureFolder(context: Context) {
        temperatureFolderId = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.gdrive_temperature_folder_id), null)
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                temperatureFolderLauncher(
                    driveService,
                    context,
                    this@DriveExportHelper
                )
            }
        } else {
            Utilities.logMessage(context, "error create gdrive temperature folder")
        }
    }

    /**
     * Reloads vo2maxFolderId and runs vo2MaxFolderLauncher under runBlocking.
     */
    private fun createVo2maxFolder(context: Context) {
        vo2maxFolderId = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.gdrive_vo2max_folder_id), null)
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                vo2MaxFolderLauncher(
                    driveService,
                    context,
                    this@DriveExportHelper
                )
            }
        } else {
            Utilities.logMessage(context, "error create gdrive vo2max folder")
        }
    }

    /**
     * Reloads waterFolderId and runs waterFolderLauncher under runBlocking.
     */
    private fun createWaterFolder(context: Context) {
        waterFolderId = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.gdrive_water_folder_id), null)
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                waterFolderLauncher(
                    driveService,
                    context,
                    this@DriveExportHelper
                )
            }
        } else {
            Utilities.logMessage(context, "error create gdrive water folder")
        }
    }

    /**
     * Reloads bodyStatsFolderId and runs bsFolderCheck through bsFolderLauncher.
     */
    private fun createBodyStatsFolder(context: Context) {
        bodyStatsFolderId = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.gdrive_bs_folder_id), null)
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                bsFolderLauncher(
                    driveService,
                    context,
                    this@DriveExportHelper
                )
            }
        } else {
            Utilities.logMessage(context, "error create gdrive bs folder")
        }
    }

    /**
     * Reloads osFolderId and runs ensureOsFolder under runBlocking.
     */
    private fun createOsFolder(context: Context) {
        osFolderId = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.gdrive_os_folder_id), null)
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                ensureOsFolder(
                    driveService,
                    context
                )
            }
        } else {
            Utilities.logMessage(context, "error create gdrive os folder")
        }
    }

    /**
     * Reloads respirationFolderId and runs ensureRespirationFolder under runBlocking.
     */
    private fun createRespirationFolder(context: Context) {
        respirationFolderId = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.gdrive_respiration_folder_id), null)
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                ensureRespirationFolder(
                    driveService,
                    context
                )
            }
        } else {
            Utilities.logMessage(context, "error create gdrive respiration folder")
        }
    }

    /**
     * Builds the folder name from app_name, a space and label_weight_only_checkbox, then runs
     * weightFolderWriter for it under runBlocking. When this returns, weightFolderId is set, or
     * left null after an error.
     */
    internal fun createWeightFolderNamed(context: Context) {
        val fileName = context.getString(R.string.app_name) + " " +
                context.getString(R.string.label_weight_only_checkbox)
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                weightFolderLauncher(
                    context,
                    this@DriveExportHelper,
                    fileName,
                    driveService
                )
            }
        } else {
            Utilities.logMessage(context, "error create gdrive weight folder")
        }
    }
    /**
     * Nutrition folder name is app_name plus label_nutrition_checkbox. nutritionFolderLauncher
     * receives the runBlocking scope itself, so the search or creation finishes before this method
     * returns.
     */
    private fun createNutritionFolderNamed(context: Context) {
        val fileName = context.getString(R.string.app_name) + " " +
                context.getString(R.string.label_nutrition_checkbox)
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                nutritionFolderLauncher(this,
                    context,
                    this@DriveExportHelper,
                    fileName,
                    driveService
                )
            }
        } else {
            Utilities.logMessage(context, "error create gdrive nutrition folder")
        }
    }

    /**
     * Calories folder name is app_name plus label_calories_checkbox, handled by
     * caloriesFolderLauncher2 inside this runBlocking.
     */
    private fun createCaloriesFolderNamed(context: Context) {
        val fileName = context.getString(R.string.app_name) + " " +
                context.getString(R.string.label_calories_checkbox)
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                caloriesFolderLauncher2(this,
                    context,
                    this@DriveExportHelper,
                    fileName,
                    driveService
                )
            }
        } else {
            Utilities.logMessage(context, "error create gdrive calories folder")
        }
    }

    /**
     * Activities folder name is app_name plus label_exercise_checkbox_as_activity, passed to
     * activityFolderLauncher.
     */
    internal fun createActivitiesFolderNamed(context: Context) {
        val fileName = context.getString(R.string.app_name) + " " +
                context.getString(R.string.label_exercise_checkbox_as_activity)
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                activityFolderLauncher(
                    context,
                    this@DriveExportHelper,
                    fileName,
                    driveService
                )
            }
        } else {
            Utilities.logMessage(context, "error create gdrive activity folder")
        }
    }

    /**
     * Body stats folder name is app_name plus label_bs_checkbox, handled by
     * bloodSugarFolderLauncher, which writes bodyStatsFolderId.
     */
    private fun createBodyStatsFolderNamed(context: Context) {
        val fileName = context.getString(R.string.app_name) + " " +
                context.getString(R.string.label_bs_checkbox)
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                bloodSugarFolderLauncher(this,
                    context,
                    this@DriveExportHelper,
                    fileName,
                    driveService
                )
            }
        } else {
            Utilities.logMessage(context, "error create gdrive bs folder")
        }
    }
    /**
     * Step folder name is app_name plus label_steps_neutral_checkbox, passed to
     * launchStepFolderWrite.
     */
    private fun createStepFolderNamed(context: Context) {
        val fileName = context.getString(R.string.app_name) + " " +
                context.getString(R.string.label_steps_neutral_checkbox)
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                launchStepFolderWrite(
                    context,
                    this@DriveExportHelper,
                    fileName,
                    driveService
                )
            }
        } else {
            Utilities.logMessage(context, "error create gdrive steps folder")
        }
    }
    /**
     * Os folder name is app_name plus label_os_checkbox, passed to launchOsFolderWrite.
     */
    private fun createOsFolderNamed(context: Context) {
        val fileName = context.getString(R.string.app_name) + " " +
                context.getString(R.string.label_os_checkbox)
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                launchOsFolderWrite(
                    context,
                    this@DriveExportHelper,
                    fileName,
                    driveService
                )
            }
        } else {
            Utilities.logMessage(context, "error create gdrive os folder")
        }
    }

    /**
     * Respiration folder name is app_name plus label_respiration_checkbox, passed to
     * launchRespirationFolderWrite.
     */
    private fun createRespirationFolderNamed(context: Context) {
        val fileName = context.getString(R.string.app_name) + " " +
                context.getString(R.string.label_respiration_checkbox)
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                launchRespirationFolderWrite(
                    context,
                    this@DriveExportHelper,
                    fileName,
                    driveService
                )
            }
        } else {
            Utilities.logMessage(context, "error create gdrive respiration folder")
        }
    }

    /**
     * Temperature folder name is app_name plus label_temperature_checkbox. It is used by a
     * CreateTemperatureFolderScope that is invoked inside runBlocking.
     */
    internal fun createTemperatureFolderNamed(context: Context) {
        val fileName = context.getString(R.string.app_name) + " " +
                context.getString(R.string.label_temperature_checkbox)
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                with(CreateTemperatureFolderScope(
                    context,
                    this@DriveExportHelper,
                    fileName,
                    driveService
                )) { invoke() }
            }
        } else {
            Utilities.logMessage(context, "error create gdrive temperatue folder")
        }
    }

    /**
     * VO2 max folder name is app_name plus the vo2max string. It is used by a
     * CreateVo2maxFolderScope invoked inside runBlocking.
     */
    internal fun createVo2maxFolderNamed(context: Context) {
        val fileName = context.getString(R.string.app_name) + " " +
                context.getString(R.string.vo2max)
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                with(CreateVo2maxFolderScope(
                    context,
                    this@DriveExportHelper,
                    fileName,
                    driveService
                )) { invoke() }
            }
        } else {
            Utilities.logMessage(context, "error create gdrive vo2max folder")
        }
    }

    /**
     * Water folder name is app_name plus label_water_checkbox, passed through
     * pendingFolderLauncher to CreateWaterFolder.
     */
    internal fun createWaterFolderNamed(context: Context) {
        val fileName = context.getString(R.string.app_name) + " " +
                context.getString(R.string.label_water_checkbox)
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                pendingFolderLauncher(
                    context,
                    this@DriveExportHelper,
                    fileName,
                    driveService
                )
            }
        } else {
            Utilities.logMessage(context, "error create gdrive water folder")
        }
    }

    /**
     * Returns the id of an untrashed folder named folderName, or null when there is no Drive
     * service, no match, or the search failed. runBlocking together with join() holds the current
     * thread until findDriveFolder's coroutine ends. Called from inside running coroutines, it
     * nests a second runBlocking on that thread.
     */
    internal fun checkFolderExists(context: Context, folderName: String): String? {
        var folderId: String? =  null
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                // The launched search cannot return a value directly, so it writes into this
                // holder. element starts unset and stays that way when nothing matches.
                val found = Ref.ObjectRef<String>()
                findDriveFolder(folderName, driveService, context, found).join()
                folderId = found.element
            }
        } else {
            Utilities.logMessage(context, "error check gdrive folder exists")
        }
        return folderId
    }

    /**
     * The second parameter receives the folder id and the third the upload name, in the order
     * gdriveFileWriter passes them. They go to DeleteFileScope as upload name first and folder id
     * second, followed by the service and context.
     */
    private fun checkAndDeleteGdriveFile(context: Context, fileName: String, folderName: String) {
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                with(DeleteFileScope(
                    folderName,
                    fileName,
                    driveService,
                    context
                )) { invoke() }
            }
        } else {
            Utilities.logMessage(context, "error check and delete gdrive file")
        }
    }


    /**
     * Builds a Drive client for the last Google account signed in on this device, or returns null
     * when there is none. The drive.file scope limits access to files the app created or opened,
     * so name searches see only the app's own folders.
     */
    private fun getDriveService(context: Context): Drive? {

        val lastSignedInAccount: GoogleSignInAccount? = GoogleSignIn.getLastSignedInAccount(context)

        // Tokens are fetched by the credential when a request executes. Sign-in or consent
        // problems therefore surface as exceptions in the Drive callers, which log them, rather
        // than here.
        return if (lastSignedInAccount != null) {
            // Create a GoogleAccountCredential for making API requests
            val googleAccountCredential: GoogleAccountCredential =
                GoogleAccountCredential.usingOAuth2(
                    context, listOf(
                        DriveScopes.DRIVE_FILE
                    )
                )
            // Set the account to use for API access
            googleAccountCredential.selectedAccount = lastSignedInAccount.account!!
            // Build the Drive service with the credential
            Drive.Builder(
                NetHttpTransport(),
                GsonFactory.getDefaultInstance(),
                googleAccountCredential
            )
                .setApplicationName(context.getString(R.string.app_name))
                .build()
        } else {
            // Callers treat null as no Drive access and only write a log line.
            null
        }
    }

    /**
     * Maps a source identifier to a name suffix that starts with a space, so it can be appended
     * straight after a date. For example health_connect yields " Health Connect". Any other value,
     * including an empty string, gives no suffix.
     */
    private fun getSourceLabel(dataName: String): String {
        return when (dataName) {
            "health_connect"                -> " Health Connect"
            "polar"                         -> " Polar"
            "coros"                         -> " Coros"
            "oura"                          -> " Oura"
            "huawei_health"                 -> " Huawei Health"
            "suunto"                        -> " Suunto"
            "strava"                        -> " Strava"
            "withings"                      -> " Withings"
            "garmin"                        -> " Garmin"
            "fitbit"                        -> " Fitbit"
            "google_fit"                    -> " Google Fit"
            "samsung_health"                -> " Samsung Health"
            else                            -> ""
        }
    }

    /**
     * Uploads one activity as FIT, then as TCX, GPX and KML when there is data for each, and
     * finally as a summary CSV. endTime is returned both when the activity is skipped and when it
     * is uploaded, so the result does not show whether anything was sent.
     */
    private fun exportActivity(context: Context,
                       session: SessionSummary,
                       archiveFit: File?,
                       sport: Sport,
                       subSport: SubSport?,
                       title: String?,
                       activityType: String?,
                       startTime: Long,
                       endTime: Long,
                       lapCount: Int,
                       elapsedMillis: Long,
                       avgHr: Int,
                       maxHr: Int,
                       distanceMeters: Float,
                       ascentMeters: Float,
                       descentMeters: Float,
                       avgSpeed: Float,
                       maxSpeed: Float,
                       maxAltitudeM: Float,
                       hrRecords: List<LiveData>?,
                       stepCadRecords: List<LocationData>?
                       ): Long {
        // Exactly 30000 ms is exported, while 29999 ms is skipped.
        if (elapsedMillis < 30000) {
            Utilities.logDebug(context, "skip activity to gdrive: duration in milliseconds: " + elapsedMillis);
            // very short activities are not uploaded
            return endTime
        }

        // use the given fit file, or create one when none is given
        var fitFile = archiveFit;
        // A FIT file already attached to the session is reused. Otherwise FitExporter's temporary
        // file is cleared and a new one is generated from the summary values and samples.
        if (fitFile == null) {
            // create new fit file
            FitExporter.deleteTempFile(context)
            fitFile = FitExporter.createActivityFit(context, startTime, endTime, sport, subSport, title,
                activityType, lapCount, 0, elapsedMillis, elapsedMillis, 0,
                avgHr, maxHr, distanceMeters, ascentMeters, descentMeters,
                avgSpeed, maxSpeed, maxAltitudeM,
                0f, 0f, 0f, 0f,
                hrRecords, stepCadRecords)
        }

        // Three y letters still print the full year in SimpleDateFormat. The time uses dots, so a
        // start at 07:05 becomes 07.05 in the name, and the English locale keeps the digits the
        // same whatever the device language.
        val dateFormat: Format = SimpleDateFormat("yyy.MM.dd HH.mm", Locale.ENGLISH)

        // create filename
        val csvFileName = (dateFormat.format(startTime)
                + "-" + sport.name
                + ".fit")
        // The FIT upload name is the formatted start, a dash and the FIT sport enum name, e.g. a
        // running activity ends in 07.05-RUNNING.fit.
        uploadActivitiesFile(context, fitFile, csvFileName)

        // write tcx file when there is relevant data for it
        if (TcxExporter.hasData(sport, subSport, hrRecords, stepCadRecords)) {
            // TCX is written only when TcxExporter.hasData accepts the sport and samples. Its temp
            // file is cleared first, and the name uses the same stem with .tcx.
            TcxExporter.deleteTempFile(context)
            val tcxFile = TcxExporter.writeTcx(
                context, true, true, startTime, endTime, sport, subSport,
                title, activityType, lapCount, 0,
                elapsedMillis, avgHr, maxHr, distanceMeters, ascentMeters,
                avgSpeed, hrRecords, stepCadRecords
            )
            // create filename
            val tcxFileName = (dateFormat.format(startTime)
                    + "-" + sport.name
                    + ".tcx")
            uploadActivitiesFile(context, tcxFile, tcxFileName)
        }

        if (GpxProcessor.hasItems(stepCadRecords)) {
            // Clears the GPX temp file before writing a new one from the location points.
            GpxProcessor.deleteTempFile(context)
            // The !! is reached only after GpxProcessor.hasItems accepted stepCadRecords; the kml
            // step relies on KmlWriter.hasItems in the same way.
            val gpxFile = GpxProcessor.writeGpx(
                context, startTime, sport, activityType, hrRecords, stepCadRecords!!
            )
            // create filename
            val gpxFileName = (dateFormat.format(startTime)
                    + "-" + sport.name
                    + ".gpx")
            uploadActivitiesFile(context, gpxFile, gpxFileName)
        }

        // write kml file
        if (KmlWriter.hasItems(stepCadRecords)) {
            // KML follows the same clear, write and upload order, named with the .kml extension.
            KmlWriter.deleteKmlTempFile(context)
            val kmlFile = KmlWriter.writeKmlFile(
                context, startTime, sport, activityType, stepCadRecords!!
            )
            // create filename
            val kmlFileName = (dateFormat.format(startTime)
                    + "-" + sport.name
                    + ".kml")
            uploadActivitiesFile(context, kmlFile, kmlFileName)
        }

        // write also csv file with same data
        writeActivityCsv(context, session, session.deviceName ?: "")
        // Each upload above blocked until it finished, so endTime is returned only after the files
        // are on Drive or their errors are logged.
        return endTime
    }

    /**
     * Writes a one-row summary CSV for a session, below a header of localized titles, and uploads
     * it to the activities folder. Units follow the distance preference: "1", also the default,
     * means kilometres and km/h, and any other value means miles and mph.
     */
    private fun writeActivityCsv(context: Context,
                                 activitySession: SessionSummary,
                                 deviceName: String) {
        val sharedPrefs= PreferenceManager.getDefaultSharedPreferences(context)
        val dateFormatDate: Format = SimpleDateFormat("yyy.MM.dd HH.mm", Locale.ENGLISH)
        // These two formats use the device's default locale, unlike the English one used for the
        // upload name.
        val dateFormatDetail: Format = SimpleDateFormat ("yyy.MM.dd HH:mm:ss")
        val dateFormatTime: Format = SimpleDateFormat("HH:mm:ss")
        val cacheDir = context.cacheDir

        val activitiesFileMetric = sharedPrefs.getString(context.getString(R.string.pref_unit_of_measure_distance_key), "1") == "1"
        // The cache name activity-csv-data is fixed, so each call overwrites the previous summary.
        val samplesFile = File(cacheDir, "activity-csv-data")
        // use closes the writer and flushes its buffer before the upload below reads the file.
        PrintWriter(samplesFile.writer().buffered()).use { pw ->
            var titles = (
                    context.getString(R.string.activity_source)
                            + CSV_SEPARATOR
                            + context.getString(R.string.activity_title)
                            + CSV_SEPARATOR
                            + context.getString(R.string.activity_name_title)
                            + CSV_SEPARATOR
                            + context.getString(R.string.date_title)
                            + CSV_SEPARATOR
                            + context.getString(R.string.time_title)
                            + CSV_SEPARATOR
                            + context.getString(R.string.elapsed_time_title)
                            + CSV_SEPARATOR
                            + context.getString(R.string.active_time_title)
                            + CSV_SEPARATOR)
            if (activitiesFileMetric) {
                titles += context.getString(R.string.distance_km_title)
            } else {
                titles += context.getString(R.string.distance_miles_title)
            }
            titles += (CSV_SEPARATOR
                    + context.getString(R.string.calories_title)
                    + CSV_SEPARATOR
                    + context.getString(R.string.row_steps)
                    + CSV_SEPARATOR
                    + context.getString(R.string.average_hr_title)
                    + CSV_SEPARATOR
                    + context.getString(R.string.max_hr_title)
                    + CSV_SEPARATOR
                    + context.getString(R.string.average_speed)
                    + CSV_SEPARATOR
                    + context.getString(R.string.max_speed)
                    )
            pw.println(titles)

            // A null deviceName or tag appears as the text null, and the sport column holds the
            // FIT enum name. Elapsed and active times are whole seconds by integer division, so
            // 3725400 ms gives 3725.
            var data = (activitySession.deviceName
                    + CSV_SEPARATOR + activitySession.sport.name
                    + CSV_SEPARATOR + activitySession.tag
                    + CSV_SEPARATOR + dateFormatDetail.format(activitySession.startTime)
                    + CSV_SEPARATOR + dateFormatTime.format(activitySession.startTime)
                    + CSV_SEPARATOR + (activitySession.endTime - activitySession.startTime) / 1000L
                    + CSV_SEPARATOR + activitySession.activeTime / 1000L
                    + CSV_SEPARATOR)

            // Metric branch. The other branch multiplies kilometres by 0.6213712, so 10000 m
            // becomes 6.213712 miles.
            if (activitiesFileMetric) {
                // Distance arrives in metres, so 10000 m is written as 10.0.
                data += (activitySession.distance / 1000.toFloat()).toString()
            } else {
                // distance in miles
                data += (activitySession.distance / 1000.toFloat() * 0.6213712f).toString()
            }
            // The column titled with row_steps is filled from lapCount.
            data += (CSV_SEPARATOR
                    + activitySession.calories
                    + CSV_SEPARATOR + activitySession.lapCount
                    + CSV_SEPARATOR + activitySession.avgHeartRate
                    + CSV_SEPARATOR + activitySession.maxHeartRate
                    + CSV_SEPARATOR)
            if (activitiesFileMetric) {
                // Speeds arrive in metres per second, and ×3.6 gives km/h, so 2.5 m/s is written
                // as 9.0.
                data += (activitySession.avgSpeed * 3.6f).toString()
                data += (CSV_SEPARATOR + activitySession.maxSpeed * 3.6f)
            } else {
                // ×2.23694 gives mph, so 2.5 m/s is written as about 5.59.
                data += (activitySession.avgSpeed * 2.23694f).toString()
                data += (CSV_SEPARATOR + activitySession.maxSpeed * 2.23694f)
            }

            pw.println(data)
        }

        // Upload name: sport, a space, the start as year.month.day with a dotted time, the source
        // suffix for deviceName, then .csv.
        val filename = (activitySession.sport.toString()
                + " " + dateFormatDate.format(activitySession.startTime)
                + getSourceLabel(deviceName)
                + ".csv")
        uploadActivitiesFile(context, samplesFile, filename)
    }

    /**
     * Writes one day of blood pressure readings and uploads them to the blood pressure folder.
     * Each row holds diastolic, systolic, pulse and comment. An empty list writes and uploads
     * nothing.
     */
    fun exportBloodPressureDay(
        context: Context,
        dayStart: Long,
        bpList: List<BloodPressure>,
        sourceApp: String) {
        if (bpList.isNotEmpty()) {

            // dayStart is used only in the upload name; each row is dated by its own reading's
            // timestamp.
            val dateFormatDate: Format = SimpleDateFormat("yyy.MM.dd")
            val dateFormatDetail: Format = SimpleDateFormat ("yyy.MM.dd HH:mm:ss")
            val dateFormatTime: Format = SimpleDateFormat("HH:mm:ss")
            val cacheDir = context.cacheDir

            // Cache file names are fixed per export type, so a second call rewrites this file once
            // the first upload has returned.
            val samplesFile = File(cacheDir, "bp-day-data")
            PrintWriter(samplesFile.writer().buffered()).use { pw ->
                pw.println(context.getString(R.string.date_title)
                        + CSV_SEPARATOR+ context.getString(R.string.time_title)
                        + CSV_SEPARATOR+ context.getString(R.string.blood_pressure_diastolic)
                        + CSV_SEPARATOR+ context.getString(R.string.blood_pressure_systolic)
                        + CSV_SEPARATOR+ context.getString(R.string.row_heart_rate)
                        + CSV_SEPARATOR+ context.getString(R.string.comment_title))

                // Rows keep the order of bpList, since no sorting happens here.
                for (bloodPressureRecord in bpList) {
                    pw.println(dateFormatDetail.format(bloodPressureRecord.timestamp)
                            + CSV_SEPARATOR+ dateFormatTime.format(bloodPressureRecord.timestamp)
                            + CSV_SEPARATOR+ bloodPressureRecord.diastolic
                            + CSV_SEPARATOR+ bloodPressureRecord.systolic
                            + CSV_SEPARATOR+ bloodPressureRecord.pulse
                            + CSV_SEPARATOR+ csvField(bloodPressureRecord.comment)
                    )
                }
            }

            // Name: blood pressure label, a space, the day as year.month.day, the source suffix
            // and .csv.
            val filename = (context.getString(R.string.label_bp_checkbox)
                    + " " + dateFormatDate.format(dayStart)
                    + getSourceLabel(sourceApp)
                    + ".csv")
            uploadBloodPressureFile(context, samplesFile, filename)
        }
    }

    /**
     * Writes a week of calorie readings from three parallel lists. Row i combines active, resting
     * and total from index i and is dated by the active record's start time. Unequal sizes or an
     * empty active list produce no file, only a log line.
     */
    fun exportCaloriesWeek(
        context: Context,
        weekStart: Long,
        activeCals: List<SourcedReading>,
        restingCals: List<SourcedReading>,
        totalCals: List<SourcedReading>,
        sourceApp: String
    ) {
        // all three lists must have the same number of records
        var doTest = true;
        // Only the sizes are compared, so equal length is the whole requirement and timestamps
        // across the three lists are not matched.
        if (activeCals.size != restingCals.size) {
            doTest = false;
        }
        if (activeCals.size != totalCals.size) {
            doTest = false;
        }
        if (activeCals.isNotEmpty() && doTest) {
            val dateFormatDetail: Format = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val dateFormatTime: Format = SimpleDateFormat("HH:mm:ss")
            val startCal = Calendar.getInstance()
            // For a weekStart in week 12 the name part is 12- followed by the week-based year.
            startCal.timeInMillis = weekStart
            // WEEK_OF_YEAR follows the default locale's week rules, and the year in the file
            // name is the year of that week, so a week starting in late December can be week 1
            // of the next year.
            val startWeekInYear = startCal.get(Calendar.WEEK_OF_YEAR)

            val cacheDir = context.cacheDir

            val samplesFile = File(cacheDir, "calories-week-data")
            PrintWriter(samplesFile.writer().buffered()).use { pw ->
                pw.println(context.getString(R.string.date_title)
                        + CSV_SEPARATOR + context.getString(R.string.time_title)
                        + CSV_SEPARATOR + context.getString(R.string.active_calories)
                        + CSV_SEPARATOR + context.getString(R.string.resting_calories)
                        + CSV_SEPARATOR + context.getString(R.string.total_calories)
                )
                for (index in activeCals.indices) {
                    val activeRecord = activeCals[index]
                    val restingRecord = restingCals[index]
                    val totalRecord = totalCals[index]

                    // Each value is wrapped in QUOTE characters, while the date and time columns
                    // are written bare.
                    pw.println(dateFormatDetail.format(activeRecord.startTime)
                            + CSV_SEPARATOR + dateFormatTime.format(activeRecord.startTime)
                            + CSV_SEPARATOR + QUOTE + activeRecord.value + QUOTE
                            + CSV_SEPARATOR + QUOTE + restingRecord.value + QUOTE
                            + CSV_SEPARATOR + QUOTE + totalRecord.value + QUOTE
                    )
                }
            }

            val filename = (context.getString(R.string.label_calories_checkbox)
                    + " " + startWeekInYear + "-" + startCal.weekYear
                    + getSourceLabel(sourceApp)
                    + ".csv")
            Utilities.logInfo(context, "write week calories data to file in gdrive: " + filename)
            uploadCaloriesFile(context, samplesFile, filename)
        } else if (!doTest) {
            Utilities.logInfo(context, "gdrive week calories data not same count: " +
                    activeCals.size + " - " + restingCals.size + " - " + totalCals.size)
        } else {
            Utilities.logInfo(context, "gdrive empty week calories data")
        }
    }

    /**
     * Writes blood sugar readings for one day, one glucose value per row, and uploads them to the
     * folder stored under gdrive_bs_folder_id.
     */
    fun exportBloodSugarDay(
        context: Context,
        dayStart: Long,
        bsList: List<BloodSugarData>,
        sourceApp: String) {
        if (bsList.isNotEmpty()) {

            val dateFormatDate: Format = SimpleDateFormat("yyy.MM.dd")
            val dateFormatDetail: Format = SimpleDateFormat ("yyy.MM.dd HH:mm:ss")
            val dateFormatTime: Format = SimpleDateFormat("HH:mm:ss")
            val cacheDir = context.cacheDir

            val samplesFile = File(cacheDir, "bs-day-data")
            PrintWriter(samplesFile.writer().buffered()).use { pw ->
                pw.println(context.getString(R.string.date_title)
                        + CSV_SEPARATOR + context.getString(R.string.time_title)
                        + CSV_SEPARATOR + context.getString(R.string.row_blood_glucose)
                )

                for (glucoseRecord in bsList) {
                    pw.println(dateFormatDetail.format(glucoseRecord.timestamp)
                            + CSV_SEPARATOR + dateFormatTime.format(glucoseRecord.timestamp)
                            + CSV_SEPARATOR + glucoseRecord.glucose
                    )
                }
            }

            // Named with label_bs_checkbox and the dayStart day.
            val filename = (context.getString(R.string.label_bs_checkbox)
                    + " " + dateFormatDate.format(dayStart)
                    + getSourceLabel(sourceApp)
                    + ".csv")
            uploadBodyStatsFile(context, samplesFile, filename)
        }
    }

    /**
     * Writes a weekly heart rate CSV that includes a source column. An empty list only logs.
     */
    fun exportHeartRateWeek(
        context: Context,
        weekStart: Long,
        hrList: List<HeartRateData>,
        sourceApp: String
    ) {
        if (hrList.isNotEmpty()) {
            val dateFormatDetail: Format = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val dateFormatTime: Format = SimpleDateFormat("HH:mm:ss")
            val startCal = Calendar.getInstance()
            startCal.timeInMillis = weekStart
            val startWeekInYear = startCal.get(Calendar.WEEK_OF_YEAR)

            val cacheDir = context.cacheDir

            val samplesFile = File(cacheDir, "hr-week-data")
            PrintWriter(samplesFile.writer().buffered()).use { pw ->
                pw.println(context.getString(R.string.date_title)
                        + CSV_SEPARATOR + context.getString(R.string.time_title)
                        + CSV_SEPARATOR + context.getString(R.string.row_heart_rate)
                        + CSV_SEPARATOR + context.getString(R.string.row_source)
                )

                // A null source is written as an empty field, so every row keeps four columns.
                for (hrRecord in hrList) {
                    pw.println(dateFormatDetail.format(hrRecord.timestamp)
                            + CSV_SEPARATOR + dateFormatTime.format(hrRecord.timestamp)
                            + CSV_SEPARATOR + hrRecord.bpm
                            + CSV_SEPARATOR + (hrRecord.source ?: "")
                    )
                }
            }

            // Same week naming as the weekly calorie file, with label_hr_only_checkbox.
            val filename = (context.getString(R.string.label_hr_only_checkbox)
                    + " " + startWeekInYear + "-" + startCal.weekYear
                    + getSourceLabel(sourceApp)
                    + ".csv")
            Utilities.logDebug(context, "write week hr data to file in gdrive: " + filename)
            uploadHeartRateFile(context, samplesFile, filename)
        } else {
            Utilities.logInfo(context, "gdrive empty week hr data")
        }
    }

    /**
     * Writes a single row with the day's three calorie totals stamped at dayStart. There is no
     * empty check, so totals of zero still produce and upload a file.
     */
    fun exportCaloriesDay(
        context: Context,
        dayStart: Long,
        activeCalories: Double,
        restingCalories: Double,
        totalCalories: Double,
        sourceApp: String
    ) {
            val dateFormatDate: Format = SimpleDateFormat("yyy.MM.dd")
            val dateFormatDetail: Format = SimpleDateFormat ("yyy.MM.dd HH:mm:ss")
            val dateFormatTime: Format = SimpleDateFormat("HH:mm:ss")
            val cacheDir = context.cacheDir

            val samplesFile = File(cacheDir, "calories-day-data")
            PrintWriter(samplesFile.writer().buffered()).use { pw ->
                pw.println(context.getString(R.string.date_title)
                        + CSV_SEPARATOR + context.getString(R.string.time_title)
                        + CSV_SEPARATOR + context.getString(R.string.active_calories)
                        + CSV_SEPARATOR + context.getString(R.string.resting_calories)
                        + CSV_SEPARATOR + context.getString(R.string.total_calories)
                )
                // The date column is the full date and time of dayStart, so a midnight start shows
                // 00:00:00.
                pw.println(dateFormatDetail.format(dayStart)
                        + CSV_SEPARATOR + dateFormatTime.format(dayStart)
                        + CSV_SEPARATOR + QUOTE + activeCalories + QUOTE
                        + CSV_SEPARATOR + QUOTE + restingCalories + QUOTE
                        + CSV_SEPARATOR + QUOTE + totalCalories + QUOTE
                )
            }

            val filename = (context.getString(R.string.label_calories_checkbox)
                    + " " + dateFormatDate.format(dayStart)
                    + getSourceLabel(sourceApp)
                    + ".csv")
        Utilities.logInfo(context, "store day calories from hc to drive "
                + "with act cals " + activeCalories
                + " and total cals " + totalCalories
                + " and file name " + filename)
            uploadCaloriesFile(context, samplesFile, filename)
    }

    /**
     * Weekly HRV values, uploaded through uploadHeartRateFileCopy into the heart rate folder. An
     * empty list does nothing and logs nothing.
     */
    fun exportHrvWeek(
        context: Context,
        weekStart: Long,
        dataList: List<HrvData>,
        sourceApp: String
    ) {
        if (dataList.isNotEmpty()) {
            val dateFormatDetail: Format = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val dateFormatTime: Format = SimpleDateFormat("HH:mm:ss")
            val startCal = Calendar.getInstance()
            startCal.timeInMillis = weekStart
            val startWeekInYear = startCal.get(Calendar.WEEK_OF_YEAR)

            val cacheDir = context.cacheDir

            val samplesFile = File(cacheDir, "hrv-week-data")
            PrintWriter(samplesFile.writer().buffered()).use { pw ->
                pw.println(context.getString(R.string.date_title)
                        + CSV_SEPARATOR + context.getString(R.string.time_title)
                        + CSV_SEPARATOR + context.getString(R.string.row_hrv)
                )

                for (hrvRecord in dataList) {
                    pw.println(dateFormatDetail.format(hrvRecord.timestamp)
                            + CSV_SEPARATOR + dateFormatTime.format(hrvRecord.timestamp)
                            + CSV_SEPARATOR + hrvRecord.value
                    )
                }
            }

            val filename = (context.getString(R.string.label_hrv)
                    + " " + startWeekInYear + "-" + startCal.weekYear
                    + getSourceLabel(sourceApp)
                    + ".csv")
            uploadHeartRateFileCopy(context, samplesFile, filename)
        }
    }

    /**
     * Daily heart rate CSV with the same four columns as the weekly one, named with the dayStart
     * day.
     */
    fun exportHeartRateDay(
        context: Context,
        dayStart: Long,
        hrList: List<HeartRateData>,
        sourceApp: String
    ) {
        if (hrList.isNotEmpty()) {

            val dateFormatDate: Format = SimpleDateFormat("yyy.MM.dd")
            val dateFormatDetail: Format = SimpleDateFormat ("yyy.MM.dd HH:mm:ss")
            val dateFormatTime: Format = SimpleDateFormat("HH:mm:ss")
            val cacheDir = context.cacheDir

            val samplesFile = File(cacheDir, "hr-day-data")
            PrintWriter(samplesFile.writer().buffered()).use { pw ->
                pw.println(context.getString(R.string.date_title)
                        + CSV_SEPARATOR + context.getString(R.string.time_title)
                        + CSV_SEPARATOR + context.getString(R.string.row_heart_rate)
                        + CSV_SEPARATOR+ context.getString(R.string.row_source)
                )

                for (hrRecord in hrList) {
                    pw.println(dateFormatDetail.format(hrRecord.timestamp)
                            + CSV_SEPARATOR+ dateFormatTime.format(hrRecord.timestamp)
                            + CSV_SEPARATOR + hrRecord.bpm
                            + CSV_SEPARATOR + (hrRecord.source ?: "")
                    )
                }
            }

            val filename = (context.getString(R.string.label_hr_only_checkbox)
                    + " " + dateFormatDate.format(dayStart)
                    + getSourceLabel(sourceApp)
                    + ".csv")
            uploadHeartRateFile(context, samplesFile, filename)
        }
    }

    // The functions that write weekly and daily CSV exports to cache files and pass them on to
    // the upload helpers. Members used here but declared elsewhere in the class:
    // private fun uploadHeartRateFileCopy(context: Context, file: File, fileName: String)
    // private fun uploadNutritionFile(context: Context, file: File, fileName: String)
    // private fun uploadOsFile(context: Context, file: File, fileName: String)
    // private fun uploadHeartRateFileAgain(context: Context, file: File, fileName: String)
    // private fun uploadRespirationFile(context: Context, file: File, fileName: String)
    // private fun uploadTemperatureFile(context: Context, file: File, fileName: String)
    // private fun getSourceLabel(sourceApp: String): String
    @Throws(FileNotFoundException::class)
    fun writeWeekNutritionCsv(
            context: Context,
            firstDayWeekDate: Long,
            nutritionList: List<NutritionRecord>,
            sourceApp: String
    ) {
        // Returns before any file is opened, so an earlier cache file is left untouched.
        if (nutritionList.isEmpty()) {
            Utilities.logMessage(context, "gdrive empty week nutrition data")
            return
        }

        // create and write records to temp file
        val dateFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
        val timeFormat = SimpleDateFormat("HH:mm:ss")

        // The cache name water-week-data is also written by exportWeekWater. Each call rewrites
        // the file completely before uploading it.
        val tempFile = File(context.cacheDir, "water-week-data")

        nutritionList.let { nutritionList ->
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = firstDayWeekDate
            // Week number of firstDayWeekDate under the default locale's rules. The name below
            // joins it with the week-based year.
            val week = calendar[Calendar.WEEK_OF_YEAR]

            // Create the file writer and printer
            PrintWriter(BufferedWriter(OutputStreamWriter(FileOutputStream(tempFile), Charsets.UTF_8))).use { printer ->
                // Write header
                printer.println(
                    context.getString(R.string.date_title) + "," +
                            context.getString(R.string.time_title) + "," +
                            context.getString(R.string.meal_type_title) + "," +
                            context.getString(R.string.name_title) + "," +
                            context.getString(R.string.description_title) + "," +
                            context.getString(R.string.kCal_title) + "," +
                            context.getString(R.string.carbohydrate_title) + "," +
                            context.getString(R.string.cholestorol_title) + "," +
                            context.getString(R.string.fat_title) + "," +
                            context.getString(R.string.fiber_title) + "," +
                            context.getString(R.string.sugar_title)
                )

                // Write records
                nutritionList.forEach { record ->
                    val date = dateFormat.format(record.timestamp)
                    val time = timeFormat.format(record.timestamp)
                    val mealType = record.mealType
                    val name = record.mealName
                    val description = record.notes
                    val kCal = record.calories
                    val carbohydrate = record.carbohydrates
                    val cholestorol = record.cholesterol
                    val fat = record.fat
                    val fiber = record.fiber
                    val sugar = record.sugar
                    // The eleven values are joined with plain commas, without quoting, in header
                    // order.
                    printer.println(
                        "$date,$time,$mealType,$name,$description,$kCal,$carbohydrate,$cholestorol,$fat,$fiber,$sugar"
                    )
                }
            }
            // Name: nutrition label, a space, week number, a dash, week-based year, source suffix
            // and .csv.
            val fileName =
                    "${context.getString(R.string.label_nutrition_checkbox)} " +
                    "$week-${calendar.weekYear}${getSourceLabel(sourceApp)}.csv"
            uploadNutritionFile(context, tempFile, fileName)
        }
    }

    // Write today's hrv data to file and store in GDrive
    @Throws(FileNotFoundException::class)
    fun writeHrvDayCsv(
            context: Context,
            firstDayDate: Long,
            dataList: List<HrvData>,
            sourceApp: String
    ) {
        // Writes the day's HRV values and uploads them through uploadHeartRateFileCopy. An empty
        // list is skipped silently. FileOutputStream opens the cache file below, and that is where
        // the declared FileNotFoundException can arise.
        if (dataList.isNotEmpty()) {
            // create and write records to temp file
            val dateFormat = SimpleDateFormat("yyy.MM.dd")
            val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormat = SimpleDateFormat("HH:mm:ss")

            // Fixed cache name hrv-day-data, overwritten on each call.
            val tempFile = File(context.cacheDir, "hrv-day-data")

            // Create the file writer and printer
            PrintWriter(BufferedWriter(OutputStreamWriter(FileOutputStream(tempFile), Charsets.UTF_8))).use { printer ->
                // Write header
                printer.println(
                    context.getString(R.string.date_title) + "," +
                            context.getString(R.string.time_title) + "," +
                            context.getString(R.string.row_hrv)
                )

                // Write records
                dataList.forEach { record ->
                    val dateTime = dateTimeFormat.format(record.timestamp)
                    val time = timeFormat.format(record.timestamp)
                    val hrv = record.value
                    printer.println("$dateTime,$time,$hrv")
                }
            }

            // Named with label_hrv and the firstDayDate day as year.month.day.
            val fileName =
                    "${context.getString(R.string.label_hrv)} " +
                    "${dateFormat.format(firstDayDate)}${getSourceLabel(sourceApp)}.csv"
            uploadHeartRateFileCopy(context, tempFile, fileName)
        }
    }

    /**
     * Writes weekly os values, one row per interval record, dated by the record's startTime.
     */
    @Throws(FileNotFoundException::class)
    fun writeWeekOsCsv(
            context: Context,
            firstDayWeekDate: Long,
            osList: List<IntervalRecord>,
            sourceApp: String
    ) {
        if (osList.isEmpty()) {
            Utilities.logMessage(context, "gdrive empty week os data")
            return
        }

        // create and write records to temp file
        val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
        val timeFormat = SimpleDateFormat("HH:mm:ss")

        val calendar = Calendar.getInstance()
        calendar.timeInMillis = firstDayWeekDate
        val week = calendar[Calendar.WEEK_OF_YEAR]
        val tempFile = File(context.cacheDir, "os-week-data")

        osList.let { osList ->
            // Create the file writer and printer
            PrintWriter(BufferedWriter(OutputStreamWriter(FileOutputStream(tempFile), Charsets.UTF_8))).use { printer ->
                // Write header
                printer.println(
                    context.getString(R.string.date_title) + "," +
                            context.getString(R.string.time_title) + "," +
                            context.getString(R.string.row_os)
                )

                // Write records
                osList.forEach { record ->
                    val dateTime = dateTimeFormat.format(record.startTime)
                    // Both date columns come from the interval start, and the end time is not
                    // written.
                    val time = timeFormat.format(record.startTime)
                    val os = record.value
                    printer.println("$dateTime,$time,$os")
                }
            }
            // Name: label_os_checkbox, week number, a dash, week-based year and the source suffix.
            val fileName =
                    "${context.getString(R.string.label_os_checkbox)} " +
                    "$week-${calendar.weekYear}${getSourceLabel(sourceApp)}.csv"
            // Logged at detail level just before the upload starts.
            Utilities.logDetail(context, "write week os data to file in gdrive: $fileName")

            uploadOsFile(context, tempFile, fileName)
        }
    }

    // Write today's nutrition data to file and store in GDrive
    @Throws(FileNotFoundException::class)
    fun writeNutritionDayCsv(
            context: Context,
            firstDayDate: Long,
            nutritionList: List<NutritionRecord>,
            sourceApp: String
    ) {
        val waterUnitOfMeasure = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(
                context.getString(R.string.pref_unit_of_measure_water_key),
                context.getString(R.string.pref_unit_of_measure_water_intake_default)
            )?.toInt()
        // An empty list returns without writing a file or a log line.
        if (nutritionList.isEmpty()) {
            return
        }
        // create and write records to temp file
        val dateFormat = SimpleDateFormat("yyy.MM.dd")
        val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
        val timeFormat = SimpleDateFormat("HH:mm:ss")

        val tempFile = File(context.cacheDir, "nutrition-day-data")

        // The daily nutrition file adds protein and vitamins A, C and D to the eleven columns of
        // the weekly file.
        nutritionList.let { nutritionList ->
            // Create the file writer and printer
            PrintWriter(BufferedWriter(OutputStreamWriter(FileOutputStream(tempFile), Charsets.UTF_8))).use { printer ->
                // Write header
                printer.println(
                    context.getString(R.string.date_title) + "," +
                            context.getString(R.string.time_title) + "," +
                            context.getString(R.string.meal_type_title) + "," +
                            context.getString(R.string.name_title) + "," +
                            context.getString(R.string.description_title) + "," +
                            context.getString(R.string.kCal_title) + "," +
                            context.getString(R.string.carbohydrate_title) + "," +
                            context.getString(R.string.cholestorol_title) + "," +
                            context.getString(R.string.fat_title) + "," +
                            context.getString(R.string.fiber_title) + "," +
                            context.getString(R.string.sugar_title) + "," +
                            context.getString(R.string.protein_title) + "," +
                            context.getString(R.string.vitaminA_title) + "," +
                            context.getString(R.string.vitaminC_title) + "," +
                            context.getString(R.string.vitaminD_title)
                )

                // Write records
                nutritionList.forEach { record ->
                    val dateTime = dateTimeFormat.format(record.timestamp)
                    val time = timeFormat.format(record.timestamp)
                    val mealType = record.mealType
                    val name = record.mealName
                    val description = record.notes
                    val kCal = record.calories
                    val carbohydrate = record.carbohydrates
                    val cholestorol = record.cholesterol
                    val fat = record.fat
                    val fiber = record.fiber
                    val sugar = record.sugar
                    val protein = record.protein
                    val vitaminA = record.vitaminA
                    val vitaminC = record.vitaminC
                    val vitaminD = record.vitaminD
                    // The fifteen values follow the fifteen header titles in order, joined with
                    // plain commas.
                    printer.println(
                        "$dateTime,$time,$mealType,$name,$description,$kCal,$carbohydrate,$cholestorol,$fat," +
                                "$fiber,$sugar,$protein,$vitaminA,$vitaminC,$vitaminD"
                    )
                }
            }
            // Named with label_nutrition_checkbox and the firstDayDate day.
            val fileName =
                    "${context.getString(R.string.label_nutrition_checkbox)} " +
                    "${dateFormat.format(firstDayDate)}${getSourceLabel(sourceApp)}.csv"
            uploadNutritionFile(context, tempFile, fileName)
        }
    }

    /**
     * Writes weekly resting heart rate and uploads it into the heart rate folder through
     * uploadHeartRateFileAgain.
     */
    @Throws(FileNotFoundException::class)
    fun writeWeekRhrCsv(
            context: Context,
            firstDayWeekDate: Long,
            dataList: List<RestingHeartRateData>,
            sourceApp: String
    ) {
        if (dataList.isEmpty()) {
            Utilities.logMessage(context, "gdrive empty week rhr data")
            return
        }

        // create and write records to temp file
        val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
        val timeFormat = SimpleDateFormat("HH:mm:ss")

        val calendar = Calendar.getInstance()
        calendar.timeInMillis = firstDayWeekDate
        // Computed before the file is written. The name below combines it with the week-based
        // year.
        val week = calendar[Calendar.WEEK_OF_YEAR]
        val tempFile = File(context.cacheDir, "rhr-week-data")

        dataList.let { weekRhrList ->
            // Create the file writer and printer
            PrintWriter(
                BufferedWriter(
                    OutputStreamWriter(
                        FileOutputStream(tempFile),
                        Charsets.UTF_8
                    )
                )
            ).use { printer ->
                // Write header
                printer.println(
                    context.getString(R.string.date_title) + "," +
                            context.getString(R.string.time_title) + "," +
                            context.getString(R.string.resting_heart_rate_title)
                )

                // Write records
                weekRhrList.forEach { record ->
                    val dateTime = dateTimeFormat.format(record.timestamp)
                    val time = timeFormat.format(record.timestamp)
                    val rhr = record.bpm
                    printer.println("$dateTime,$time,$rhr")
                }
            }

            val fileName =
                    "${context.getString(R.string.label_rhr)} " +
                    "$week-${calendar.weekYear}${getSourceLabel(sourceApp)}.csv"
            Utilities.logDetail(context, "write week rhr data to file in gdrive: $fileName")

            // The upload goes to the same folder as the heart rate and HRV files.
            uploadHeartRateFileAgain(context, tempFile, fileName)
        }
    }

    // Write today's os data to file and store in GDrive
    @Throws(FileNotFoundException::class)
    fun writeOsDayCsv(
            context: Context,
            firstDayDate: Long,
            osList: List<IntervalRecord>,
            sourceApp: String
    ) {
        // Writes daily os values. An empty list is skipped silently.
        if (osList.isNotEmpty()) {
            // create and write records to temp file
            val dateFormat = SimpleDateFormat("yyy.MM.dd")
            val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormat = SimpleDateFormat("HH:mm:ss")

            val tempFile = File(context.cacheDir, "os-day-data")

            // Create the file writer and printer
            PrintWriter(
                BufferedWriter(
                    OutputStreamWriter(
                        FileOutputStream(tempFile),
                        Charsets.UTF_8
                    )
                )
            ).use { printer ->
                // Write header
                printer.println(
                    context.getString(R.string.date_title) + "," +
                            context.getString(R.string.time_title) + "," +
                            context.getString(R.string.row_os)
                )

                // Write records
                osList.forEach { record ->
                    val dateTime = dateTimeFormat.format(record.startTime)
                    val time = timeFormat.format(record.startTime)
                    val os = record.value
                    printer.println("$dateTime,$time,$os")
                }
            }
            val fileName =
                    "${context.getString(R.string.label_os_checkbox)} " +
                    "${dateFormat.format(firstDayDate)}${getSourceLabel(sourceApp)}.csv"
            uploadOsFile(context, tempFile, fileName)
        }
    }

    /**
     * Writes weekly relative temperature values exactly as stored, whatever the temperature unit
     * preference.
     */
    @Throws(FileNotFoundException::class)
    fun writeWeekRelativeTemperatureCsv(
            context: Context,
            firstDayWeekDate: Long,
            dataList: List<TemperatureData>,
            sourceApp: String
    ) {
        if (dataList.isEmpty()) {
            Utilities.logMessage(context, "gdrive empty week relative temperature data")
            return
        }

        // create and write records to temp file
        val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
        val timeFormat = SimpleDateFormat("HH:mm:ss")

        val calendar = Calendar.getInstance()
        calendar.timeInMillis = firstDayWeekDate
        val week = calendar[Calendar.WEEK_OF_YEAR]
        val tempFile = File(context.cacheDir, "relative-temperature-week-data")

        dataList.let { temperatureList ->
            // Create the file writer and printer
            PrintWriter(
                BufferedWriter(
                    OutputStreamWriter(
                        FileOutputStream(tempFile),
                        Charsets.UTF_8
                    )
                )
            ).use { printer ->
                // Write header
                printer.println(
                    context.getString(R.string.date_title) + "," +
                            context.getString(R.string.time_title) + "," +
                            context.getString(R.string.label_temperature_checkbox)
                )

                // Write records
                temperatureList.forEach { record ->
                    val dateTime = dateTimeFormat.format(record.timestamp)
                    val time = timeFormat.format(record.timestamp)
                    val temperature = record.temperature
                    printer.println("$dateTime,$time,$temperature")
                }
            }
            // Relative files use relative_temperature_title in their names but upload into the
            // same temperature folder as the absolute ones.
            val fileName =
                    "${context.getString(R.string.relative_temperature_title)} " +
                    "$week-${calendar.weekYear}${getSourceLabel(sourceApp)}.csv"
            Utilities.logDetail(context, "write week relative temperature data to file in gdrive: $fileName")

            uploadTemperatureFile(context, tempFile, fileName)
        }
    }

    // Write today's rhr data to file and store in GDrive
    @Throws(FileNotFoundException::class)
    fun writeRhrDayCsv(
            context: Context,
            firstDayDate: Long,
            dataList: List<RestingHeartRateData>,
            sourceApp: String
    ) {
        // Daily resting heart rate. Here the value column is titled row_heart_rate, while the
        // weekly file uses resting_heart_rate_title.
        if (dataList.isNotEmpty()) {
            // create and write records to temp file
            val dateFormat = SimpleDateFormat("yyy.MM.dd")
            val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormat = SimpleDateFormat("HH:mm:ss")

            val tempFile = File(context.cacheDir, "rhr-day-data")

            // Create the file writer and printer
            PrintWriter(
                BufferedWriter(
                    OutputStreamWriter(
                        FileOutputStream(tempFile),
                        Charsets.UTF_8
                    )
                )
            ).use { printer ->
                // Write header
                printer.println(
                    context.getString(R.string.date_title) + "," +
                            context.getString(R.string.time_title) + "," +
                            context.getString(R.string.row_heart_rate)
                )

                // Write records
                dataList.forEach { record ->
                    val dateTime = dateTimeFormat.format(record.timestamp)
                    val time = timeFormat.format(record.timestamp)
                    val rhr = record.bpm
                    printer.println("$dateTime,$time,$rhr")
                }
            }

            val fileName =
                    "${context.getString(R.string.label_rhr)} " +
                    "${dateFormat.format(firstDayDate)}${getSourceLabel(sourceApp)}.csv"
            uploadHeartRateFileAgain(context, tempFile, fileName)
        }
    }

    /**
     * Writes weekly respiration rate. Each row's value comes from the record's distance property.
     */
    @Throws(FileNotFoundException::class)
    fun writeWeekRespirationCsv(
            context: Context,
            firstDayWeekDate: Long,
            respirationList: MutableList<DistanceRecord2>,
            sourceApp: String
    ) {
        if (respirationList.isEmpty()) {
            Utilities.logMessage(context, "gdrive empty week respiration data")
            return
        }

        // create and write records to temp file
        val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
        val timeFormat = SimpleDateFormat("HH:mm:ss")

        val tempFile = File(context.cacheDir, "respiration-week-data")

        respirationList.let { respirationList ->
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = firstDayWeekDate
            val week = calendar[Calendar.WEEK_OF_YEAR]

            // Create the file writer and printer
            PrintWriter(BufferedWriter(OutputStreamWriter(FileOutputStream(tempFile), Charsets.UTF_8))).use { printer ->
                // Write header
                printer.println(
                    context.getString(R.string.date_title) + "," +
                            context.getString(R.string.time_title) + "," +
                            context.getString(R.string.row_respiration_rate)
                )

                // Write records
                respirationList.forEach { record ->
                    val dateTime = dateTimeFormat.format(record.timestamp)
                    val time = timeFormat.format(record.timestamp)
                    val respiration = record.distance
                    printer.println("$dateTime,$time,$respiration")
                }
            }

            val fileName =
                    "${context.getString(R.string.label_respiration_checkbox)} " +
                    "$week-${calendar.weekYear}${getSourceLabel(sourceApp)}.csv"
            uploadRespirationFile(context, tempFile, fileName)
        }
    }

    /**
     * Writes daily relative temperature, named with relative_temperature_title and the
     * firstDayDate day.
     */
    @Throws(FileNotFoundException::class)
    fun writeRelativeTemperatureDayCsv(
            context: Context,
            firstDayDate: Long,
            dataList: List<TemperatureData>,
            sourceApp: String
    ) {
        if (dataList.isNotEmpty()) {
            // create and write records to temp file
            val dateFormat = SimpleDateFormat("yyy.MM.dd")
            val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormat = SimpleDateFormat("HH:mm:ss")

            val tempFile = File(context.cacheDir, "relative-temperature-day-data")

            // Create the file writer and printer
            PrintWriter(
                BufferedWriter(
                    OutputStreamWriter(
                        FileOutputStream(tempFile),
                        Charsets.UTF_8
                    )
                )
            ).use { printer ->
                // Write header
                printer.println(
                    context.getString(R.string.date_title) + "," +
                            context.getString(R.string.time_title) + "," +
                            context.getString(R.string.label_temperature_checkbox)
                )

                // Write records
                dataList.forEach { record ->
                    val dateTime = dateTimeFormat.format(record.timestamp)
                    val time = timeFormat.format(record.timestamp)
                    val temperature = record.temperature
                    printer.println("$dateTime,$time,$temperature")
                }
            }
            val fileName =
                    "${context.getString(R.string.relative_temperature_title)} " +
                    "${dateFormat.format(firstDayDate)}${getSourceLabel(sourceApp)}.csv"
            uploadTemperatureFile(context, tempFile, fileName)
        }
    }

    /**
     * Writes each sleep stage of the given periods as one row: start date, start time, length in
     * seconds and stage level. The file goes to the sleep folder, and the week number in its name
     * comes from endTime.
     */
    fun exportWeekSleep(context: Context, endTime: Long, sleepData: List<SleepPeriod>, sourceApp: String) {
        if (sleepData.isNotEmpty()) {

            val dateAndTimeFormatter = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormatter = SimpleDateFormat("HH:mm:ss")
            val child = "week-sleep-data"
            val file = File(context.cacheDir, child)
            // File.printWriter writes UTF-8, and use closes it before the upload.
            file.printWriter().use { out ->
                out.println(
                    context.getString(R.string.date_title) + ","
                        + context.getString(R.string.time_title) + ","
                        + context.getString(R.string.row_duration_in_seconds)+ ","
                        + context.getString(R.string.row_sleep_stage)
                )
                // A period whose sleepStages is null adds no rows, but the header is written
                // regardless.
                sleepData.forEach {
                    val sleepStages = it.sleepStages
                    // A stage from 23:00 to 00:30 lasts 5400000 ms and is written as 5400 seconds.
                    sleepStages?.forEach { item ->
                        out.println(
                            dateAndTimeFormatter.format(item.startTime) + ","
                            + timeFormatter.format(item.startTime) + ","
                            + ((item.endTime - item.startTime) / 1000) + ","
                            + item.level
                        )
                    }
                }
            }
            // Create file name
            val endTimeCalendar = Calendar.getInstance()
            endTimeCalendar.timeInMillis = endTime
            // Week numbering follows the default locale's first day of week and minimal days in
            // first week. For week 5 the name part is "5-" followed by the year of that week.
            val weekOfYear = endTimeCalendar.get(Calendar.WEEK_OF_YEAR)
            val endTimeString = weekOfYear.toString() +  "-" + endTimeCalendar.weekYear
            // Name: sleep label, a space, the week part, the source suffix and .csv.
            val filename = context.getString(R.string.label_sleep_checkbox) + " " +
                endTimeString + getSourceLabel(sourceApp) + ".csv"

            uploadSleepFile(context, file, filename)
        }
    }

    /**
     * Writes daily respiration rates, taken from each record's distance property, and names the
     * file by the endTime day.
     */
    fun exportDayRespiration(context: Context, endTime: Long, respData: List<DistanceRecord2>, sourceApp: String) {
        if (respData.isNotEmpty()) {
            val dateFormatter = SimpleDateFormat("yyy.MM.dd")
            val dateAndTimeFormatter = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormatter = SimpleDateFormat("HH:mm:ss")
            val child = "respiration-day-data"
            val file = File(context.cacheDir, child)
            file.printWriter().use { out ->
                out.println(
                    context.getString(R.string.date_title) + ","
                        + context.getString(R.string.time_title) + ","
                        + context.getString(R.string.row_respiration_rate)
                )
                respData.forEach {
                    out.println(
                        dateAndTimeFormatter.format(it.timestamp) + ","
                            + timeFormatter.format(it.timestamp) + ","
                            + it.distance
                    )
                }
            }
            // Create file name
            val endTimeString = dateFormatter.format(endTime)
            val filename = context.getString(R.string.label_respiration_checkbox) + " " +
                endTimeString + getSourceLabel(sourceApp) + ".csv"
            uploadRespirationFile(context, file, filename)
        }
    }

    /**
     * Writes weekly step counts. The week part of the name is computed from endTime before the
     * file is written, and an empty list only logs.
     */
    fun exportWeekSteps(context: Context, endTime: Long, data: List<StepRecord>, sourceApp: String) {
        if (data.isNotEmpty()) {
            val dateAndTimeFormatter = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormatter = SimpleDateFormat("HH:mm:ss")
            val endTimeCalendar = Calendar.getInstance()
            endTimeCalendar.timeInMillis = endTime
            val weekOfYear = endTimeCalendar.get(Calendar.WEEK_OF_YEAR)
            val endTimeString = weekOfYear.toString() +  "-" + endTimeCalendar.weekYear

            val child = "step-week-data"
            val file = File(context.cacheDir, child)
            file.printWriter().use { out ->
                out.println(
                    context.getString(R.string.date_title) + ","
                        + context.getString(R.string.time_title) + ","
                        + context.getString(R.string.row_steps)
                )
                data.forEach {
                    out.println(
                        dateAndTimeFormatter.format(it.timestamp) + ","
                            + timeFormatter.format(it.timestamp) + ","
                            + it.steps
                    )
                }
            }
            // Create file name
            val filename = context.getString(R.string.label_steps_neutral_checkbox) + " " +
                   endTimeString + getSourceLabel(sourceApp) + ".csv"
            // Logged through log2 before the upload.
            Utilities.log2(context, "write week step data to file in gdrive: $filename")
            uploadStepFile(context, file, filename)

        }
        else {
            Utilities.logInfo(context, "gdrive empty week step data")
        }
    }

    /**
     * Daily sleep stages. Unlike the weekly file, the name uses the full date-and-time format of
     * endTime, so it contains colons such as 07:30:00.
     */
    fun exportDaySleep(context: Context, endTime: Long, sleepData: List<SleepPeriod>, sourceApp: String) {
        if (sleepData.isNotEmpty()) {

            val dateAndTimeFormatter = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormatter = SimpleDateFormat("HH:mm:ss")
            val child = "day-sleep-data"
            val file = File(context.cacheDir, child)
            file.printWriter().use { out ->
                out.println(
                    context.getString(R.string.date_title) + ","
                        + context.getString(R.string.time_title) + ","
                        + context.getString(R.string.row_duration_in_seconds)+ ","
                        + context.getString(R.string.row_sleep_stage)
                )
                sleepData.forEach {
                    val sleepStages = it.sleepStages
                    sleepStages?.forEach { item ->
                        out.println(
                            dateAndTimeFormatter.format(item.startTime) + ","
                                    + timeFormatter.format(item.startTime) + ","
                                    + ((item.endTime - item.startTime) / 1000) + ","
                                    + item.level
                        )
                    }
                }
            }
            // Create file name
            val endTimeString = dateAndTimeFormatter.format(endTime)
            val filename = context.getString(R.string.label_sleep_checkbox) + " " +
                endTimeString + getSourceLabel(sourceApp) + ".csv"
            uploadSleepFile(context, file, filename)
        }
    }

    /**
     * Writes weekly VO2 max values, one row each, named with the vo2max string and the endTime
     * week.
     */
    fun exportWeekVo2Max(context: Context, endTime: Long, data: List<TimestampedSample>, sourceApp: String) {
        if (data.isNotEmpty()) {
            val dateAndTimeFormatter = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormatter = SimpleDateFormat("HH:mm:ss")
            val endTimeCalendar = Calendar.getInstance()
            endTimeCalendar.timeInMillis = endTime
            val weekOfYear = endTimeCalendar.get(Calendar.WEEK_OF_YEAR)
            val endTimeString = weekOfYear.toString() +  "-" + endTimeCalendar.weekYear

            val child = "vo2max-week-data"
            val file = File(context.cacheDir, child)
            file.printWriter().use { out ->
                out.println(
                    context.getString(R.string.date_title) + ","
                        + context.getString(R.string.time_title) + ","
                        + context.getString(R.string.vo2max)
                )
                data.forEach {
                    out.println(
                        dateAndTimeFormatter.format(it.timestamp) + ","
                            + timeFormatter.format(it.timestamp) + ","
                            + it.value
                    )
                }
            }
            // Create file name
            val filename = context.getString(R.string.vo2max) + " " +
                    endTimeString + getSourceLabel(sourceApp) + ".csv"
            Utilities.log2(context, "write week vo2max data to file in gdrive: $filename")
            uploadVo2maxFile(context, file, filename)

        }
        else {
            Utilities.logInfo(context, "gdrive empty week vo2max data")
        }
    }

    /**
     * Writes daily step counts, named by the endTime day.
     */
    fun exportDaySteps(context: Context, endTime: Long, data: List<StepRecord>, sourceApp: String) {
        if (data.isNotEmpty()) {
            val dateFormatter = SimpleDateFormat("yyy.MM.dd")
            val dateAndTimeFormatter = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormatter = SimpleDateFormat("HH:mm:ss")
            val child = "steps-day-data"
            val file = File(context.cacheDir, child)
            file.printWriter().use { out ->
                out.println(
                    context.getString(R.string.date_title) + ","
                        + context.getString(R.string.time_title) + ","
                        + context.getString(R.string.row_steps)
                )
                data.forEach {
                    out.println(
                        dateAndTimeFormatter.format(it.timestamp) + ","
                            + timeFormatter.format(it.timestamp) + ","
                            + it.steps
                    )
                }
            }
            // Create file name
            val endTimeString = dateFormatter.format(endTime)
            val filename = context.getString(R.string.label_steps_neutral_checkbox) + " "+
                    endTimeString + getSourceLabel(sourceApp) + ".csv"
            Utilities.log2(context, "write day step data to file in gdrive: $filename")
            uploadStepFile(context, file, filename)
        }
    }

    /**
     * Writes weekly water intake. The unit preference is parsed as an integer: code 2 multiplies
     * each value by mlToFluidOunces, and anything else keeps the value as stored. For example 500
     * × 0.033814 gives about 16.907.
     */
    fun exportWeekWater(context: Context, endTime: Long, data: List<SourcedMeasurement>, sourceApp: String) {

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val waterUnitOfMeasureString = sharedPreferences.getString(
            context.getString(R.string.pref_unit_of_measure_water_key),
            context.getString(R.string.pref_unit_of_measure_water_intake_default)
        )
        val waterUnitOfMeasureCode = waterUnitOfMeasureString?.toInt()
        val waterFactor = if(waterUnitOfMeasureCode != null && waterUnitOfMeasureCode == 2) mlToFluidOunces else 1.0F

        if (data.isNotEmpty()) {
            val dateAndTimeFormatter = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormatter = SimpleDateFormat("HH:mm:ss")

            val child = "water-week-data"
            val file = File(context.cacheDir, child)

            val endTimeCalendar = Calendar.getInstance()
            endTimeCalendar.timeInMillis = endTime
            val weekOfYear = endTimeCalendar.get(Calendar.WEEK_OF_YEAR)
            val endTimeString = weekOfYear.toString() +  "-" + endTimeCalendar.weekYear

            file.printWriter().use { out ->
                out.println(
                    context.getString(R.string.date_title) + ","
                        + context.getString(R.string.time_title) + ","
                        + context.getString(R.string.row_water_intake_rate)
                )
                data.forEach {
                    // The factor is applied while writing, so the file carries converted amounts
                    // and the records passed in stay unchanged.
                    out.println(
                        dateAndTimeFormatter.format(it.timestamp) + ","
                            + timeFormatter.format(it.timestamp) + ","
                            + it.value * waterFactor
                    )
                }
            }
            // Create file name
            val filename = context.getString(R.string.label_water_checkbox) +" "+ endTimeString +
                getSourceLabel(sourceApp) + ".csv"
            uploadWaterFile(context, file, filename)
        }
        else {
            Utilities.logInfo(context, "gdrive empty week water data")
        }
    }

    /**
     * Writes daily VO2 max with the same columns as the weekly file, named by the endTime day.
     */
    fun exportDayVo2Max(context: Context, endTime: Long, data: List<TimestampedSample>, sourceApp: String) {
        if (data.isNotEmpty()) {
            val dateFormatter = SimpleDateFormat("yyy.MM.dd")
            val dateAndTimeFormatter = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormatter = SimpleDateFormat("HH:mm:ss")
            val child = "vo2max-day-data"
            val file = File(context.cacheDir, child)
            file.printWriter().use { out ->
                out.println(
                    context.getString(R.string.date_title) + ","
                        + context.getString(R.string.time_title) + ","
                        + context.getString(R.string.vo2max)
                )
                data.forEach {
                    out.println(
                        dateAndTimeFormatter.format(it.timestamp) + ","
                            + timeFormatter.format(it.timestamp) + ","
                            + it.value
                    )
                }
            }
            // Create file name
            val endTimeString = dateFormatter.format(endTime)
            val filename = context.getString(R.string.vo2max) + " "+
                    endTimeString + getSourceLabel(sourceApp) + ".csv"
            uploadVo2maxFile(context, file, filename)
        }
    }

    /**
     * Writes weekly body composition as a 14-column CSV and then as a FIT file of the same
     * records, both uploaded to the weight folder. Weight unit code 2 converts mass values to
     * pounds.
     */
    fun exportWeekWeight(context: Context, endTime: Long, data: List<BodyComposition>, sourceApp: String) {

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val weightUnitOfMeasureString = sharedPreferences.getString(
            context.getString(R.string.pref_unit_of_measure_weight_key),
            context.getString(R.string.pref_unit_of_measure_weight_default)
        )
        val weightUnitOfMeasureCode = weightUnitOfMeasureString?.toInt()
        val weightFactor = if(weightUnitOfMeasureCode != null && weightUnitOfMeasureCode == 2) kgToPounds else 1.0F

        if (data.isNotEmpty()) {
            val dateAndTimeFormatter = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormatter = SimpleDateFormat("HH:mm:ss")
            val endTimeCalendar = Calendar.getInstance()
            endTimeCalendar.timeInMillis = endTime
            val weekOfYear = endTimeCalendar.get(Calendar.WEEK_OF_YEAR)
            val endTimeString = weekOfYear.toString() +  "-" + endTimeCalendar.weekYear

            val child = "weight-week-data"
            val file = File(context.cacheDir, child)
            file.printWriter().use { out ->
                out.println(
                    context.getString(R.string.date_title) + ","
                        + context.getString(R.string.time_title) + ","
                        + context.getString(R.string.row_weight) + ","
                        + context.getString(R.string.row_body_fat) + ","
                        + context.getString(R.string.row_body_fat_mass) + ","
                        + context.getString(R.string.row_fat_free_perc) + ","
                        + context.getString(R.string.row_fat_free_mass) + ","
                        + context.getString(R.string.row_skeletal_muscle_perc) + ","
                        + context.getString(R.string.row_skeletal_muscle_mass) + ","
                        + context.getString(R.string.row_muscle_mass_perc) + ","
                        + context.getString(R.string.row_muscle_mass) + ","
                        + context.getString(R.string.bone_mass) + ","
                        + context.getString(R.string.row_body_water) + ","
                        + context.getString(R.string.row_base_metabolic_rate)
                )
                data.forEach {
                    // Only the mass values are multiplied by the factor: weight, body fat mass,
                    // fat-free mass and skeletal muscle mass. Percentages and the other fields are
                    // written as stored, and every value is quoted, so 80 kg in pounds appears as
                    // "176.3698".
                    val output = (dateAndTimeFormatter.format(it.timestamp) + ","
                        + timeFormatter.format(it.timestamp) + ","
                        + "\"${it.weight * weightFactor}\","
                        + "\"${it.bodyFatPerc}\","
                        + "\"${it.bodyFatMass * weightFactor}\","
                        + "\"${it.fatFreePerc}\","
                        + "\"${it.fatFreeMass * weightFactor}\","
                        + "\"${it.skeletalMusclePerc}\","
                        + "\"${it.skeletalMuscleMass * weightFactor}\","
                        + "\"${it.muscleMassPerc}\","
                        + "\"${it.proteinPerc}\","
                        + "\"${it.visceralFatIndex}\","
                        + "\"${it.bodyWater}\","
                        + "\"${it.bmr}\"")
                    out.println(output)
                }
            }
            // Create file name
            val filename = context.getString(R.string.label_weight_only_checkbox) +" "+ endTimeString +
                getSourceLabel(sourceApp) + ".csv"
            Utilities.log2(context, "write week weight data to file in gdrive: $filename")
            // The CSV upload has finished before the FIT file is generated below.
            uploadWeightFile(context, file, filename)

            // Also export FIT file
            val fitFilename = context.getString(R.string.label_weight_only_checkbox) +" "+ endTimeString +
                getSourceLabel(sourceApp) + ".fit"
            val fitChild = "weight-week-data-fit"
            val fitFile = File(context.cacheDir, fitChild)
            // FitExporter receives the unconverted records, so the unit factor affects only the
            // CSV.
            FitExporter.writeWeightFit(context, fitFile,  data)
            uploadWeightFile(context, fitFile, fitFilename)
        }
        else {
            Utilities.logInfo(context, "gdrive empty week weight data")
        }
    }

    /**
     * Writes daily water intake, named with the monthTime day as year.month.day. The unit factor
     * is computed even when the list turns out to be empty.
     */
    fun writeWaterDayData(context: Context, monthTime: Long, waterList: List<SourcedMeasurement>, sourceApp: String) {
        val fixedUnitValueWeight =
            PreferenceManager.getDefaultSharedPreferences(context).getString(
                context.getString(R.string.pref_unit_of_measure_water_key),
                context.getString(R.string.pref_unit_of_measure_water_intake_default)
            )?.toInt() == 2
        val unitFactor = if (fixedUnitValueWeight) {
            mlToFluidOunces
        } else {
            1f
        }
        if (waterList.isNotEmpty()) {
            val dateOnlyFormat = SimpleDateFormat("yyy.MM.dd")
            val waterDataFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val waterTimeFormat = SimpleDateFormat("HH:mm:ss")
            val cacheDir = context.cacheDir
            val fileName = context.getString(R.string.label_water_checkbox) + " " + dateOnlyFormat.format(monthTime) + getSourceLabel(sourceApp) + ".csv"
            val file = File(cacheDir, "water-day-data")
            file.printWriter().use { out ->
                out.println("${context.getString(R.string.date_title)},${context.getString(R.string.time_title)},${context.getString(R.string.row_water_intake_rate)}")
                waterList.forEach {
                    out.println("${waterDataFormat.format(it.timestamp)},${waterTimeFormat.format(it.timestamp)},${it.value * unitFactor}")
                }
            }
            uploadWaterFile(context, file, fileName)
        }
    }

    /**
     * Writes daily body composition as a CSV and then a FIT file, using the same naming with .csv
     * and .fit.
     */
    fun writeWeightDayData(context: Context, monthTime: Long, weightList: List<BodyComposition>, sourceApp: String) {
        val fixedUnitValueWeight =
            PreferenceManager.getDefaultSharedPreferences(context).getString(
                context.getString(R.string.pref_unit_of_measure_weight_key),
                context.getString(R.string.pref_unit_of_measure_weight_default)
            )?.toInt() == 2
        val unitFactor = if (fixedUnitValueWeight) {
            kgToPounds
        } else {
            1f
        }
        if (weightList.isNotEmpty()) {
            val dateOnlyFormat = SimpleDateFormat("yyy.MM.dd")
            val weightDataFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val weightTimeFormat = SimpleDateFormat("HH:mm:ss")
            val cacheDir = context.cacheDir
            val fileName = context.getString(R.string.label_weight_only_checkbox) + " " + dateOnlyFormat.format(monthTime) + getSourceLabel(sourceApp) + ".csv"
            val file = File(cacheDir, "weight-day-data")
            file.printWriter().use { out ->
                out.println("${context.getString(R.string.date_title)},${context.getString(R.string.time_title)},${context.getString(R.string.row_weight)},${context.getString(R.string.row_body_fat)},${context.getString(R.string.row_body_fat_mass)},${context.getString(R.string.row_fat_free_perc)},${context.getString(R.string.row_fat_free_mass)},${context.getString(R.string.row_skeletal_muscle_perc)},${context.getString(R.string.row_skeletal_muscle_mass)},${context.getString(R.string.row_muscle_mass_perc)},${context.getString(R.string.row_muscle_mass)},${context.getString(R.string.bone_mass)},${context.getString(R.string.row_body_water)},${context.getString(R.string.row_base_metabolic_rate)}")
                weightList.forEach {
                    // The muscle mass column is computed as weight × muscleMassPerc / 100 ×
                    // factor. So 80 kg at 40 gives 32.0, or about 70.548 when converted to pounds.
                    out.println("${weightDataFormat.format(it.timestamp)},${weightTimeFormat.format(it.timestamp)},\"${it.weight * unitFactor}\",\"${it.bodyFatPerc}\",\"${it.bodyFatMass * unitFactor}\",\"${it.fatFreePerc}\",\"${it.fatFreeMass * unitFactor}\",\"${it.skeletalMusclePerc}\",\"${it.skeletalMuscleMass * unitFactor}\",\"${it.muscleMassPerc}\",\"${it.weight * it.muscleMassPerc / 100 * unitFactor}\",\"${it.boneMass}\",\"${it.bodyWater}\",\"${it.bmr}\"")
                }
            }
            uploadWeightFile(context, file, fileName)
            val fileNameFit = context.getString(R.string.label_weight_only_checkbox) + " " + dateOnlyFormat.format(monthTime) + getSourceLabel(sourceApp) + ".fit"
            // The cache name weight-day-data-fit is also used by exportWeightCsv.
            val fitFile = File(cacheDir, "weight-day-data-fit")
            FitExporter.writeWeightFit(context, fitFile, weightList)
            uploadWeightFile(context, fitFile, fileNameFit)
        }
    }

    /**
     * Writes absolute temperatures for a month. When the temperature unit preference is 2, each
     * value goes through celsiusToFahrenheit, so 36.6 becomes about 97.88.
     */
    fun writeTemperatureMonthData(context: Context, monthTime: Long, dataList: List<TemperatureData>, sourceApp: String) {
        if (dataList.isNotEmpty()) {
            val fixedUnitValue =
                PreferenceManager.getDefaultSharedPreferences(context).getString(
                    context.getString(R.string.pref_unit_of_measure_temperature_key),
                    context.getString(R.string.pref_unit_of_measure_temperature_default)
                )?.toInt()
            val fixedUnitIsFahrenheit = fixedUnitValue == 2
            val dataFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormat = SimpleDateFormat("HH:mm:ss")
            // MMMM gives the full month name in the device language and yyyy the year, so the name
            // reads label, a space, month name, year, source and .csv.
            val monthFormat = SimpleDateFormat("MMMM yyyy")
            val cacheDir = context.cacheDir
            val fileName = context.getString(R.string.absolute_temperature_title) + " " + monthFormat.format(monthTime) + getSourceLabel(sourceApp) + ".csv"
            val file = File(cacheDir, "absolute-temperature-month-data")
            file.printWriter().use { out ->
                out.println("${context.getString(R.string.date_title)},${context.getString(R.string.time_title)},${context.getString(R.string.label_temperature_checkbox)}")
                dataList.forEach {
                    val exportedTemperature = if (fixedUnitIsFahrenheit) {
                        celsiusToFahrenheit(it.temperature)
                    } else {
                        it.temperature
                    }
                    out.println("${dataFormat.format(it.timestamp)},${timeFormat.format(it.timestamp)},${exportedTemperature}")
                }
            }
            uploadTemperatureFile(context, file, fileName)
        } else {
            Utilities.logError(context, "gdrive empty month absolute temperature data")
        }
    }

    /**
     * Writes monthly blood pressure with diastolic, systolic, pulse and comment per reading, named
     * by the month of monthTime.
     */
    fun writeBloodPressureMonthData(context: Context, monthTime: Long, bpList: List<BloodPressure>, sourceApp: String) {
        if (bpList.isNotEmpty()) {
            val dataFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormat = SimpleDateFormat("HH:mm:ss")
            val monthFormat = SimpleDateFormat("MMMM yyyy")
            val cacheDir = context.cacheDir
            val fileName = context.getString(R.string.label_bp_checkbox) + " " + monthFormat.format(monthTime) + getSourceLabel(sourceApp) + ".csv"
            val file = File(cacheDir, "bp-month-data")
            file.printWriter().use { out ->
                out.println("${context.getString(R.string.date_title)},${context.getString(R.string.time_title)},${context.getString(R.string.blood_pressure_diastolic)},${context.getString(R.string.blood_pressure_systolic)},${context.getString(R.string.row_heart_rate)},${context.getString(R.string.comment_title)}")
                bpList.forEach {
                    // The comment is the last field, quoted only when it holds a comma, quote or newline.
                    out.println("${dataFormat.format(it.timestamp)},${timeFormat.format(it.timestamp)},${it.diastolic},${it.systolic},${it.pulse},${csvField(it.comment)}")
                }
            }
            uploadBloodPressureFile(context, file, fileName)
        } else {
            Utilities.logError(context, "gdrive empty month bp data")
        }
    }

    /**
     * Creates a blood pressure folder named only label_bp_checkbox when no id is stored, with no
     * name search first, and saves the new id. The Drive call runs on Dispatchers.IO while
     * runBlocking holds the calling thread until it ends. With no Drive service only an error is
     * logged.
     */
    fun createBloodPressureFolder(context: Context) {
        bloodPressureFolderId =
            PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.gdrive_bp_folder_id), null)
        val drive = getDriveService(context)
        drive?.let { service ->
            runBlocking {
                launch(Dispatchers.IO) {
                    // Create the folder on Drive when no folder id is stored yet
                    if (bloodPressureFolderId == null) {
                        val folderMetadata = com.google.api.services.drive.model.File()
                        folderMetadata.name = context.getString(R.string.label_bp_checkbox)
                        folderMetadata.mimeType = "application/vnd.google-apps.folder"
                        val folder = service.files().create(folderMetadata).setFields("id").execute()
                        bloodPressureFolderId = folder.id
                        // apply() updates the in-memory preferences at once and writes to disk in
                        // the background. The field was set one line earlier for the upload in
                        // progress.
                        PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putString(context.getString(R.string.gdrive_bp_folder_id), folder.id).apply()
                    }
                }
            }
        } ?: Utilities.logError(context, "error create gdrive bp folder")
    }

    /**
     * Writes monthly blood sugar and uploads it to the folder under gdrive_bs_folder_id.
     */
    fun writeBloodSugarMonthData(context: Context, monthTime: Long, bsList: List<BloodSugarData>, sourceApp: String) {
        if (bsList.isNotEmpty()) {
            val dataFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormat = SimpleDateFormat("HH:mm:ss")
            val monthFormat = SimpleDateFormat("MMMM yyyy")
            val cacheDir = context.cacheDir
            val fileName = context.getString(R.string.label_bs_checkbox) + " " + monthFormat.format(monthTime) + getSourceLabel(sourceApp) + ".csv"
            val file = File(cacheDir, "bs-month-data")
            file.printWriter().use { out ->
                out.println("${context.getString(R.string.date_title)},${context.getString(R.string.time_title)},${context.getString(R.string.row_blood_glucose)}")
                bsList.forEach {
                    out.println("${dataFormat.format(it.timestamp)},${timeFormat.format(it.timestamp)},${it.glucose}")
                }
            }
            uploadBodyStatsFile(context, file, fileName)
        } else {
            Utilities.logError(context, "gdrive empty month bs data")
        }
    }

    /**
     * Writes monthly calories. The three lists must be non-empty and of equal size, and they are
     * combined by index as in exportCaloriesWeek.
     */
    fun writeCaloriesMonthData(context: Context, monthTime: Long, activeCals: List<SourcedReading>, restingCals: List<SourcedReading>, totalCals: List<SourcedReading>, sourceApp: String) {
        if (activeCals.isNotEmpty() && activeCals.size == restingCals.size && activeCals.size == totalCals.size) {
            val dataFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormat = SimpleDateFormat("HH:mm:ss")
            val monthFormat = SimpleDateFormat("MMMM yyyy")
            val cacheDir = context.cacheDir
            val fileName = context.getString(R.string.label_calories_checkbox) + " " + monthFormat.format(monthTime) + getSourceLabel(sourceApp) + ".csv"
            val file = File(cacheDir, "calories-month-data")
            file.printWriter().use { out ->
                out.println("${context.getString(R.string.date_title)},${context.getString(R.string.time_title)},${context.getString(R.string.active_calories)},${context.getString(R.string.resting_calories)},${context.getString(R.string.total_calories)}")
                for (i in activeCals.indices) {
                    val activeCal = activeCals[i]
                    val restingCal = restingCals[i]
                    val totalCal = totalCals[i]
                    val startTime = activeCal.startTime
                    out.println("${dataFormat.format(startTime)},${timeFormat.format(startTime)},\"${activeCal.value}\",\"${restingCal.value}\",\"${totalCal.value}\"")
                }
            }
            uploadCaloriesFile(context, file, fileName)
        } else {
            // Separates an all-empty set from a size mismatch: sizes 0, 0 and 0 log empty data,
            // while 4, 4 and 3 log the three counts.
            if (activeCals.isEmpty() && activeCals.size == restingCals.size && activeCals.size == totalCals.size) {
                Utilities.logError(context, "gdrive empty month calories data")
            } else {
                Utilities.logError(context, "gdrive month calories data not same count: ${activeCals.size} - ${restingCals.size} - ${totalCals.size}")
            }
        }
    }

    /**
     * Writes monthly heart rate with a source column, where a null source is written as an empty
     * field.
     */
    fun writeHeartRateMonthData(context: Context, monthTime: Long, hrList: List<HeartRateData>, sourceApp: String) {
        if (hrList.isNotEmpty()) {
            val dataFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormat = SimpleDateFormat("HH:mm:ss")
            val monthFormat = SimpleDateFormat("MMMM yyyy")
            val cacheDir = context.cacheDir
            val fileName = context.getString(R.string.label_hr_only_checkbox) + " " + monthFormat.format(monthTime) + getSourceLabel(sourceApp) + ".csv"
            val file = File(cacheDir, "hr-month-data")
            file.printWriter().use { out ->
                out.println("${context.getString(R.string.date_title)},${context.getString(R.string.time_title)},${context.getString(R.string.row_heart_rate)},${context.getString(R.string.row_source)}")
                hrList.forEach {
                    out.println("${dataFormat.format(it.timestamp)},${timeFormat.format(it.timestamp)},${it.bpm},${it.source ?: ""}")
                }
            }
            uploadHeartRateFile(context, file, fileName)
        } else {
            Utilities.logError(context, "gdrive empty month hr data")
        }
    }

    /**
     * Loads gdriveHrFolderId and creates a folder named label_hr_only_checkbox on Dispatchers.IO
     * only when the id is still null, then stores the new id with apply(). The upload helpers call
     * it only when the id is non-null, so from there it makes no Drive call.
     */
    fun createGdriveHrFolder(context: Context) {
        gdriveHrFolderId =
            PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.gdrive_hr_folder_id), null)
        val drive = getDriveService(context)
        drive?.let { service ->
            runBlocking {
                launch(Dispatchers.IO) {
                    // Create the folder on Drive when no folder id is stored yet
                    if (gdriveHrFolderId == null) {
                        val folderMetadata = com.google.api.services.drive.model.File()
                        folderMetadata.name = context.getString(R.string.label_hr_only_checkbox)
                        folderMetadata.mimeType = "application/vnd.google-apps.folder"
                        val folder = service.files().create(folderMetadata).setFields("id").execute()
                        gdriveHrFolderId = folder.id
                        PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putString(context.getString(R.string.gdrive_hr_folder_id), folder.id).apply()
                    }
                }
            }
        } ?: Utilities.logError(context, "error create gdrive hr folder")
    }

    /**
     * Writes monthly HRV to the heart rate folder. An empty list does nothing.
     */
    fun writeHrvMonthData(context: Context, monthTime: Long, dataList: List<HrvData>, sourceApp: String) {
        if (dataList.isNotEmpty()) {
            val dataFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormat = SimpleDateFormat("HH:mm:ss")
            val monthFormat = SimpleDateFormat("MMMM yyyy")
            val cacheDir = context.cacheDir
            val fileName = context.getString(R.string.label_hrv) + " " + monthFormat.format(monthTime) + getSourceLabel(sourceApp) + ".csv"
            val file = File(cacheDir, "hrv-month-data")
            file.printWriter().use { out ->
                out.println("${context.getString(R.string.date_title)},${context.getString(R.string.time_title)},${context.getString(R.string.row_hrv)}")
                dataList.forEach {
                    out.println("${dataFormat.format(it.timestamp)},${timeFormat.format(it.timestamp)},${it.value}")
                }
            }
            uploadHeartRateFileCopy(context, file, fileName)
        }
    }

    /**
     * Writes one month of health records per data type to a CSV file in the app cache directory, then
     * hands that file to the matching upload call under a name built from the type label, the month,
     * and the source label.
     */
    ////////////////////////
    // Nutrition
    fun exportMonthNutrition(context: Context, monthEpochMillis: Long, nutritionList: List<NutritionRecord>, sourceApp: String) {
        // Logs through Utilities.logger and returns before anything is written.
        if (nutritionList.isEmpty()) {
            Utilities.logger.logMessage(context, "gdrive empty month nutrition data")
            return
        }

        val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
        val timeFormat = SimpleDateFormat("HH:mm:ss")
        val dateFormatMonth = SimpleDateFormat("MMMM yyyy")
        // Cache file nutrition-month-data, rewritten on each call.
        val tempFile = File(context.cacheDir, "nutrition-month-data")

        tempFile.printWriter().use { out ->
            // Write CSV header
            val headerText = context.getString(R.string.date_title) + "," +
                    context.getString(R.string.time_title) + "," +
                    context.getString(R.string.meal_type_title) + "," +
                    context.getString(R.string.name_title) + "," +
                    context.getString(R.string.description_title) + "," +
                    context.getString(R.string.kCal_title) + "," +
                    context.getString(R.string.carbohydrate_title) + "," +
                    context.getString(R.string.cholestorol_title) + "," +
                    context.getString(R.string.fat_title) + "," +
                    context.getString(R.string.fiber_title) + "," +
                    context.getString(R.string.sugar_title)
            out.println (headerText)

            // Same eleven columns as the weekly nutrition file, joined with plain commas.
            for (nutrition in nutritionList) {
                val rowText = dateTimeFormat.format(nutrition.timestamp) + "," +
                        timeFormat.format(nutrition.timestamp) + "," +
                        nutrition.mealType + "," +
                        nutrition.mealName + "," +
                        nutrition.notes + "," +
                        nutrition.calories + "," +
                        nutrition.carbohydrates + "," +
                        nutrition.cholesterol + "," +
                        nutrition.fat + "," +
                        nutrition.fiber + "," +
                        nutrition.sugar

                out.println (rowText)
            }
        }

        // Named with the nutrition label and the month of monthEpochMillis.
        val monthText = dateFormatMonth.format(monthEpochMillis)
        val fileNameText = context.getString(R.string.label_nutrition_checkbox) + " " + monthText + getSourceLabel(sourceApp) + ".csv"
        uploadNutritionFile(context, tempFile, fileNameText)
    }

    ////////////////////////
    // OS
    fun exportMonthOs(context: Context, monthEpochMillis: Long, osList: List<IntervalRecord>, sourceApp: String) {
        // Writes monthly os values, dated by each interval's start.
        if (osList.isEmpty()) {
            Utilities.logger.logMessage(context, "gdrive empty month os data")
            return
        }

        val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
        val timeFormat = SimpleDateFormat("HH:mm:ss")
        val dateFormatMonth = SimpleDateFormat("MMMM yyyy")
        val tempFile = File(context.cacheDir, "os-month-data")

        tempFile.printWriter().use { out ->
            // Write CSV header
            val headerText = context.getString(R.string.date_title) + "," +
                    context.getString(R.string.time_title) + "," +
                    context.getString(R.string.row_os)
            out.println (headerText)


            for (os in osList) {
                val rowText = dateTimeFormat.format(os.startTime) + "," +
                        timeFormat.format(os.startTime) + "," +
                        os.value
                out.println (rowText)
            }
        }

        val monthText = dateFormatMonth.format(monthEpochMillis)
        val fileNameText = context.getString(R.string.label_os_checkbox) + " " + monthText + getSourceLabel(sourceApp) + ".csv"
        uploadOsFile(context, tempFile, fileNameText)
    }

    ////////////////////////
    // Resting heart rate
    fun exportMonthRestingHeartRate(
        context: Context,
        monthEpochMillis: Long,
        restingHeartRateList: List<HeartRateData>,
        sourceApp: String
    ) {
        // Writes monthly resting heart rate to the heart rate folder through
        // uploadHeartRateFileAgain.
        if (restingHeartRateList.isEmpty()) {
            Utilities.logger.logMessage(context, "gdrive empty month rhr data")
            return
        }

        val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
        val timeFormat = SimpleDateFormat("HH:mm:ss")
        val dateFormatMonth = SimpleDateFormat("MMMM yyyy")
        val tempFile = File(context.cacheDir, "rhr-month-data")

        tempFile.printWriter().use { out ->
            // Write header
            val headerText = context.getString(R.string.date_title) + "," +
                    context.getString(R.string.time_title) + "," +
                    context.getString(R.string.resting_heart_rate_title)
            out.println(headerText)

            // Write rows
            for (restingHeartRate in restingHeartRateList) {
                val rowText = dateTimeFormat.format(restingHeartRate.timestamp) + "," +
                        timeFormat.format(restingHeartRate.timestamp) + "," +
                        restingHeartRate.bpm
                out.println(rowText)
            }
        }

        val monthText = dateFormatMonth.format(monthEpochMillis)
        val fileNameText = context.getString(R.string.label_rhr) + " " + monthText + getSourceLabel(sourceApp) + ".csv"
        uploadHeartRateFileAgain(context, tempFile, fileNameText)
    }

    ////////////////////////
    // Temperature
    fun exportMonthRelativeTemperature(
        context: Context,
        monthEpochMillis: Long,
        temperatureList: List<TemperatureData>,
        sourceApp: String
    ) {
        // Writes monthly relative temperature values as stored.
        if (temperatureList.isEmpty()) {
            Utilities.logger.logMessage(context, "gdrive empty month relative temperature data")
            return
        }

        val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
        val timeFormat = SimpleDateFormat("HH:mm:ss")
        val dateFormatMonth = SimpleDateFormat("MMMM yyyy")
        val tempFile = File(context.cacheDir, "relative-temperature-month-data")

        tempFile.printWriter().use { out ->
            // Write header
            val headerText = context.getString(R.string.date_title) + "," +
                    context.getString(R.string.time_title) + "," +
                    context.getString(R.string.label_temperature_checkbox)
            out.println(headerText)

            // Write rows
            for (temperature in temperatureList) {
                val rowText = dateTimeFormat.format(temperature.timestamp) + "," +
                        timeFormat.format(temperature.timestamp) + "," +
                        temperature.temperature
                out.println(rowText)
            }
        }

        val monthText = dateFormatMonth.format(monthEpochMillis)
        val fileNameText = context.getString(R.string.relative_temperature_title) + " " + monthText + getSourceLabel(sourceApp) + ".csv"
        uploadTemperatureFile(context, tempFile, fileNameText)
    }

    ////////////////////////
    // Sleep
    fun createSleepFolder(context: Context) {
        // Loads sleepFolderId and runs ensureSleepFolder under runBlocking, which waits for the
        // check and any re-creation of the folder. Without a Drive service it logs an error.
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        sleepFolderId = preferences.getString(context.getString(R.string.gdrive_sleep_folder_id), null)

        val driveService = getDriveService(context)
        var success = true
        if (driveService != null) {
            runBlocking {
                val success2 = ensureSleepFolder(driveService, context)
                if (success2 == null) success = false
            }
        }
        else success = false
        if(!success) {
            Utilities.logger.logMessage(context, "error create gdrive sleep folder")
        }
    }

    /**
     * Writes monthly sleep stages. An empty list returns without logging.
     */
    fun exportMonthSleep(context: Context, monthEpochMillis: Long, sleepSessionList: List<SleepSession>, sourceApp: String) {
        if (sleepSessionList.isEmpty()) {
            return
        }

        val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
        val timeFormat = SimpleDateFormat("HH:mm:ss")
        val tempFile = File(context.cacheDir, "month-sleep-data")

        tempFile.printWriter().use { out ->
            // CSV header
            val sleepStageTitle = context.getString(R.string.row_sleep_stage)
            val headerText = "${context.getString(R.string.date_title)},${context.getString(R.string.time_title)}," +
                    "${context.getString(R.string.row_duration_in_seconds)},$sleepStageTitle"
            out.println(headerText)

            // Rows: one line per sleep stage
            for (session in sleepSessionList) {
                // Each stage becomes one row, and its duration is in whole seconds, so 1800000 ms
                // is written as 1800.
                session.sleepStages?.forEach { stage ->
                    val durationInSeconds = (stage.endTime - stage.startTime) / 1000
                    val rowText = buildString {
                        append(dateTimeFormat.format(stage.startTime))
                        append(",")
                        append(timeFormat.format(stage.startTime))
                        append(",")
                        append(durationInSeconds)
                        append(",")
                        append(stage.level)
                    }
                    out.println(rowText)
                }
            }
        }

        // The name joins the week number of monthEpochMillis, a dash and the month text. A month
        // starting in week 10 gives 10- followed by the month name and year.
        val cal = Calendar.getInstance().apply { timeInMillis = monthEpochMillis }
        val weekOfYear = cal.get(Calendar.WEEK_OF_YEAR)
        val dateFormatMonth = SimpleDateFormat("MMMM yyyy")
        val monthName = dateFormatMonth.format(monthEpochMillis)
        val fileNameText = context.getString(R.string.label_sleep_checkbox) + " " + weekOfYear + "-$monthName" + getSourceLabel(sourceApp) + ".csv"

        uploadSleepFile(context, tempFile, fileNameText)
    }

    /////////////////////////
    // Steps
    fun exportMonthSteps(context: Context, monthEpochMillis: Long, stepsList: List<StepRecord>, sourceApp: String) {
        // Writes monthly step counts, named by month.
        if (stepsList.isEmpty()) {
            Utilities.logger.logMessage(context, "gdrive empty month step data")
            return
        }

        val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
        val timeFormat = SimpleDateFormat("HH:mm:ss")
        val dateFormatMonth = SimpleDateFormat("MMMM yyyy")
        val tempFile = File(context.cacheDir, "step-month-data")

        tempFile.printWriter().use { out ->
            // Write header
            val headerText = "${context.getString(R.string.date_title)}," +
                    "${context.getString(R.string.time_title)}," +
                    context.getString(R.string.row_steps)
            out.println(headerText)

            // Write data rows
            for (steps in stepsList) {
                val rowText = "${dateTimeFormat.format(steps.timestamp)}," +
                        "${timeFormat.format(steps.timestamp)}," +
                        "${steps.steps}"
                out.println(rowText)
            }
        }

        // Prepare file name
        val monthText = dateFormatMonth.format(monthEpochMillis)
        val fileNameText = "${context.getString(R.string.label_steps_neutral_checkbox)} $monthText${getSourceLabel(sourceApp)}.csv"

        uploadStepFile(context, tempFile, fileNameText)
    }

    ////////////////////////
    // Vo2max
    fun exportMonthVo2Max(
        context: Context,
        monthEpochMillis: Long,
        vo2maxList: List<TimestampedSample>,
        sourceApp: String
    ) {
        // Writes monthly VO2 max values, named with the vo2max string and the month.
        if (vo2maxList.isEmpty()) {
            Utilities.logger.logMessage(context, "gdrive empty month vo2max data")
            return
        }

        val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
        val timeFormat = SimpleDateFormat("HH:mm:ss")
        val dateFormatMonth = SimpleDateFormat("MMMM yyyy")
        val tempFile = File(context.cacheDir, "vo2max-month-data")

        tempFile.printWriter().use { out ->
            // Header
            val headerText = "${context.getString(R.string.date_title)}," +
                    "${context.getString(R.string.time_title)}," +
                    context.getString(R.string.vo2max)
            out.println(headerText)

            // Data rows
            for (vo2max in vo2maxList) {
                val rowText = "${dateTimeFormat.format(vo2max.timestamp)}," +
                        "${timeFormat.format(vo2max.timestamp)}," +
                        "${vo2max.value}"
                out.println(rowText)
            }
        }

        // File name
        val monthText = dateFormatMonth.format(monthEpochMillis)
        val fileNameText = "${context.getString(R.string.vo2max)} $monthText${getSourceLabel(sourceApp)}.csv"

        uploadVo2maxFile(context, tempFile, fileNameText)
    }

    ////////////////////////
    // Water
    fun exportMonthWater(context: Context, monthEpochMillis: Long, waterList: List<SourcedMeasurement>, sourceApp: String) {
        // The unit factor is resolved before the empty check, and only code 2 converts to fluid
        // ounces.
        val waterUnits = PreferenceManager.getDefaultSharedPreferences(context).getString(
            context.getString(R.string.pref_unit_of_measure_water_key),
            context.getString(R.string.pref_unit_of_measure_water_intake_default)
        )
        // Unit preference 2 converts the stored amounts with the fluid ounce factor
        val valueFactor = when (waterUnits?.toInt()) {
            2 -> mlToFluidOunces
            else -> 1f
        }

        if (waterList.isEmpty()) {
            Utilities.logger.logMessage(context, "gdrive empty month water data")
            return
        }

        val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
        val timeFormat = SimpleDateFormat("HH:mm:ss")
        val dateFormatMonth = SimpleDateFormat("MMMM yyyy")
        val tempFile = File(context.cacheDir, "water-month-data")

        tempFile.printWriter().use { out ->
            // Header row
            val headerText = "${context.getString(R.string.date_title)}," +
                    "${context.getString(R.string.time_title)}," +
                    context.getString(R.string.row_water_intake_rate)
            out.println(headerText)

            // Data rows
            for (waterAmount in waterList) {
                val rowText = "${dateTimeFormat.format(waterAmount.timestamp)}," +
                        "${timeFormat.format(waterAmount.timestamp)}," +
                        "${waterAmount.value * valueFactor}"
                out.println(rowText)
            }
        }

        // File name
        val monthText = dateFormatMonth.format(monthEpochMillis)
        val fileNameText =
            "${context.getString(R.string.label_water_checkbox)} $monthText${getSourceLabel(sourceApp)}.csv"

        uploadWaterFile(context, tempFile, fileNameText)
    }

    ////////////////////////
    // Respiration
    fun exportMonthRespiration(context: Context, monthEpochMillis: Long, respirationList: List<DistanceRecord2>, sourceApp: String) {
        // Writes monthly respiration rates from each record's distance property.
        if (respirationList.isEmpty()) {
            Utilities.logger.logMessage(context, "gdrive empty month respiration data")
            return
        }

        val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
        val timeFormat = SimpleDateFormat("HH:mm:ss")
        val dateFormatMonth = SimpleDateFormat("MMMM yyyy")
        val tempFile = File(context.cacheDir, "respiration-month-data")

        tempFile.printWriter().use { out ->
            // Write header row
            val headerText = "${context.getString(R.string.date_title)}," +
                    "${context.getString(R.string.time_title)}," +
                    "${context.getString(R.string.row_respiration_rate)}"
            out.println(headerText)

            // Write data rows
            respirationList.forEach { recordRespiration ->
                val rowText = "${dateTimeFormat.format(recordRespiration.timestamp)}," +
                        "${timeFormat.format(recordRespiration.timestamp)}," +
                        "${recordRespiration.distance}"
                out.println(rowText)
            }
        }

        // File name
        val monthText = dateFormatMonth.format(monthEpochMillis)
        val fileNameText = "${context.getString(R.string.label_respiration_checkbox)} $monthText${getSourceLabel(sourceApp)}.csv"

        uploadRespirationFile(context, tempFile, fileNameText)
    }

    /**
     * Writes health records to CSV files in the app cache directory and hands each file to an upload
     * call under a name built from the period and source. Weight months are also uploaded as FIT
     * files.
     */
    // =========================================================================
    // WEIGHT — monthly
    // =========================================================================

    @Throws(FileNotFoundException::class)
    fun exportMonthWeight(
        context: Context,
        startTime: Long,
        weightList: List<BodyComposition>,
        sourceApp: String,
    ) {
        // Writes monthly body composition as CSV and then FIT. Weight unit code 2 selects pounds
        // for the mass columns.
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val savedWeightUnit = sharedPref.getString(
            context.getString(R.string.pref_unit_of_measure_weight_key),
            context.getString(R.string.pref_unit_of_measure_weight_default))
        val weightFactor = if (savedWeightUnit?.toInt() == 2) kgToPounds else 1f

        if (weightList.isNotEmpty()) {
            val formatterDate = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val formatterTime = SimpleDateFormat("HH:mm:ss")
            val formatterMonth = SimpleDateFormat("MMMM yyyy")
            val cacheDir = context.cacheDir
            val outputFile = File(cacheDir, "weight-month-data")

            // UTF-8 is set explicitly and the buffer is 8 × 1024 bytes. use closes the whole chain
            // before the upload reads the file.
            PrintWriter(BufferedWriter(OutputStreamWriter(outputFile.outputStream(), Charsets.UTF_8), 8 * 1024))
                .use { out ->
                    val header = listOf(
                        context.getString(R.string.date_title),
                        context.getString(R.string.time_title),
                        context.getString(R.string.row_weight),
                        context.getString(R.string.row_body_fat),
                        context.getString(R.string.row_body_fat_mass),
                        context.getString(R.string.row_fat_free_perc),
                        context.getString(R.string.row_fat_free_mass),
                        context.getString(R.string.row_skeletal_muscle_perc),
                        context.getString(R.string.row_skeletal_muscle_mass),
                        context.getString(R.string.row_muscle_mass_perc),
                        context.getString(R.string.row_muscle_mass),
                        context.getString(R.string.bone_mass),
                        context.getString(R.string.row_body_water),
                        context.getString(R.string.row_base_metabolic_rate),
                    )
                    // joinToString(",") gives the same header text as the concatenated headers of
                    // the other weight exports.
                    out.println(header.joinToString(","))

                    for (record in weightList) {
                        // Same value order, quoting and factor use as exportWeekWeight.
                        val line = formatterDate.format(record.timestamp) + "," +
                                formatterTime.format(record.timestamp) + "," +
                                "\"" + (record.weight * weightFactor) + "\"" + "," +
                                "\"" + record.bodyFatPerc + "\"" + "," +
                                "\"" + (record.bodyFatMass * weightFactor) + "\"" + "," +
                                "\"" + record.fatFreePerc + "\"" + "," +
                                "\"" + (record.fatFreeMass * weightFactor) + "\"" + "," +
                                "\"" + record.skeletalMusclePerc + "\"" + "," +
                                "\"" + (record.skeletalMuscleMass * weightFactor) + "\"" + "," +
                                "\"" + record.muscleMassPerc + "\"" + "," +
                                "\"" + record.proteinPerc + "\"" + "," +
                                "\"" + record.visceralFatIndex + "\"" + "," +
                                "\"" + record.bodyWater + "\"" + "," +
                                "\"" + record.bmr + "\""
                        out.println(line)
                    }
                }

            val fileName = context.getString(R.string.label_weight_only_checkbox) + " " + formatterMonth.format(startTime) +
                    getSourceLabel(sourceApp) + ".csv"
            uploadWeightFile(context, outputFile, fileName)

            // the same month is also uploaded as a FIT file
            val fitFileName = context.getString(R.string.label_weight_only_checkbox) + " " + formatterMonth.format(startTime) +
                    getSourceLabel(sourceApp) + ".fit"
            val fitOutputFile = File(cacheDir, "weight-month-data-fit")
            // FitExporter writes the unconverted records to weight-month-data-fit, which is
            // uploaded under the .fit name.
            FitExporter.writeWeightFit(context, fitOutputFile, weightList)
            uploadWeightFile(context, fitOutputFile, fitFileName)
        } else {
            Utilities.logMessage(context, "gdrive empty month weight data")
        }
    }

    // =========================================================================
    // TEMPERATURE — period
    // =========================================================================

    @Throws(FileNotFoundException::class)
    fun exportTemperaturePeriod(
        context: Context,
        startTime: Long,
        endTime: Long,
        temperatureList: List<TemperatureData>,
        sourceApp: String,
    ) {
        // Writes absolute temperatures for an arbitrary period, named with the first and last day
        // covered.
        if (temperatureList.isNotEmpty()) {
            val formatterDate = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val formatterTime = SimpleDateFormat("HH:mm:ss")
            val formatterDay = SimpleDateFormat("yyy.MM.dd")
            val cacheDir = context.cacheDir
            val outputFile = File(cacheDir, "absolute-temperature-period-data")

            PrintWriter(BufferedWriter(OutputStreamWriter(outputFile.outputStream(), Charsets.UTF_8), 8 * 1024))
                .use { out ->
                    val header = context.getString(R.string.date_title) + "," +
                            context.getString(R.string.time_title) + "," +
                            context.getString(R.string.label_temperature_checkbox)
                    out.println(header)
                    for (record in temperatureList) {
                        val line = formatterDate.format(record.timestamp) + "," +
                                formatterTime.format(record.timestamp) + "," +
                                record.temperature
                        out.println(line)
                    }
                }

            // endTime is treated as exclusive: one second is taken off before formatting, so a
            // period ending exactly at midnight is named with the day before. A seven-day period
            // starting at midnight is therefore named with its first and seventh day.
            val fileName = context.getString(R.string.absolute_temperature_title) + " " +
                    formatterDay.format(startTime) +
                    "-" + formatterDay.format(endTime - 1000) + getSourceLabel(sourceApp) + ".csv"
            uploadTemperatureFile(context, outputFile, fileName)
        } else {
            Utilities.logMessage(context, "gdrive empty period absolute temperature data")
        }
    }

    // =========================================================================
    // BLOOD PRESSURE — period
    // =========================================================================

    @Throws(FileNotFoundException::class)
    fun exportBloodPressurePeriod(
        context: Context,
        startTime: Long,
        endTime: Long,
        bloodPressureList: List<BloodPressure>,
        sourceApp: String,
    ) {
        // Writes blood pressure for a period. This file puts systolic before diastolic and has no
        // pulse or comment columns.
        if (bloodPressureList.isNotEmpty()) {
            val formatterDate = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val formatterTime = SimpleDateFormat("HH:mm:ss")
            val formatterDay = SimpleDateFormat("yyy.MM.dd")
            val cacheDir = context.cacheDir
            val outputFile = File(cacheDir, "bp-period-data")

            PrintWriter(BufferedWriter(OutputStreamWriter(outputFile.outputStream(), Charsets.UTF_8), 8 * 1024))
                .use { out ->
                    val header = context.getString(R.string.date_title) + "," +
                            context.getString(R.string.time_title) + "," +
                            context.getString(R.string.blood_pressure_systolic) + "," +
                            context.getString(R.string.blood_pressure_diastolic)
                    out.println(header)
                    for (record in bloodPressureList) {
                        val line = formatterDate.format(record.timestamp) + "," +
                                formatterTime.format(record.timestamp) + "," +
                                record.systolic + "," +
                                record.diastolic
                        out.println(line)
                    }
                }

            // Same first-day-to-last-day naming as the temperature period file.
            val fileName = context.getString(R.string.label_bp_checkbox) + " " +
                    formatterDay.format(startTime) +
                    "-" + formatterDay.format(endTime - 1000) + getSourceLabel(sourceApp) + ".csv"
            uploadBloodPressureFile(context, outputFile, fileName)
        } else {
            Utilities.logMessage(context, "gdrive empty period bp data")
        }
    }

    // =========================================================================
    // BLOOD SUGAR — period
    // =========================================================================

    @Throws(FileNotFoundException::class)
    fun exportBloodSugarPeriod(
        context: Context,
        startTime: Long,
        endTime: Long,
        bloodSugarList: List<BloodSugarData>,
        sourceApp: String,
    ) {
        // Writes blood sugar for a period, one glucose value per row, to the folder under
        // gdrive_bs_folder_id.
        if (bloodSugarList.isNotEmpty()) {
            val formatterDate = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val formatterTime = SimpleDateFormat("HH:mm:ss")
            val formatterDay = SimpleDateFormat("yyy.MM.dd")
            val cacheDir = context.cacheDir
            val outputFile = File(cacheDir, "bs-period-data")

            PrintWriter(BufferedWriter(OutputStreamWriter(outputFile.outputStream(), Charsets.UTF_8), 8 * 1024))
                .use { out ->
                    val header = context.getString(R.string.date_title) + "," +
                            context.getString(R.string.time_title) + "," +
                            context.getString(R.string.row_blood_glucose)
                    out.println(header)
                    for (record in bloodSugarList) {
                        val line = formatterDate.format(record.timestamp) + "," +
                                formatterTime.format(record.timestamp) + "," +
                                record.glucose
                        out.println(line)
                    }
                }

            val fileName = context.getString(R.string.label_bs_checkbox) + " " +
                    formatterDay.format(startTime) +
                    "-" + formatterDay.format(endTime - 1000) + getSourceLabel(sourceApp) + ".csv"
            uploadBodyStatsFile(context, outputFile, fileName)
        } else {
            Utilities.logMessage(context, "gdrive empty period bs data")
        }
    }

    // =========================================================================
    // CALORIES — period
    // =========================================================================

    @Throws(FileNotFoundException::class)
    fun exportCaloriesPeriod(
        context: Context,
        startTime: Long,
        endTime: Long,
        activeCaloriesList: List<SourcedReading>,
        restingCaloriesList: List<SourcedReading>,
        totalCaloriesList: List<SourcedReading>,
        sourceApp: String,
    ) {
        // Sizes are checked first. Empty lists of equal size fall through to the empty-data log
        // below, and any size difference logs the three counts.
        if ((activeCaloriesList.size == restingCaloriesList.size) &&
            (activeCaloriesList.size == totalCaloriesList.size)) {
            if (activeCaloriesList.isNotEmpty()) {
                val formatterDate = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
                val formatterTime = SimpleDateFormat("HH:mm:ss")
                val formatterDay = SimpleDateFormat("yyy.MM.dd")
                val cacheDir = context.cacheDir
                val outputFile = File(cacheDir, "calories-period-data")

                PrintWriter(BufferedWriter(OutputStreamWriter(outputFile.outputStream(), Charsets.UTF_8), 8 * 1024))
                    .use { out ->
                        val header = context.getString(R.string.date_title) + "," +
                                context.getString(R.string.time_title) + "," +
                                context.getString(R.string.active_calories) + "," +
                                context.getString(R.string.resting_calories) + "," +
                                context.getString(R.string.total_calories)
                        out.println(header)
                        for (i in activeCaloriesList.indices) {
                            val activeRecord = activeCaloriesList[i]
                            val restingRecord = restingCaloriesList[i]
                            val totalRecord = totalCaloriesList[i]
                            val timestamp = activeRecord.startTime

                            val line = formatterDate.format(timestamp) + "," +
                                    formatterTime.format(timestamp) + "," +
                                    "\"" + activeRecord.value + "\"" + "," +
                                    "\"" + restingRecord.value + "\"" + "," +
                                    "\"" + totalRecord.value + "\""
                            out.println(line)
                        }
                    }

                val fileName = context.getString(R.string.label_calories_checkbox) + " " +
                        formatterDay.format(startTime) +
                        "-" + formatterDay.format(endTime - 1000) + getSourceLabel(sourceApp) + ".csv"
                uploadCaloriesFile(context, outputFile, fileName)
            } else {
                Utilities.logMessage(context, "gdrive empty period calories data")
            }
        } else {
            Utilities.logMessage(context, "gdrive period calories data not same count: " + activeCaloriesList.size +
                    " - " + restingCaloriesList.size +
                    " - " + totalCaloriesList.size)
        }
    }

    // =========================================================================
    // HEART RATE — period
    // =========================================================================

    fun createHeartRateFolder(context: Context) {
        // Finds or creates the heart rate folder named from app_name and label_hr_only_checkbox
        // through the companion heartRateFolderLauncher. It passes its runBlocking scope, so the
        // call returns only after the id is stored.
        val folderName =
            context.getString(R.string.app_name) + " " + context.getString(R.string.label_hr_only_checkbox)
        val service = getDriveService(context)
        if (service == null) {
            Utilities.logMessage(context, "error create gdrive hr folder")
            return
        }
        val root = runBlocking { heartRateFolderLauncher(this, context, this@DriveExportHelper, folderName, service) }
        if (root == null) Utilities.logMessage(context, "error create gdrive hr folder")
    }

    /**
     * Writes heart rate for a period, with a source column, to the heart rate folder.
     */
    @Throws(FileNotFoundException::class)
    fun exportHeartRatePeriod(
        context: Context,
        startTime: Long,
        endTime: Long,
        heartRateList: List<HeartRateData>,
        sourceApp: String,
    ) {
        if (heartRateList.isNotEmpty()) {
            val formatterDate = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val formatterTime = SimpleDateFormat("HH:mm:ss")
            val formatterDay = SimpleDateFormat("yyy.MM.dd")
            val cacheDir = context.cacheDir
            val outputFile = File(cacheDir, "hr-period-data")

            PrintWriter(BufferedWriter(OutputStreamWriter(outputFile.outputStream(), Charsets.UTF_8), 8 * 1024))
                .use { out ->
                    val header = context.getString(R.string.date_title) + "," +
                            context.getString(R.string.time_title) + "," +
                            context.getString(R.string.row_heart_rate) + "," +
                            context.getString(R.string.row_source)

                    out.println(header)
                    for (record in heartRateList) {
                        val source = record.source ?: ""
                        val line = formatterDate.format(record.timestamp) + "," +
                                formatterTime.format(record.timestamp) + "," +
                                record.bpm + "," +
                                source

                        out.println(line)
                    }
                }

            val fileName = context.getString(R.string.label_hr_only_checkbox) + " " +
                    formatterDay.format(startTime) +
                    "-" + formatterDay.format(endTime - 1000) + getSourceLabel(sourceApp) + ".csv"
            uploadHeartRateFile(context, outputFile, fileName)
        } else {
            Utilities.logMessage(context, "gdrive empty period hr data")
        }
    }

    // =========================================================================
    // HRV — period
    // =========================================================================

    @Throws(FileNotFoundException::class)
    fun exportHrvPeriod(
        context: Context,
        startTime: Long,
        endTime: Long,
        hrvList: List<HrvData>,
        sourceApp: String,
    ) {
        // Writes HRV for a period to the heart rate folder. An empty list is skipped silently.
        if (hrvList.isNotEmpty()) {
            val formatterDate = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val formatterTime = SimpleDateFormat("HH:mm:ss")
            val formatterDay = SimpleDateFormat("yyy.MM.dd")
            val cacheDir = context.cacheDir
            val outputFile = File(cacheDir, "hrv-period-data")

            PrintWriter(BufferedWriter(OutputStreamWriter(outputFile.outputStream(), Charsets.UTF_8), 8 * 1024))
                .use { out ->
                    val header = context.getString(R.string.date_title) + "," +
                            context.getString(R.string.time_title) + "," +
                            context.getString(R.string.row_hrv)
                    out.println(header)
                    for (record in hrvList) {
                        val line = formatterDate.format(record.timestamp) + "," +
                                formatterTime.format(record.timestamp) + "," +
                                record.value
                        out.println(line)
                    }
                }

            val fileName = context.getString(R.string.label_hrv) + " " +
                    formatterDay.format(startTime) +
                    "-" + formatterDay.format(endTime - 1000) + getSourceLabel(sourceApp) + ".csv"
            uploadHeartRateFileCopy(context, outputFile, fileName)
        }
    }

    // =========================================================================
    // NUTRITION — period
    // =========================================================================

    @Throws(FileNotFoundException::class)
    fun exportNutritionPeriod(
        context: Context,
        startTime: Long,
        endTime: Long,
        nutritionList: List<NutritionRecord>,
        sourceApp: String,
    ) {
        // Writes nutrition for a period. The cache name water-period-data is also used by
        // exportWaterCsv.
        if (nutritionList.isNotEmpty()) {
            val formatterDate = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val formatterTime = SimpleDateFormat("HH:mm:ss")
            val formatterDay = SimpleDateFormat("yyy.MM.dd")
            val cacheDir = context.cacheDir
            val outputFile = File(cacheDir, "water-period-data")

            PrintWriter(BufferedWriter(OutputStreamWriter(outputFile.outputStream(), Charsets.UTF_8), 8 * 1024))
                .use { out ->
                    val header = context.getString(R.string.date_title) + "," +
                            context.getString(R.string.time_title) + "," +
                            context.getString(R.string.meal_type_title) + "," +
                            context.getString(R.string.name_title) + "," +
                            context.getString(R.string.description_title) + "," +
                            context.getString(R.string.kCal_title) + "," +
                            context.getString(R.string.carbohydrate_title) + "," +
                            context.getString(R.string.cholestorol_title) + "," +
                            context.getString(R.string.fat_title) + "," +
                            context.getString(R.string.fiber_title) + "," +
                            context.getString(R.string.sugar_title)
                    out.println(header)
                    for (record in nutritionList) {
                        val line = formatterDate.format(record.timestamp) + "," +
                                formatterTime.format(record.timestamp) + "," +
                                record.mealType + "," +
                                record.mealName + "," +
                                record.notes + "," +
                                record.calories + "," +
                                record.carbohydrates + "," +
                                record.cholesterol + "," +
                                record.fat + "," +
                                record.fiber + "," +
                                record.sugar
                        out.println(line)
                    }
                }

            val fileName = context.getString(R.string.label_nutrition_checkbox) + " " + formatterDay.format(startTime) +
                    "-" + formatterDay.format(endTime - 1000) + getSourceLabel(sourceApp) + ".csv"
            uploadNutritionFile(context, outputFile, fileName)
        } else {
            Utilities.logMessage(context, "gdrive empty period nutrition data")
        }
    }

    // Writes each kind of health data for a period to a CSV file in the cache folder and uploads it to Drive.
    // It also creates the sleep folder.
// ===== OS Period Data ==================

    fun exportOsPeriodCsv(context: Context, startTime: Long, endTime: Long, osList: List<IntervalRecord>, sourceApp: String) {

        // Writes os values for a period, named by its first and last day.
        if (osList.isNotEmpty()) {

            val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormat = SimpleDateFormat("HH:mm:ss")
            val dateFormat = SimpleDateFormat("yyy.MM.dd")

            val dataFile = File(context.cacheDir, "os-period-data")

            // OutputStream.bufferedWriter defaults to UTF-8, so these files are encoded like the
            // ones written with an explicit charset.
            PrintWriter(FileOutputStream(dataFile).bufferedWriter()).use { writer ->

                writer.println(context.getString(R.string.date_title) + "," + context.getString(R.string.time_title) + "," + context.getString(R.string.row_os))

                osList.forEach {
                    writer.println(
                        dateTimeFormat.format(it.startTime) + "," +
                                timeFormat.format(it.startTime) + "," + it.value
                    )
                }
            }

            val destFileName = "${context.getString(R.string.label_os_checkbox)} ${dateFormat.format(startTime)}-${dateFormat.format(endTime - 1000L)}${getSourceLabel(sourceApp)}.csv"

            uploadOsFile(context, dataFile, destFileName)

        } else {
            Utilities.logError(context, "gdrive empty period os data")
        }
    }

// ===== Create Sleep Folder ==================================================

    fun createDriveSleepFolder(context: Context) {

        // Drive folder name for sleep data
        val folderName = "${context.getString(R.string.app_name)} ${context.getString(R.string.label_sleep_checkbox)}"

        // res is null when no Drive service could be built. Otherwise launchSleepFolderWrite runs
        // inside runBlocking with the folder name and this helper.
        val driveService = getDriveService(context)
        val res= if (driveService != null) {runBlocking { launchSleepFolderWrite(context, this@DriveExportHelper, folderName, driveService)}} else {null}

        if (res == null) {
            Utilities.logError(context, "error create gdrive sleep folder")
        }
    }

// ===== Heart Rate Period Data ===============

    fun exportRestingHeartRateCsv(context: Context, startTime: Long, endTime: Long, dataList: List<RestingHeartRateData>, sourceApp: String) {

        // Writes resting heart rate for a period. The fourth column holds each record's source
        // value as it converts to text.
        if (dataList.isNotEmpty()) {

            val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormat = SimpleDateFormat("HH:mm:ss")
            val dateFormat = SimpleDateFormat("yyy.MM.dd")

            val dataFile = File(context.cacheDir, "rhr-period-data")

            PrintWriter(FileOutputStream(dataFile).bufferedWriter()).use { writer ->

                writer.println(context.getString(R.string.date_title) + "," + context.getString(R.string.time_title) + "," + context.getString(R.string.resting_heart_rate_title) + "," + context.getString(R.string.row_source))

                dataList.forEach {
                    writer.println(
                        dateTimeFormat.format(it.timestamp) + "," +
                                timeFormat.format(it.timestamp) + "," + it.bpm + "," + it.source
                    )
                }
            }

            val destFileName = "${context.getString(R.string.label_rhr)} ${dateFormat.format(startTime)}-${dateFormat.format(endTime - 1000L)}${getSourceLabel(sourceApp)}.csv"

            uploadHeartRateFileAgain(context, dataFile, destFileName)

        } else {
            Utilities.logError(context, "gdrive empty period rhr data")
        }
    }

    // ===== Relative Temperature Period Data =========

    fun exportRelativeTemperatureCsv(context: Context, startTime: Long, endTime: Long, dataList: List<TemperatureData>, sourceApp: String) {

        // Writes relative temperature for a period, named with relative_temperature_title and the
        // first and last day.
        if (dataList.isNotEmpty()) {

            val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormat = SimpleDateFormat("HH:mm:ss")
            val dateFormat = SimpleDateFormat("yyy.MM.dd")

            val dataFile = File(context.cacheDir, "relative-temperature-period-data")

            PrintWriter(FileOutputStream(dataFile).bufferedWriter()).use { writer ->

                writer.println(context.getString(R.string.date_title) + "," + context.getString(R.string.time_title) + "," + context.getString(R.string.label_temperature_checkbox))

                dataList.forEach {
                    writer.println(
                        dateTimeFormat.format(it.timestamp) + "," +
                                timeFormat.format(it.timestamp) + "," + it.temperature
                    )
                }
            }

            val destFileName = "${context.getString(R.string.relative_temperature_title)} ${dateFormat.format(startTime)}-${dateFormat.format(endTime - 1000L)}${getSourceLabel(sourceApp)}.csv"

            uploadTemperatureFile(context, dataFile, destFileName)

        } else {
            Utilities.logError(context, "gdrive empty period relative temperature data")
        }
    }

// ===== Respiration Period Data ==============

    fun exportRespirationCsv(context: Context, startTime: Long, endTime: Long, respirationList: List<DistanceRecord2>, sourceApp: String) {

        // Writes respiration for a period, with values from the distance property.
        if (respirationList.isNotEmpty()) {

            val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormat = SimpleDateFormat("HH:mm:ss")
            val dateFormat = SimpleDateFormat("yyy.MM.dd")

            val dataFile = File(context.cacheDir, "respiration-period-data")

            PrintWriter(FileOutputStream(dataFile).bufferedWriter()).use { writer ->
                writer.println(context.getString(R.string.date_title) + "," + context.getString(R.string.time_title) + "," + context.getString(R.string.row_respiration_rate))

                respirationList.forEach {
                    writer.println(
                        dateTimeFormat.format(it.timestamp) + "," +
                                timeFormat.format(it.timestamp) + ","+ it.distance
                    )
                }
            }

            val destFileName = "${context.getString(R.string.label_respiration_checkbox)} ${dateFormat.format(startTime)}-${dateFormat.format(endTime - 1000L)}${getSourceLabel(sourceApp)}.csv"

            uploadRespirationFile(context, dataFile, destFileName)

        } else {
            Utilities.logError(context, "gdrive empty period respiration data")
        }
    }

// ===== Sleep Period Data ====================

    fun exportSleepCsv(context: Context, startTime: Long, endTime: Long, sleepList: List<SleepSession>, sourceApp: String) {

        // Writes the sleep stages of all sessions in a period. Sessions without stages add no
        // rows.
        if (sleepList.isNotEmpty()) {

            val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormat = SimpleDateFormat("HH:mm:ss")
            val dateFormat = SimpleDateFormat("yyy.MM.dd")

            val dataFile = File(context.cacheDir, "period-sleep-data")

            PrintWriter(FileOutputStream(dataFile).bufferedWriter()).use { writer ->

                writer.println(context.getString(R.string.date_title) + "," + context.getString(R.string.time_title) + "," + context.getString(R.string.row_duration_in_seconds) + "," + context.getString(R.string.row_sleep_stage))

                sleepList.forEach { sleep ->
                    sleep.sleepStages?.forEach { stage ->
                        writer.println(
                            dateTimeFormat.format(stage.startTime) + "," +
                                    timeFormat.format(stage.startTime) + "," +
                                    ((stage.endTime - stage.startTime) / 1000L) + "," +
                                    stage.level
                        )
                    }
                }
            }

            val destFileName = "${context.getString(R.string.label_sleep_checkbox)} ${dateFormat.format(startTime)}-${dateFormat.format(endTime - 1000L)}${getSourceLabel(sourceApp)}.csv"

            uploadSleepFile(context, dataFile, destFileName)
        }
    }

// ===== Steps Period Data ==================

    fun exportStepsCsv(context: Context, startTime: Long, endTime: Long, stepList: List<StepRecord>, sourceApp: String) {

        // Writes steps for a period. Unlike the daily and weekly step files, it includes a source
        // column.
        if (stepList.isNotEmpty()) {

            val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormat = SimpleDateFormat("HH:mm:ss")
            val dateFormat = SimpleDateFormat("yyy.MM.dd")

            val dataFile = File(context.cacheDir, "step-period-data")

            PrintWriter(FileOutputStream(dataFile).bufferedWriter()).use { writer ->

                writer.println(context.getString(R.string.date_title) + "," + context.getString(R.string.time_title) + "," + context.getString(R.string.row_steps) + "," + context.getString(R.string.row_source))

                stepList.forEach {
                    writer.println(
                        dateTimeFormat.format(it.timestamp) + "," +
                                timeFormat.format(it.timestamp) + "," + it.steps + "," + it.source

                    )
                }
            }

            val destFileName = "${context.getString(R.string.label_steps_neutral_checkbox)} ${dateFormat.format(startTime)}-${dateFormat.format(endTime - 1000L)}${getSourceLabel(sourceApp)}.csv"

            uploadStepFile(context, dataFile, destFileName)

        } else {
            Utilities.logError(context, "gdrive empty period step data")
        }
    }

// ===== VO2 Max Period Data ==================

    fun exportVo2MaxCsv(context: Context, startTime: Long, endTime: Long, dataList: List<TimestampedSample>, sourceApp: String) {

        // Writes VO2 max for a period, named by its first and last day.
        if (dataList.isNotEmpty()) {
            val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormat = SimpleDateFormat("HH:mm:ss")
            val dateFormat = SimpleDateFormat("yyy.MM.dd")

            val dataFile = File(context.cacheDir, "vo2max-period-data")

            PrintWriter(FileOutputStream(dataFile).bufferedWriter()).use { writer ->

                writer.println(context.getString(R.string.date_title) + "," + context.getString(R.string.time_title) + "," + context.getString(R.string.vo2max))

                dataList.forEach {
                    writer.println(
                        dateTimeFormat.format(it.timestamp) + "," +
                                timeFormat.format(it.timestamp) + "," + it.value
                    )
                }
            }

            val destFileName = "${context.getString(R.string.vo2max)} ${dateFormat.format(startTime)}-${dateFormat.format(endTime - 1000L)}${getSourceLabel(sourceApp)}.csv"

            uploadVo2maxFile(context, dataFile, destFileName)

        } else {
            Utilities.logError(context, "gdrive empty period vo2max data")
        }
    }


// ===== Water Intake Period Data =============

    fun exportWaterCsv(context: Context, startTime: Long, endTime: Long, waterList: List<SourcedMeasurement>, sourceApp: String) {

        //apply unit of measure preferences
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Code 2 selects fluid ounces, and any other code or a missing preference keeps
        // millilitres.
        val measurement = prefs.getString(context.getString(R.string.pref_unit_of_measure_water_key), context.getString(R.string.pref_unit_of_measure_water_intake_default))?.toInt()
        val factorWaterIntake = if ((measurement != null) && (measurement == 2)) mlToFluidOunces else 1.0f

        if (waterList.isNotEmpty()) {

            val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormat = SimpleDateFormat("HH:mm:ss")
            val dateFormat = SimpleDateFormat("yyy.MM.dd")

            val dataFile = File(context.cacheDir, "water-period-data")

            PrintWriter(FileOutputStream(dataFile).bufferedWriter()).use { writer ->

                writer.println(context.getString(R.string.date_title) + "," + context.getString(R.string.time_title) + "," + context.getString(R.string.row_water_intake_rate))

                waterList.forEach {
                    // The value is turned into a Float before scaling, so 250 becomes about 8.4535
                    // in fluid ounces.
                    val converted = (it.value.toFloat() * factorWaterIntake)
                    writer.println(
                        dateTimeFormat.format(it.timestamp) + "," +
                                timeFormat.format(it.timestamp) + "," + (converted)
                    )
                }
            }

            val destFileName = "${context.getString(R.string.label_water_checkbox)} ${dateFormat.format(startTime)}-${dateFormat.format(endTime - 1000L)}${getSourceLabel(sourceApp)}.csv"

            uploadWaterFile(context, dataFile, destFileName)

        } else {
            Utilities.logError(context, "gdrive empty period water data")
        }
    }

    // ===== Weight Period Data ===================

    fun exportWeightCsv(context: Context, startTime: Long, endTime: Long, weightList: List<BodyComposition>, sourceApp: String) {

        //apply unit of measure preferences
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Weight unit code 2 selects pounds for the mass columns, and anything else keeps
        // kilograms.
        val measurement = prefs.getString(context.getString(R.string.pref_unit_of_measure_weight_key), context.getString(R.string.pref_unit_of_measure_weight_default))?.toInt()
        val factorWeight = if ((measurement != null) && (measurement == 2)) kgToPounds else 1.0f


        if (weightList.isNotEmpty()) {

            val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormat = SimpleDateFormat("HH:mm:ss")
            val dateFormat = SimpleDateFormat("yyy.MM.dd")

            val dataFile = File(context.cacheDir, "weight-period-data")

            PrintWriter(FileOutputStream(dataFile).bufferedWriter()).use { writer ->

                writer.println(
                    context.getString(R.string.date_title) + "," +
                            context.getString(R.string.time_title) + "," +
                            context.getString(R.string.row_weight) + "," +
                            context.getString(R.string.row_body_fat) + "," +
                            context.getString(R.string.row_body_fat_mass) + "," +
                            context.getString(R.string.row_fat_free_perc) + "," +
                            context.getString(R.string.row_fat_free_mass) + "," +
                            context.getString(R.string.row_skeletal_muscle_perc) + "," +
                            context.getString(R.string.row_skeletal_muscle_mass) + "," +
                            context.getString(R.string.row_muscle_mass_perc) + "," +
                            context.getString(R.string.row_muscle_mass) + "," +
                            context.getString(R.string.bone_mass) + "," +
                            context.getString(R.string.row_body_water) + "," +
                            context.getString(R.string.row_base_metabolic_rate)
                )

                weightList.forEach { item ->
                    val convertedWeight = (item.weight * factorWeight)
                    val row = dateTimeFormat.format(item.timestamp) + "," +
                            timeFormat.format(item.timestamp) + "," +
                            "\"$convertedWeight\"" + "," +
                            "\"${item.bodyFatPerc}\"" + "," +
                            "\"${item.bodyFatMass * factorWeight}\"" + "," +
                            "\"${item.fatFreePerc}\"" + "," +
                            "\"${item.fatFreeMass * factorWeight}\"" + "," +
                            "\"${item.skeletalMusclePerc}\"" + "," +
                            "\"${item.skeletalMuscleMass * factorWeight}\"" + "," +
                            "\"${item.muscleMassPerc}\"" + "," +
                            "\"${item.proteinPerc}\"" + "," +
                            "\"${item.visceralFatIndex}\"" + "," +
                            "\"${item.bodyWater}\"" + "," +
                            "\"${item.bmr}\""

                    writer.println(row)
                }
            }

            val destFileNameCsv = "${context.getString(R.string.label_weight_only_checkbox)} ${dateFormat.format(startTime)}-${dateFormat.format(endTime - 1000L)}${getSourceLabel(sourceApp)}.csv"

            uploadWeightFile(context, dataFile, destFileNameCsv)


            val destFileNameFit = "${context.getString(R.string.label_weight_only_checkbox)} ${dateFormat.format(startTime)}-${dateFormat.format(endTime - 1000L)}${getSourceLabel(sourceApp)}.fit"

            // Reuses the cache name weight-day-data-fit from writeWeightDayData. The file is
            // regenerated here before it is uploaded.
            val fitFile = File(context.cacheDir, "weight-day-data-fit")

            FitExporter.writeWeightFit(context, fitFile, weightList)

            uploadWeightFile(context, fitFile, destFileNameFit)

        } else {
            Utilities.logError(context, "gdrive empty period weight data")
        }
    }

    // Turns activities, sleep, temperature, blood pressure and blood sugar records into FIT, TCX,
    // GPX, KML and CSV files and hands them on for upload to Google Drive.
    // ── public API ────────────────────────────────────────────────────────────

    fun buildAndExportActivity(
        context: Context,
        sport: Sport,
        subSport: SubSport?,
        tag: String?,
        startTime: Long,
        stopTime: Long,
        numberOfLaps: Int,
        numberOfRecords: Int,
        activeTime: Long,
        autoRestartTime: Int,
        heartRateAvg: Int,
        heartRateMax: Int,
        caloriesTotal: Float,
        distanceTotal: Float,
        speedAvg: Float,
        speedMax: Float,
        cadenceAvg: Float,
        cadenceMax: Float,
        powerMax: Float,
        samples: List<LiveData>?,
        gpxFilePoints: List<LocationData>?,
        deviceName: String? ) : Long {

        // Packs the arguments into a SessionSummary and exports it through exportActivityData,
        // returning that result. fitFile is not assigned here.
        val activityData = SessionSummary(sport)
        activityData.subSport = subSport
        activityData.tag = tag
        activityData.startTime = startTime
        activityData.endTime = stopTime
        activityData.lapCount = numberOfLaps
        activityData.activeTime = activeTime
        activityData.avgHeartRate = heartRateAvg
        activityData.maxHeartRate = heartRateMax

        activityData.calories = caloriesTotal
        activityData.distance = distanceTotal
        activityData.avgSpeed = speedAvg
        activityData.maxSpeed = speedMax
        activityData.avgCadence = cadenceAvg
        activityData.maxCadence = cadenceMax
        activityData.liveData = samples
        activityData.locationData = gpxFilePoints
        activityData.deviceName = deviceName

        return exportActivityData(context, activityData)
    }

    /**
     * Exports every exercise in parallel arrays, where index i of each array describes exercise i,
     * so numberOfExercises must not exceed any array's length. For each exercise it maps the type
     * code to a FIT sport and sub sport and patches leading zero altitudes. It then uploads a FIT
     * file, optional TCX, GPX and KML files, and a summary CSV.
     */
    fun exportSamsungHealthExercises(
        context: Context,
        hasError: Boolean,
        numberOfExercises: Int,
        startTime: LongArray,
        endTime: LongArray,
        exerciseType: IntArray,
        count: IntArray,
        countType: IntArray,
        duration: LongArray,
        minHR: IntArray,
        meanHR: IntArray,
        maxHR: IntArray,
        calorie: FloatArray,
        distance: FloatArray,
        meanSpeed: FloatArray,
        maxSpeed: FloatArray,
        meanCadence: FloatArray,
        maxCadence: FloatArray,
        meanRPM: FloatArray,
        liveDataListArray: Array<List<LiveData>>,
        locationDataListArray: Array<List<LocationData>>,
    ) : Long {
        // exports the Samsung Health exercises; returns the latest end time when all succeeded, else 0
        var hasErrorAdjusted = false
        // Holds the latest endTime among exercises exported so far. Any exception makes the final
        // result 0.
        var stopTimeCompletedActivity = 0.toLong()
        for (i in 0 until numberOfExercises) {
            val exerciseTypeFromSamsungHealth = exerciseType[i]
            try {
                val fitSport = FitExporter.sportFromCode(context, exerciseTypeFromSamsungHealth)
                // The sub sport also depends on count[i] and on whether the exercise has any
                // location points.
                val fitSubSport = FitExporter.subSportFromCode(
                    context, exerciseTypeFromSamsungHealth,
                    count[i], ( locationDataListArray[i].isNotEmpty() )
                )
                if (fitSubSport == null)
                    Utilities.logDebug(
                        context, "exercise " + exerciseTypeFromSamsungHealth.toString() +
                                " is mapped to FIT sport: " + fitSport.name
                    )
                else
                    Utilities.logDebug(
                        context, "exercise " + exerciseTypeFromSamsungHealth.toString() +
                                " is mapped to FIT sport: " + fitSport.name + " sub sport: " + fitSubSport.name
                    )

                val sessionSamplesList = liveDataListArray[i]
                val gpxFilePointsList = locationDataListArray[i]

                // Altitude can stay zero at the start of the location data. When the first non-zero
                // altitude comes before half of the points, the leading points take that value.
                var indexNonZeroAltitude = -1
                // Example with 10 points whose altitudes start 0, 0, 0, 12.5: the first non-zero
                // index is 3, which is below 10 / 2 = 5, so points 0 to 2 are set to 12.5. An
                // index of 0, no non-zero value (-1), or an index of 5 or more leaves every point
                // unchanged.
                if (gpxFilePointsList.size > 0) {
                    for (index in gpxFilePointsList.indices) {
                        if (gpxFilePointsList[index].altitude == 0.0.toFloat()) {
                        } else {
                            indexNonZeroAltitude = index
                            break
                        }
                    }
                    if (indexNonZeroAltitude > 0 && indexNonZeroAltitude < (gpxFilePointsList.size) / 2) {
                        val firstNonZeroAltitude = gpxFilePointsList[indexNonZeroAltitude].altitude
                        Utilities.logInfo(context, "sh alt data, first alt index: " + indexNonZeroAltitude.toString() +
                                " #loc: " + gpxFilePointsList.size.toString() + " firstAlt: " + firstNonZeroAltitude.toString()
                        )
                        for (index in 0 until indexNonZeroAltitude) {
                            // This changes the LocationData objects inside the caller's array, so
                            // any later use of those points sees the patched altitude.
                            gpxFilePointsList[index].altitude = firstNonZeroAltitude
                        }
                    } else {
                        Utilities.logInfo(context, "sh alt data, first alt index: " + indexNonZeroAltitude.toString() +
                                " #loc: " + gpxFilePointsList.size.toString())
                    }
                }

                // Google Drive
                FitExporter.deleteTempFile(context)
                // The temporary FIT file was cleared just before, so each exercise gets a fresh
                // file. duration[i] fills both time arguments.
                val gdriveActivityFitFile = FitExporter.createActivityFit(
                    context, startTime[i], endTime[i], fitSport, fitSubSport,
                    null, "samsung_health",
                    count[i], countType[i], duration[i],
                    duration[i], minHR[i], meanHR[i], maxHR[i], calorie[i],
                    distance[i], meanSpeed[i], maxSpeed[i],
                    meanCadence[i], maxCadence[i], 0.0.toFloat(), 0.0.toFloat(), 0.0.toFloat(), 0.0.toFloat(),
                    sessionSamplesList, gpxFilePointsList)
                // These names start with the sport and put the date as day.month.year with a
                // dotted time, e.g. RUNNING- followed by the date and 07.05.fit. This differs from
                // the names built in exportActivity.
                val localDateFormat: DateFormat = SimpleDateFormat("dd.MM.yyyy HH.mm", Locale.ENGLISH)
                val gdriveFitUploadFileName = fitSport.name + "-" +
                        localDateFormat.format(startTime[i]) + ".fit"
                uploadActivitiesFile(context, gdriveActivityFitFile, gdriveFitUploadFileName)
                // TCX is written and uploaded only when TcxExporter.hasData accepts this exercise.
                if (TcxExporter.hasData(fitSport, fitSubSport, sessionSamplesList, gpxFilePointsList)) {
                    TcxExporter.deleteTempFile(context)
                    val gdriveActivityTcxFile = TcxExporter.writeTcx(
                        context, true, true, startTime[i], endTime[i], fitSport, fitSubSport,
                        null, "Samsung Health",
                        count[i], countType[i], duration[i],
                        meanHR[i], maxHR[i], calorie[i], distance[i], maxSpeed[i],
                        sessionSamplesList, gpxFilePointsList)
                    val gdriveTcxUploadFileName = fitSport.name + "-" + localDateFormat.format(
                        startTime[i]
                    ) + ".tcx"
                    uploadActivitiesFile(context, gdriveActivityTcxFile, gdriveTcxUploadFileName)
                }
                // GPX is written only when GpxProcessor.hasItems finds location points, after
                // clearing its temp file.
                if (GpxProcessor.hasItems(gpxFilePointsList)) {
                    GpxProcessor.deleteTempFile(context)
                    val gdriveActivityGpxFile = GpxProcessor.writeGpx(
                        context, startTime[i], fitSport,
                        "Samsung Health",
                        sessionSamplesList, gpxFilePointsList)
                    val gdriveGpxUploadFileName = fitSport.name + "-" + localDateFormat.format(
                        startTime[i]
                    ) + ".gpx"
                    uploadActivitiesFile(context, gdriveActivityGpxFile, gdriveGpxUploadFileName)
                }
                // KML follows the same check, clear, write and upload order.
                if (KmlWriter.hasItems(gpxFilePointsList)) {
                    KmlWriter.deleteKmlTempFile(context)
                    val gdriveActivityKmlFile = KmlWriter.writeKmlFile(
                        context, startTime[i], fitSport,"Samsung Health",gpxFilePointsList)
                    val gdriveKmlUploadFileName = fitSport.name + "-" + localDateFormat.format(
                        startTime[i]
                    ) + ".kml"
                    uploadActivitiesFile(context, gdriveActivityKmlFile, gdriveKmlUploadFileName)
                }
                // The summary CSV uses an empty tag and the exercise count as lapCount. Distance
                // and speeds come straight from the arrays.
                val activityCsvData = SessionSummary(fitSport)
                activityCsvData.subSport = fitSubSport
                activityCsvData.tag = ""
                activityCsvData.startTime = startTime[i]
                activityCsvData.endTime = endTime[i]
                activityCsvData.lapCount = count[i]
                activityCsvData.activeTime = duration[i]
                activityCsvData.avgHeartRate = meanHR[i]
                activityCsvData.maxHeartRate = maxHR[i]

                activityCsvData.calories = calorie[i]
                activityCsvData.distance = distance[i]
                activityCsvData.avgSpeed = meanSpeed[i]
                activityCsvData.maxSpeed = maxSpeed[i]
                // The fixed source identifier passed here picks the CSV name's suffix through
                // getSourceLabel.
                writeActivityCsv(context, activityCsvData, "samsung_health")
                // Once a failure has occurred, later end times are not recorded, and the result is
                // forced to 0 below regardless.
                if (!hasErrorAdjusted)
                    if ( endTime[i] > stopTimeCompletedActivity )
                        stopTimeCompletedActivity = endTime[i]
            } catch (e: Exception) {
                // A failing exercise does not stop the loop, so the remaining ones are still
                // exported.
                Utilities.logInfo(context,"exception with SH to Google Drive activity: "
                        + Utilities.stackTraceText(e) )
                hasErrorAdjusted = true
            }
        }
        // Three exercises ending at t1 < t2 < t3 with no errors return t3, while an error in any
        // of them returns 0.
        if (hasErrorAdjusted)
            stopTimeCompletedActivity = 0

        return stopTimeCompletedActivity
    }

    /**
     * Feeds the session's stored values to exportActivity. The tag is passed as the title and the
     * device name as the activity type, and activeTime decides the 30-second skip.
     */
    fun exportActivityData(context: Context, activityData: SessionSummary): Long {
        return exportActivity(
            context,
            activityData,
            activityData.fitFile,
            activityData.sport, activityData.subSport, activityData.tag, activityData.deviceName,
            activityData.startTime, activityData.endTime,
            activityData.lapCount, activityData.activeTime, activityData.avgHeartRate,
            activityData.maxHeartRate, activityData.calories,
            activityData.distance, activityData.avgSpeed, activityData.maxSpeed,
            activityData.avgCadence, activityData.maxCadence,
            activityData.liveData, activityData.locationData
        )
    }

    /**
     * Writes the sleep stages of all sessions, named with the full date and time of startTime,
     * colons included.
     */
    fun exportSleepData(context: Context, startTime: Long, sleepPeriodList: List<SleepSession>, sourceApp: String) {
        if (sleepPeriodList.count() > 0) {
            val f0: DateFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val f1: DateFormat = SimpleDateFormat("HH:mm:ss")
            val tmpFile = java.io.File(context.cacheDir, "sleep-data")
            tmpFile.printWriter().use { out ->
                out.println(
                    context.getString(R.string.date_title) + "," + context.getString(R.string.time_title) +
                            "," + context.getString(R.string.row_duration_in_seconds) + "," + context.getString(R.string.row_sleep_stage)
                    )
                for (sleepPeriod in sleepPeriodList) {
                    // Sessions without stages are skipped, and the !! is reached only after this
                    // null check.
                    if (sleepPeriod.sleepStages != null) {
                        for (sleepStage in sleepPeriod.sleepStages!!) {
                            out.println(
                                f0.format(sleepStage.startTime) + "," +
                                        f1.format(sleepStage.startTime) + "," +
                                        ((sleepStage.endTime - sleepStage.startTime) / 1000).toString() +
                                        "," + sleepStage.level
                            )
                        }
                    }
                }
            }
            uploadSleepFile(
                context, tmpFile,
                context.getString(R.string.label_sleep_checkbox) + " " +
                        f0.format(startTime) + getSourceLabel(sourceApp) + ".csv")
        }
    }

    /**
     * Writes weekly absolute temperatures unconverted, named by the week of timestampWeek.
     */
    fun exportTemperatureWeekData(
        context: Context, timestampWeek: Long, dataList: List<TemperatureData>, sourceApp: String ) {

        if (dataList.count() > 0) {
            // Google Drive
            val f0: DateFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val f1: DateFormat = SimpleDateFormat("HH:mm:ss")
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = timestampWeek
            // The week number follows the default locale's week rules, and the year in the name is
            // the year of that week.
            val weekOfYear = calendar[Calendar.WEEK_OF_YEAR]
            val tmpFile = java.io.File(context.cacheDir, "absolute-temperature-week-data")
            tmpFile.printWriter().use { out ->
                out.println(context.getString(R.string.date_title) + "," + context.getString(R.string.time_title) +
                        "," + context.getString(R.string.label_temperature_checkbox)
                )
                for (temperature in dataList) {
                    out.println(
                        f0.format(temperature.timestamp) + "," + f1.format(temperature.timestamp) + "," + temperature.temperature.toString()
                    )
                }
            }
            val filename = context.getString(R.string.absolute_temperature_title) + " " +
                    weekOfYear.toString() + "-" + calendar.weekYear + getSourceLabel(sourceApp) + ".csv"
            Utilities.logDebug(context, "write week absolute temperature data to file in gdrive: " + filename)
            uploadTemperatureFile(context, tmpFile, filename)
        } else {
            Utilities.logInfo(context, "gdrive empty week absolute temperature data")
        }

    }

    /**
     * Writes weekly blood pressure with the same six columns as the day and month exports, named
     * by the week of timestampWeek.
     */
    fun exportBloodPressureWeekData(
        context: Context, timestampWeek: Long, bpList: List<BloodPressure>, sourceApp: String  ) {

        if (bpList.count() > 0) {
            // Google Drive
            val f0: DateFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val f1: DateFormat = SimpleDateFormat("HH:mm:ss")
            val tmpFile = java.io.File(context.cacheDir, "bp-week-data")
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = timestampWeek
            val weekOfYear = calendar[Calendar.WEEK_OF_YEAR]
            tmpFile.printWriter().use { out ->
                out.println(
                    context.getString(R.string.date_title) + "," + context.getString(R.string.time_title) +
                            "," + context.getString(R.string.blood_pressure_diastolic) +
                            "," + context.getString(R.string.blood_pressure_systolic) +
                            "," + context.getString(R.string.row_heart_rate) + "," + context.getString(R.string.comment_title)
                )
                // Columns must stay in header order, diastolic before systolic. Values are joined
                // with commas; only a comment holding a comma, quote or newline is quoted.
                for (bloodPressure in bpList) {
                    out.println(
                        f0.format(bloodPressure.timestamp) + "," + f1.format(bloodPressure.timestamp) + "," +
                                bloodPressure.diastolic.toString() + "," + bloodPressure.systolic.toString() + "," +
                                bloodPressure.pulse + "," + csvField(bloodPressure.comment)
                    )
                }
            }
            uploadBloodPressureFile(
                context, tmpFile,
                context.getString(R.string.label_bp_checkbox) + " " +
                        weekOfYear.toString() + "-" + calendar.weekYear + getSourceLabel(sourceApp) + ".csv"
            )
        } else {
            Utilities.logInfo(context, "gdrive empty week bp data")
        }

    }

    /**
     * Writes daily absolute temperatures, named by the timestampDay day. An empty list does
     * nothing.
     */
    fun exportTemperatureDayData(
        context: Context, timestampDay: Long,
        dataList: List<TemperatureData>, sourceApp: String  ) {
        if (dataList.count() > 0) {
            // Google Drive
            val f0: DateFormat = SimpleDateFormat("yyy.MM.dd")
            val f1: DateFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val f2: DateFormat = SimpleDateFormat("HH:mm:ss")
            val tmpFile = java.io.File(context.cacheDir, "absolute-temperature-day-data")
            tmpFile.printWriter().use { out ->
                out.println(
                    context.getString(R.string.date_title) + "," + context.getString(R.string.time_title) + "," +
                            context.getString(R.string.label_temperature_checkbox)
                )
                for (temperature in dataList) {
                    out.println(
                        f1.format(temperature.timestamp) + "," + f2.format(temperature.timestamp) + "," + temperature.temperature.toString()
                    )
                }
            }
            uploadTemperatureFile(
                context, tmpFile,
                context.getString(R.string.absolute_temperature_title) + " " + f0.format(timestampDay) + getSourceLabel(sourceApp) + ".csv"
            )
        }
    }


    /**
     * Writes weekly blood sugar to the folder under gdrive_bs_folder_id, named by the week of
     * timestampWeek.
     */
    fun exportBloodSugarWeekData(
        context: Context, timestampWeek: Long, bsList: List<BloodSugarData>, sourceApp: String) {

        if (bsList.count() > 0) {
            // Google Drive
            val f0: DateFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val f1: DateFormat = SimpleDateFormat("HH:mm:ss")
            val tmpFile = java.io.File(context.cacheDir, "bs-week-data")
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = timestampWeek
            val weekOfYear = calendar[Calendar.WEEK_OF_YEAR]
            tmpFile.printWriter().use { out ->
                out.println(
                    context.getString(R.string.date_title) + "," + context.getString(R.string.time_title) +
                            "," + context.getString(R.string.row_blood_glucose)
                )
                for (bloodSugar in bsList) {
                    out.println(
                        f0.format(bloodSugar.timestamp) + "," + f1.format(bloodSugar.timestamp) +
                                "," + bloodSugar.glucose.toString()
                    )
                }
            }
            uploadBodyStatsFile(
                context, tmpFile,
                context.getString(R.string.label_bs_checkbox) + " " +
                        weekOfYear.toString() + "-" + calendar.weekYear + getSourceLabel(sourceApp) + ".csv"
            )
        } else {
            Utilities.logInfo(context, "gdrive empty week bs data")
        }

    }
}

/**
 * Whether a folder with this id is among the Drive's non-trashed folders, so a trashed folder counts as missing.
 * Every page of the listing is read; only ids are requested, because presence is decided by id alone.
 */
internal fun Drive.hasFolder(folderId: String?): Boolean {
    // The request is built once and reused, and only its page token changes between calls.
    val request = files().list()
        .setQ("mimeType = 'application/vnd.google-apps.folder' and trashed = false")
        .setSpaces("drive")
        .setFields("nextPageToken, files(id)")
    do {
        val page = request.execute()
        // Returns as soon as a page holds the id. With the id on the second page, the first call
        // sets the token and the second returns true.
        if (page.files.any { it.id == folderId }) return true
        // nextPageToken is null on the last page, which ends the loop and leads to false.
        request.pageToken = page.nextPageToken
    } while (request.pageToken != null)
    return false
}
