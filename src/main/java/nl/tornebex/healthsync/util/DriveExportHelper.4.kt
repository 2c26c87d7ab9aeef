package nl.tornebex.healthsync.util

import android.content.Context
import androidx.preference.PreferenceManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.jackson2.JacksonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveScopes
import java.io.File
import kotlinx.coroutines.runBlocking
import nl.tornebex.healthsync.R

/**
 * Every upload follows the same steps: read the stored folder id for its data type from the
 * default SharedPreferences into a field, find or create the folder, then upload into it. Each
 * Drive call runs inside runBlocking, so all public paths through this class block the thread they
 * are called on. The fields are plain vars with no locking, and each upload call overwrites its
 * field from preferences before using it.
 */
class DriveExportHelper {

    private var stepFolderId: String? = null
    private var activitiesFolderId: String? = null
    /**
     * Holds the stored folder id under gdrive_weight_folder_id, set by uploadWeightFile and
     * createWeightFolder.
     */
    private var exportTag: String? = null
    private var caloriesFolderId: String? = null
    /**
     * Shared by the three heart-rate upload methods, which all read the gdrive_hr_folder_id key
     * into it.
     */
    private var gdriveHrFolderId: String? = null
    private var bloodPressureFolderId: String? = null
    private var bodyStatsFolderId: String? = null
    private var osFolderId: String? = null
    private var vo2maxFolderId: String? = null
    private var temperatureFolderId: String? = null
    private var respirationFolderId: String? = null
    private var nutritionFolderId: String? = null
    /**
     * Holds the stored folder id under gdrive_water_folder_id, set by uploadWaterFile and
     * createWaterFolder.
     */
    private var exportLabel: String? = null
    private var sleepFolderId: String? = null

    /**
     * Pounds per kilogram, for example 70 kg * 2.2046225 = 154.32 lb.
     */
    private val KG_TO_POUNDS = 2.2046225f // kg to lb conversion
    /**
     * US fluid ounces per millilitre, for example 500 ml * 0.033814 = 16.907 fl oz.
     */
    private val ML_TO_FLUID_OUNCES = 0.033814f // ml to fl oz conversion

    /**
     * Examples: 37 °C gives 98.6 °F, 0 °C gives 32 °F, and -40 °C gives -40 °F, where both scales
     * meet.
     */
    private fun celsiusToFahrenheit(celsius: Float): Float {
        return celsius * 1.8f + 32.0f
    }

    /**
     * The folderIdList is passed through as it is, so an empty list reaches uploadFile unchanged.
     */
    private fun uploadFileToFolder(context: Context, file: File, fileName: String, folderIdList: List<String>) {
        val driveService = getDriveService(context)
        if (driveService != null) {
            // runBlocking holds the calling thread until uploadFile returns, so this helper has to
            // run off the main thread.
            runBlocking {
                uploadFile(driveService, file, folderIdList, fileName, context)
            }
            // deleteOnExit only marks the file for deletion when the VM ends normally; the file
            // stays on disk until then. It is marked only when a Drive service was built; on the
            // null branch the file is left as it is.
            file.deleteOnExit()
        } else {
            Utilities.logMessage(context, "error upload file to gdrive")
        }

    }

    private fun uploadWeightFile(context: Context, file: File?, fileName: String )  {
        exportTag = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.gdrive_weight_folder_id), null)
        // A missing stored id means no folder is known yet, so a new one is made under a generated
        // name. Otherwise the stored id is passed on through createWeightFolder, which reads the
        // same preference again.
        if (exportTag == null) {
            createWeightFolderNamed(context)
        } else {
            createWeightFolder(context)
        }
        // The list holds whatever exportTag contains after the folder call above returns. If it is
        // still null, listOfNotNull gives an empty list, and the upload goes ahead with no folder
        // id.
        val folderIdList = listOfNotNull(exportTag)
        // A null file still gets the folder lookup or creation above, so calling with null only
        // prepares the folder.
        if (file != null) uploadFileToFolder(context, file, fileName, folderIdList)
    }

    /**
     * Reads and writes the same preference key and field as uploadHeartRateFileCopy and
     * uploadHeartRateFileAgain, so all three target one folder.
     */
    private fun uploadHeartRateFile(context: Context, file: File?, fileName: String )  {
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
     * Takes the same steps, with the same key and field, as uploadHeartRateFile.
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
     * Takes the same steps, with the same key and field, as uploadHeartRateFile.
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

    private fun uploadBloodPressureFile(context: Context, file: File?, fileName: String )  {

        bloodPressureFolderId = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.gdrive_bp_folder_id), null)

        // Unlike the other types, the branch for a stored id calls
        // ensureBloodPressureFolderWithId, and the null branch builds no name here.
        if (bloodPressureFolderId == null)  {
            createBloodPressureFolder(context)
        } else {
            ensureBloodPressureFolderWithId(context)
        }
        val folderIdList = listOfNotNull(bloodPressureFolderId)
        if (file != null) uploadFileToFolder(context, file, fileName, folderIdList)

    }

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
     * The sleep folder follows the same two-branch pattern, with createDriveSleepFolder for a
     * missing id and createSleepFolder for a stored one.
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

    private fun uploadWaterFile(context: Context, file: File?, fileName: String )  {

        exportLabel = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.gdrive_water_folder_id), null)

        if (exportLabel == null)  {
            createWaterFolderNamed(context)
        } else {
            createWaterFolder(context)
        }
        val folderIdList = listOfNotNull(exportLabel)
        if (file != null) uploadFileToFolder(context, file, fileName, folderIdList)

    }

    private fun createWeightFolder(context: Context) {
        // Reloads the stored id before the Drive call, so the field matches preferences even when
        // this method is called on its own.
        exportTag = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.gdrive_weight_folder_id), null)
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                WeightFolderLauncher2(
                    driveService,
                    context,
                    this@DriveExportHelper
                )
            }
        } else {
            Utilities.logMessage(context, "error create gdrive weight folder")
        }
    }

    private fun createStepFolder(context: Context) {
        stepFolderId = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.gdrive_step_folder_id), null)
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                RootFolderLauncher(
                    driveService,
                    context,
                    this@DriveExportHelper
                )
            }
        } else {
            Utilities.logMessage(context, "error create gdrive step folder")
        }
    }

    private fun createNutritionFolder(context: Context) {
        nutritionFolderId = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.gdrive_nutrition_folder_id), null)
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                ensureNutritionFolder(
                    driveService,
                    context,
                    this@DriveExportHelper
                )
            }
        } else {
            Utilities.logMessage(context, "error create gdrive nutrition folder")
        }
    }

    private fun createCaloriesFolder(context: Context) {
        caloriesFolderId = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.gdrive_calories_folder_id), null)
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                CaloriesFolderLauncher(
                    driveService,
                    context,
                    this@DriveExportHelper
                )
            }
        } else {
            Utilities.logMessage(context, "error create gdrive calories folder")
        }
    }

    private fun createActivitiesFolder(context: Context) {
        activitiesFolderId = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.gdrive_activities_folder_id), null)
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                CheckActivityFolderScope(
                    driveService,
                    context,
                    this@DriveExportHelper
                )
            }
        } else {
            Utilities.logMessage(context, "error create gdrive activity folder")
        }
    }

    private fun createTemperatureFolder(context: Context) {
        temperatureFolderId = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.gdrive_temperature_folder_id), null)
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                TemperatureFolderLauncher(
                    driveService,
                    context,
                    this@DriveExportHelper
                )
            }
        } else {
            Utilities.logMessage(context, "error create gdrive temperature folder")
        }
    }

    private fun createVo2maxFolder(context: Context) {
        vo2maxFolderId = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.gdrive_vo2max_folder_id), null)
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                Vo2MaxFolderLauncher(
                    driveService,
                    context,
                    this@DriveExportHelper
                )
            }
        } else {
            Utilities.logMessage(context, "error create gdrive vo2max folder")
        }
    }

    private fun createWaterFolder(context: Context) {
        exportLabel = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.gdrive_water_folder_id), null)
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                WaterFolderLauncher(
                    driveService,
                    context,
                    this@DriveExportHelper
                )
            }
        } else {
            Utilities.logMessage(context, "error create gdrive water folder")
        }
    }

    private fun createBodyStatsFolder(context: Context) {
        bodyStatsFolderId = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.gdrive_bs_folder_id), null)
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                BsFolderLauncher(
                    driveService,
                    context,
                    this@DriveExportHelper
                )
            }
        } else {
            Utilities.logMessage(context, "error create gdrive bs folder")
        }
    }

    private fun createOsFolder(context: Context) {
        osFolderId = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.gdrive_os_folder_id), null)
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                ensureOsFolder(
                    driveService,
                    context,
                    this@DriveExportHelper
                )
            }
        } else {
            Utilities.logMessage(context, "error create gdrive os folder")
        }
    }

    private fun createRespirationFolder(context: Context) {
        respirationFolderId = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.gdrive_respiration_folder_id), null)
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                ensureRespirationFolder(
                    driveService,
                    context,
                    this@DriveExportHelper
                )
            }
        } else {
            Utilities.logMessage(context, "error create gdrive respiration folder")
        }
    }

    /**
     * The folder name is app_name, one space, then the label. For example, app name "A" and label
     * "B" give "A B". The same pattern is used by every create*FolderNamed method, each with its
     * own label resource.
     */
    private fun createWeightFolderNamed(context: Context) {
        val fileName = context.getString(R.string.app_name) + " " +
                context.getString(R.string.label_weight_only_checkbox)
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                WeightFolderLauncher(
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
    private fun createNutritionFolderNamed(context: Context) {
        val fileName = context.getString(R.string.app_name) + " " +
                context.getString(R.string.label_nutrition_checkbox)
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                NutritionFolderLauncher(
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

    private fun createCaloriesFolderNamed(context: Context) {
        val fileName = context.getString(R.string.app_name) + " " +
                context.getString(R.string.label_calories_checkbox)
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                CaloriesFolderLauncher2(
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

    private fun createActivitiesFolderNamed(context: Context) {
        val fileName = context.getString(R.string.app_name) + " " +
                context.getString(R.string.label_exercise_checkbox_as_activity)
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                ActivityFolderLauncher(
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
     * The folder name uses label_bs_checkbox, which matches the gdrive_bs_folder_id key read by
     * uploadBodyStatsFile.
     */
    private fun createBodyStatsFolderNamed(context: Context) {
        val fileName = context.getString(R.string.app_name) + " " +
                context.getString(R.string.label_bs_checkbox)
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                BloodSugarFolderLauncher(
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
    private fun createStepFolderNamed(context: Context) {
        val fileName = context.getString(R.string.app_name) + " " +
                context.getString(R.string.label_steps_neutral_checkbox)
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                StepFolderLauncher(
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
    private fun createOsFolderNamed(context: Context) {
        val fileName = context.getString(R.string.app_name) + " " +
                context.getString(R.string.label_os_checkbox)
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                OsFolderLauncher(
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

    private fun createRespirationFolderNamed(context: Context) {
        val fileName = context.getString(R.string.app_name) + " " +
                context.getString(R.string.label_respiration_checkbox)
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                RespirationFolderLauncher(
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

    private fun createTemperatureFolderNamed(context: Context) {
        val fileName = context.getString(R.string.app_name) + " " +
                context.getString(R.string.label_temperature_checkbox)
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                CreateTemperatureFolderScope(
                    context,
                    this@DriveExportHelper,
                    fileName,
                    driveService
                )
            }
        } else {
            Utilities.logMessage(context, "error create gdrive temperatue folder")
        }
    }

    private fun createVo2maxFolderNamed(context: Context) {
        val fileName = context.getString(R.string.app_name) + " " +
                context.getString(R.string.vo2max)
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                CreateVo2maxFolderScope(
                    context,
                    this@DriveExportHelper,
                    fileName,
                    driveService
                )
            }
        } else {
            Utilities.logMessage(context, "error create gdrive vo2max folder")
        }
    }

    private fun createWaterFolderNamed(context: Context) {
        val fileName = context.getString(R.string.app_name) + " " +
                context.getString(R.string.label_water_checkbox)
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                PendingFolderLauncher(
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
     * Returns null when no Drive service can be built, or when the callback has not set folderId
     * by the time runBlocking returns. folderId is a captured var, so the value comes from the
     * last callback call made before the return.
     */
    private fun checkFolderExists(context: Context, folderName: String): String? {
        var folderId: String? =  null
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                FindDriveFolderLauncher(
                    folderName,
                    driveService,
                    context
                ) { folderId = it }
            }
        } else {
            Utilities.logMessage(context, "error check gdrive folder exists")
        }
        // Callers have to treat null both as "not found" and as "could not check".
        return folderId
    }

    /**
     * Blocks until DeleteFileScope returns. Without a Drive service it only logs, and nothing is
     * deleted.
     */
    private fun checkAndDeleteGdriveFile(context: Context, fileName: String, folderName: String) {
        val driveService = getDriveService(context)
        if (driveService != null) {
            runBlocking {
                DeleteFileScope(
                    folderName,
                    fileName,
                    driveService,
                    context
                )
            }
        } else {
            Utilities.logMessage(context, "error check and delete gdrive file")
        }
    }


    /**
     * Returns null when no account has signed in, so every caller logs and skips the Drive work
     * instead of failing. The credential asks only for the DRIVE_FILE scope, which limits the
     * service to files the app created or that the user opened with it. A signed-in account whose
     * account field is null makes the non-null assertion below throw instead of returning null.
     */
    private fun getDriveService(context: Context): Drive? {

        val lastSignedInAccount: GoogleSignInAccount? = GoogleSignIn.getLastSignedInAccount(context)

        // The service is rebuilt on every call with a new transport and credential. Nothing is
        // cached between calls.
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
                JacksonFactory.getDefaultInstance(),
                googleAccountCredential
            )
                .setApplicationName(context.getString(R.string.app_name))
                .build()
        } else {
            null
        }
    }

    /**
     * Each label starts with a space so it can be appended straight onto a base name, for example
     * "X" + " Polar" gives "X Polar". Matching is exact and case-sensitive: "Polar" or an unlisted
     * key gives an empty string, which leaves the base name unchanged.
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
}
