/*
 * Uploads exercise sessions and per-metric files to Huawei Drive, and keeps the HMS account
 * sign-in that authorizes those uploads. Sign-in state lives in the object's fields. init or
 * signIn builds the auth service with scopes picked from the sync preferences, a silent sign-in
 * fills the access token, and initDrive passes that token and a refresh callback to the shared
 * credential before Drive calls are made. Every upload path first makes sure its target folder
 * exists, creating it and storing its id in shared preferences when the stored id is missing or no
 * longer listed. It then replaces any file of the same name in that folder and uploads. Activity
 * syncs render a session into FIT files, and into TCX, GPX and KML files when the data allows, and
 * return an end timestamp, with 0 used to report a tracked upload failure.
 */
package nl.tornebex.healthsync.util

import android.app.Activity
import android.content.Context
import android.os.Build
import android.text.TextUtils

import androidx.preference.PreferenceManager

import app.health.SessionSummary

import com.garmin.fit.Sport
import com.garmin.fit.SubSport
import com.huawei.cloud.base.auth.DriveCredential
import com.huawei.cloud.base.http.FileContent
import com.huawei.cloud.services.drive.Drive
import com.huawei.cloud.services.drive.model.File as DriveFile
import com.huawei.hms.support.account.AccountAuthManager
import com.huawei.hms.support.account.request.AccountAuthParams
import com.huawei.hms.support.account.request.AccountAuthParamsHelper
import com.huawei.hms.support.account.result.AuthAccount
import com.huawei.hms.support.account.service.AccountAuthService
import com.huawei.hms.support.api.entity.auth.Scope

import java.io.File
import java.io.FileNotFoundException
import java.text.DateFormat
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import nl.tornebex.healthsync.R
import nl.tornebex.healthsync.data.LiveData
import nl.tornebex.healthsync.data.LocationData

object GoogleFitReader {
    /**
     * Set by init or signIn; while it is null, getAccessToken and refreshDrive skip sign-in and
     * just return the cached token.
     */
    private var authService: AccountAuthService? = null
    private var authParams: AccountAuthParams? = null
    /**
     * This field and the account fields below hold the last successful sign-in; clearAccount wipes
     * them at the start of every silent sign-in attempt.
     */
    private var unionId: String? = null
    private var openId: String? = null
    private var displayName: String? = null
    private var status = 0
    private var gender = 0
    private var authorizedScopes: Set<*>? = null
    private var serviceCountryCode: String? = null
    /**
     * The value that getAccessToken, refreshDrive and getCachedAccessToken return; a non-empty
     * value is what counts as a successful sign-in.
     */
    private var accessToken: String? = null
    /**
     * Built lazily by getDrive on first use and reused after that; nothing here resets it.
     */
    private var driveClient: Drive? = null
    /**
     * Serializes the silent sign-ins started by getAccessToken and refreshDrive, so two callers
     * don't clear each other's account fields while one of them waits on its latch; being
     * reentrant, it also lets the credential callback sign in again on a thread that already holds
     * it.
     */
    private val lock = ReentrantLock()
    private val scopedStorage: Boolean
            = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Utilities.isScopedStorageEnabled()
    /**
     * Handed to the credential in initDrive; every time the credential asks for a token, this runs
     * a full silent sign-in through fetchAccessToken and getAccessToken.
     */
    private val accessMethod = DriveCredential.AccessMethod { fetchAccessToken() }

    /**
     * Supplies the access token to the Drive credential, refreshing it by a silent sign-in.
     */
    private fun fetchAccessToken(): String {
        // The !! throws NullPointerException when the silent sign-in leaves no token, and that
        // exception reaches whoever asked the credential for a token.
        return getAccessToken()!!
    }

    /**
     * Copies every account field from a signed-in account; a null account leaves the previous
     * values in place.
     */
    private fun storeAccount(account: AuthAccount?) {
        if (null == account) {
            return
        }
        unionId = account.unionId
        openId = account.openId
        displayName = account.displayName
        status = account.status
        gender = account.gender
        authorizedScopes = account.authorizedScopes
        serviceCountryCode = account.serviceCountryCode
        accessToken = account.accessToken
    }

    /**
     * Clears the account first so that the result reflects only this attempt, then blocks the
     * calling thread for up to 15 seconds waiting for the silent sign-in task. Returns true only
     * when a non-empty token was stored, for example by onSilentSignInSuccess.
     */
    private fun trySilentSignIn(): Boolean {
        clearAccount()
        if (null == authService) {
            return false
        }
        val latch = CountDownLatch(1)
        // Both listeners count the latch down, so the wait ends as soon as the task finishes
        // either way instead of running for the full timeout.
        val signInResult = authService!!.silentSignIn()
        signInResult.addOnSuccessListener { account: AuthAccount ->
            this.onSilentSignInSuccess(
                latch,
                account
            )
        }
        signInResult.addOnFailureListener { e: Exception? -> this.onSilentSignInFailure(latch, e) }
        try {
            // The boolean result of await is ignored; after a timeout the method returns false,
            // yet a late success listener can still fill the account fields afterwards.
            latch.await(15, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            // Interruption only ends the wait; the result then depends on whether the success
            // listener had already stored a token.
            latch.countDown()
        }
        // saveAccount skips null and empty tokens, so this check is false both after a failure and
        // after a success that carried no usable token.
        return !accessToken.isNullOrEmpty()

    }

    private fun onSilentSignInSuccess(latch: CountDownLatch, account: AuthAccount) {
        // The account is stored before countDown, so the waiting thread finds the token in place
        // as soon as it is released.
        saveAccount(account)
        latch.countDown()
    }

    /**
     * The exception is dropped; failure shows only as an empty accessToken when trySilentSignIn
     * checks it.
     */
    private fun onSilentSignInFailure(latch: CountDownLatch, e: Exception?) {
        latch.countDown()
    }

    /**
     * The auth params, and with them the scope list, are built only on the first call; later
     * preference changes don't alter them, while the service object is rebuilt on every call.
     */
    @JvmStatic
    fun init(context: Context) {
        if (authParams == null) {
            authParams = buildAuthParams(context)
        }
        authService = AccountAuthManager.getService(context, authParams)
    }

    /**
     * Returns end when the upload is skipped because Drive is not authorized or the session is too
     * short, end when every attempted upload succeeded, and 0 when any FIT, TCX, GPX or KML upload
     * failed. The CSV export runs in all cases except the two early skips.
     */
    @Throws(FileNotFoundException::class)
    private fun uploadActivity(
        context: Context,
        activity: SessionSummary,
        file: File?,
        sport: Sport,
        subSport: SubSport?,
        description: String?,
        sourceName: String?,
        start: Long,
        end: Long,
        intensity: Int,
        adjustment: Int,
        duration: Long,
        hrMin: Int,
        hrMean: Int,
        hrMax: Int,
        calories: Float,
        distance: Float,
        speedMean: Float,
        speedMax: Float,
        cadenceMean: Float,
        cadenceMax: Float,
        rpm: Float,
        liveData: List<LiveData>?,
        locationData: List<LocationData>?
    ): Long {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val pref = context.getString(R.string.huawei_drive_authorized)
        // A skip returns end, the same value as success, so a disabled Drive is not reported as a
        // failed upload.
        if (!sharedPref.getBoolean(pref, false)) {
            Utilities.logWarning(context, "H Drive not authorized, skip act sync to H Drive")
            return end
        }
        // Duration is in milliseconds: 29999 is skipped and returns end, while 30000 goes on to
        // upload.
        if (duration < 30000) {
            Utilities.logWarning(context, "skip activity to hdrive: duration in milliseconds: $duration")
            return end
        }
        // The temp FIT file is cleared even when a prebuilt file is supplied and no new FIT is
        // written.
        FitExporter.deleteTempFile(context)
        // A supplied file is uploaded as it is; otherwise a FIT is generated, with duration passed
        // for two parameters and zeros for the four float slots after cadence.
        val fitFile = file ?: FitExporter.createActivityFit(
            context,
            start,
            end,
            sport,
            subSport,
            description,
            sourceName,
            intensity,
            adjustment,
            duration,
            duration,
            hrMin,
            hrMean,
            hrMax,
            calories,
            distance,
            speedMean,
            speedMax,
            cadenceMean,
            cadenceMax,
            0f,
            0f,
            0f,
            0f,
            liveData,
            locationData
        )
        // Short date-time format in the default locale; separators such as '/' and ':' that it
        // produces are turned into '-' later by uploadFile.
        val df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
        var fileUploaded = uploadActivityFile(
            context, fitFile,
            sport.name + "-" + df.format(start) + ".fit"
        )
        // uploadFailed collects the results: the TCX step recomputes it from the FIT and TCX
        // results, and the GPX and KML steps can only set it to true, never back to false.
        var uploadFailed = !fileUploaded
        // create also a tcx file when there is data for it
        if (TcxExporter.hasData(sport, subSport, liveData, locationData)) {
            TcxExporter.deleteTempFile(context)
            val tcxFileOut = TcxExporter.writeTcx(
                context, true, true, start, end, sport,
                subSport, description, sourceName, intensity, adjustment, duration,
                hrMean, hrMax, calories, distance,
                speedMax, liveData, locationData
            )
            val tcxUploaded = uploadActivityFile(
                context, tcxFileOut,
                sport.name + "-" + df.format(start) + ".tcx"
            )
            uploadFailed = !fileUploaded || !tcxUploaded
        }
        if (GpxProcessor.hasItems(locationData)) {
            GpxProcessor.deleteTempFile(context)
            val gpxFileOut = GpxProcessor.writeGpx(
                context, start, sport,
                sourceName, liveData, locationData!!
            )
            // fileUploaded is reused here, but uploadFailed already holds the FIT outcome, so
            // overwriting it loses nothing.
            fileUploaded = uploadActivityFile(context, gpxFileOut, sport.name + "-" + df.format(start) + ".gpx")
            uploadFailed = uploadFailed || !fileUploaded
        }
        if (KmlWriter.hasItems(locationData)) {
            KmlWriter.deleteKmlTempFile(context)
            val kmlFileOut = KmlWriter.writeKmlFile(context, start, sport, sourceName, locationData!!)
            // The KML name puts the date before the sport name, unlike the FIT, TCX and GPX names.
            fileUploaded = uploadActivityFile(context, kmlFileOut, df.format(start) + "-" + sport.name + ".kml")
            uploadFailed = uploadFailed || !fileUploaded
        }

        // post-process the uploaded activity
        val exporter = HealthCsvExporter()
        // Runs whether or not the uploads succeeded; a missing device name is passed as an empty
        // string.
        exporter.exportActivity(context, activity, activity.deviceName ?: "")
        // Example: FIT and TCX succeed and GPX fails, so uploadFailed becomes true and the result
        // is 0 instead of end.
        return if (!uploadFailed) end else 0
    }

    /**
     * Makes a single upload attempt and returns false when any step throws; the callers retry
     * once. folders must hold at least one entry, because its first element is used for the delete
     * lookup, and callers pass a one-element list. Example: "a:b/c?.fit" is uploaded as
     * "a-b-c-.fit" with the FIT MIME type.
     */
    private fun uploadFile(context: Context, content: File, fileName: String, folders: MutableList<String?>): Boolean {
        var fileUploaded = false
        // replace disallowed characters by -
        var cleanFileName = fileName
        cleanFileName = cleanFileName.replace('/', '-')
        cleanFileName = cleanFileName.replace(':', '-')
        cleanFileName = cleanFileName.replace('\\', '-')
        cleanFileName = cleanFileName.replace('*', '-')
        cleanFileName = cleanFileName.replace('?', '-')
        cleanFileName = cleanFileName.replace('!', '-')
        cleanFileName = cleanFileName.replace('&', '-')
        cleanFileName = cleanFileName.replace('"', '-')
        cleanFileName = cleanFileName.replace('%', '-')
        cleanFileName = cleanFileName.replace('#', '-')
        cleanFileName = cleanFileName.replace('|', '-')
        cleanFileName = cleanFileName.replace(';', '-')
        cleanFileName = cleanFileName.replace('>', '-')
        cleanFileName = cleanFileName.replace('<', '-')


        // Deleting a file of the same name first makes a re-sync replace the earlier upload
        // instead of adding a second file; only the first folder is searched.
        deleteFileByName(context, folders[0], cleanFileName)
        try {
            // The MIME type comes from the suffix of the original name, which the replacements
            // never change. .tcx and .kml files fall through to this default.
            var mimeType = "text/troff"
            if (fileName.endsWith(".gpx")) {
                mimeType = "application/gpx+xml"
            } else if (fileName.endsWith(".fit")) {
                mimeType = "application/vnd.ant.fit"
            } else if (fileName.endsWith(".csv")) {
                mimeType = "text/csv"
            }
            val file = DriveFile().setFileName(cleanFileName).setMimeType(mimeType).setParentFolder(folders)
            val mediaContent = FileContent(mimeType, content)
            val driveRequest = getDrive(context)!!.files().create(file, mediaContent)
            // "*" requests every field of the created file in the response.
            driveRequest.setFields("*")
            // Sends the content in a single request instead of a resumable, chunked upload.
            driveRequest.mediaHttpUploader.setDirectUploadEnabled(true)
            driveRequest.execute()
            // Set only after execute returns without throwing, so any exception leaves the result
            // false.
            fileUploaded = true
            Utilities.logInfo(context, "uploaded to h drive: $cleanFileName")
        } catch (e: Exception) {
            Utilities.logWarning(context, "error with upload to h drive: $e")
        }
        return fileUploaded
    }

    @JvmStatic
    fun signIn(activity: Activity) {
        if (authParams == null) {
            authParams = buildAuthParams(activity)
        }
        authService = AccountAuthManager.getService(activity, authParams)
        activity.startActivityForResult(authService!!.signInIntent, 3004)
    }

    private fun createDriveClient(context: Context) {
        // The client is bound to the credential held by the CredentialHolder singleton, which
        // initDrive fills with the token.
        driveClient = Drive.Builder(CredentialHolder.getInstance().credential, context).build()
    }

    /**
     * Resets every account field, so a token left from an earlier sign-in can't pass as the result
     * of a new attempt.
     */
    private fun clearAccount() {
        unionId = null
        openId = null
        displayName = null
        status = 0
        gender = 0
        authorizedScopes = null
        serviceCountryCode = null
        accessToken = null
    }

    /**
     * Creates a top-level folder named after the app plus the exercise label and saves its id
     * under the activities folder key. commit writes synchronously, so the caller's next read of
     * that key sees the new id. On failure it returns null and leaves the stored id unchanged.
     */
    private fun createActivitiesFolder(context: Context): DriveFile? {
        var driveFolder: DriveFile? = null
        val drive = getDrive(context)
        var pref = context.getString(R.string.app_name)
        pref += " "
        pref += context.getString(R.string.label_exercise_checkbox_as_activity)
        val rootFolder = DriveFile().setFileName(pref).setMimeType("application/vnd.huawei-apps.folder")
        try {
            driveFolder = drive!!.files().create(rootFolder).execute()
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = sharedPref.edit()
            pref = context.getString(R.string.hdrive_activities_folder_id)
            editor.putString(pref, driveFolder.id)
            editor.commit()
        } catch (e: Exception) {
            Utilities.logWarning(context, "H drive not created: $e")
        }
        return driveFolder
    }

    /**
     * Same steps as createActivitiesFolder, using the blood pressure label and the blood pressure
     * folder key.
     */
    private fun createBpFolder(context: Context): DriveFile? {
        var driveFolder: DriveFile? = null
        val drive = getDrive(context)
        var pref = context.getString(R.string.app_name)
        pref += " "
        pref += context.getString(R.string.label_bp_checkbox)
        val rootFolder = DriveFile().setFileName(pref).setMimeType("application/vnd.huawei-apps.folder")
        try {
            driveFolder = drive!!.files().create(rootFolder).execute()
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = sharedPref.edit()

            pref = context.getString(R.string.hdrive_bp_folder_id)
            editor.putString(pref, driveFolder.id)
            editor.commit()
        } catch (e: Exception) {
            Utilities.logWarning(context, "H drive for bp not created: $e")
        }
        return driveFolder
    }

    /**
     * Same steps as createActivitiesFolder, using the heart rate label and the heart rate folder
     * key, which uploadHrFile and uploadHrOnlyFile both read.
     */
    private fun createHrFolder(context: Context): DriveFile? {
        var driveFolder: DriveFile? = null
        val drive = getDrive(context)
        var pref = context.getString(R.string.app_name)
        pref += " "
        pref += context.getString(R.string.label_hr_only_checkbox)
        val rootFolder = DriveFile().setFileName(pref).setMimeType("application/vnd.huawei-apps.folder")
        try {
            driveFolder = drive!!.files().create(rootFolder).execute()
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = sharedPref.edit()
            pref = context.getString(R.string.hdrive_hr_folder_id)
            editor.putString(pref, driveFolder.id)
            editor.commit()
        } catch (e: Exception) {
            Utilities.logWarning(context, "H drive for hr not created: $e")
        }
        return driveFolder
    }

    /**
     * Same steps as createActivitiesFolder, using the label and folder key read by uploadOsFile.
     */
    private fun createOsFolder(context: Context): DriveFile? {
        var driveFolder: DriveFile? = null
        val drive = getDrive(context)
        var pref = context.getString(R.string.app_name)
        pref += " "
        pref += context.getString(R.string.label_os_checkbox)
        val rootFolder = DriveFile().setFileName(pref).setMimeType("application/vnd.huawei-apps.folder")
        try {
            driveFolder = drive!!.files().create(rootFolder).execute()
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = sharedPref.edit()
            pref = context.getString(R.string.hdrive_os_folder_id)
            editor.putString(pref, driveFolder.id)
            editor.commit()
        } catch (e: Exception) {
            Utilities.logWarning(context, "H drive for os not created: $e")
        }
        return driveFolder
    }

    /**
     * Same steps as createActivitiesFolder, using the sleep label and the sleep folder key.
     */
    private fun createSleepFolder(context: Context): DriveFile? {
        var driveFolder: DriveFile? = null
        val drive = getDrive(context)
        var pref = context.getString(R.string.app_name)
        pref += " "
        pref += context.getString(R.string.label_sleep_checkbox)
        val rootFolder = DriveFile().setFileName(pref).setMimeType("application/vnd.huawei-apps.folder")
        try {
            driveFolder = drive!!.files().create(rootFolder).execute()
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = sharedPref.edit()
            pref = context.getString(R.string.hdrive_sleep_folder_id)
            editor.putString(pref, driveFolder.id)
            editor.commit()
        } catch (e: Exception) {
            Utilities.logWarning(context, "H drive for sleep not created: $e")
        }
        return driveFolder
    }

    /**
     * Same steps as createActivitiesFolder, using the steps label and the step folder key.
     */
    private fun createStepFolder(context: Context): DriveFile? {
        var driveFolder: DriveFile? = null
        val drive = getDrive(context)
        var pref = context.getString(R.string.app_name)
        pref += " "
        pref += context.getString(R.string.label_steps_neutral_checkbox)
        val rootFolder = DriveFile().setFileName(pref).setMimeType("application/vnd.huawei-apps.folder")
        try {
            driveFolder = drive!!.files().create(rootFolder).execute()
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = sharedPref.edit()
            pref = context.getString(R.string.hdrive_step_folder_id)
            editor.putString(pref, driveFolder.id)
            editor.commit()
        } catch (e: Exception) {
            Utilities.logWarning(context, "H drive for step not created: $e")
        }
        return driveFolder
    }

    /**
     * Same steps as createActivitiesFolder, using the weight label and the weight folder key.
     */
    private fun createWeightFolder(context: Context): DriveFile? {
        var driveFolder: DriveFile? = null
        val drive = getDrive(context)
        var pref = context.getString(R.string.app_name)
        pref += " "
        pref += context.getString(R.string.label_weight_only_checkbox)
        val rootFolder = DriveFile().setFileName(pref).setMimeType("application/vnd.huawei-apps.folder")
        try {
            driveFolder = drive!!.files().create(rootFolder).execute()
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = sharedPref.edit()
            pref = context.getString(R.string.hdrive_weight_folder_id)
            editor.putString(pref, driveFolder.id)
            editor.commit()
        } catch (e: Exception) {
            Utilities.logWarning(context, "H drive for weight not created: $e")
        }
        return driveFolder
    }



    @JvmStatic
    fun saveAccount(huaweiAccount: AuthAccount) {
        val at = huaweiAccount.accessToken
        if (at != null) {
            if (at.isEmpty()) {
                return
            }
            storeAccount(huaweiAccount)
        }
    }

    /**
     * Adds read scopes for each data type that is both enabled and set to read from huawei_health,
     * write scopes for weight, blood sugar and blood pressure when they are set to write, and the
     * drive scope when huawei_drive is enabled. The list is empty when nothing applies, and a
     * scope appears twice when two enabled types both add it, as steps and activities do with
     * step.read.
     */
    fun buildScopeList(context: Context): MutableList<Scope?> {
        val scopeList: MutableList<Scope?> = ArrayList()
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val syncSteps = sharedPref.getBoolean(context.getString(R.string.sync_steps_phone), false)
        val syncActivities = sharedPref.getBoolean(context.getString(R.string.sync_exercise), false)
        val syncWeight = sharedPref.getBoolean(context.getString(R.string.sync_weight), false)
        val syncSleep = sharedPref.getBoolean(context.getString(R.string.sync_sleep), false)
        val syncHr = sharedPref.getBoolean(context.getString(R.string.sync_hr), false)
        val syncSpO2 =
            sharedPref.getBoolean(context.getString(R.string.sync_oxygen_saturation), false)
        val syncGlucose = sharedPref.getBoolean(context.getString(R.string.sync_blood_sugar), false)
        val syncBloodPressure =
            sharedPref.getBoolean(context.getString(R.string.sync_blood_pressure), false)
        // SyncSettings decides the direction for each data type from its preference key, with
        // huawei_health as the other endpoint.
        val syncHelper = SyncSettings
        if (syncHelper.isReadDirection(
                context,
                "steps_sync_direction", "huawei_health"
            ) && syncSteps
        ) {
            scopeList.add(Scope("https://www.huawei.com/healthkit/step.read"))
        }
        if (syncHelper.isReadDirection(
                context,
                "activities_sync_direction", "huawei_health"
            ) && syncActivities
        ) {
            scopeList.add(Scope("https://www.huawei.com/healthkit/step.read"))
            scopeList.add(Scope("https://www.huawei.com/healthkit/activity.read"))
            scopeList.add(Scope("https://www.huawei.com/healthkit/activityrecord.read"))
            scopeList.add(Scope("https://www.huawei.com/healthkit/calories.read"))
            scopeList.add(Scope("https://www.huawei.com/healthkit/distance.read"))
            scopeList.add(Scope("https://www.huawei.com/healthkit/speed.read"))
            scopeList.add(Scope("https://www.huawei.com/healthkit/heartrate.read"))
            scopeList.add(Scope("https://www.huawei.com/healthkit/location.read"))
            scopeList.add(Scope("https://www.huawei.com/healthkit/strength.read"))
        }
        if (syncHelper.isReadDirection(
                context,
                "weight_sync_direction", "huawei_health"
            ) && syncWeight
        ) {
            scopeList.add(Scope("https://www.huawei.com/healthkit/heightweight.read"))
            scopeList.add(Scope("https://www.huawei.com/healthkit/bodyfat.read"))
        }
        if (syncHelper.isReadDirection(
                context,
                "heart_rate_sync_direction", "huawei_health"
            ) && syncHr
        ) {
            scopeList.add(Scope("https://www.huawei.com/healthkit/heartrate.read"))
        }
        if (syncHelper.isReadDirection(
                context,
                "sleep_sync_direction", "huawei_health"
            ) && syncSleep
        ) {
            scopeList.add(Scope("https://www.huawei.com/healthkit/sleep.read"))
        }
        if (syncHelper.isReadDirection(
                context,
                "oxygen_saturation_sync_direction", "huawei_health"
            ) && syncSpO2
        ) {
            scopeList.add(Scope("https://www.huawei.com/healthkit/oxygensaturation.read"))
        }
        if (syncHelper.isReadDirection(
                context,
                "blood_sugar_sync_direction", "huawei_health"
            ) && syncGlucose
        ) {
            scopeList.add(Scope("https://www.huawei.com/healthkit/bloodglucose.read"))
        }
        if (syncHelper.isReadDirection(
                context,
                "blood_pressure_sync_direction", "huawei_health"
            ) && syncBloodPressure
        ) {
            scopeList.add(Scope("https://www.huawei.com/healthkit/bloodpressure.read"))
        }

        // add scopes for write access
        if (syncHelper.isWriteDirection(
                context,
                "weight_sync_direction", "huawei_health"
            ) && syncWeight
        ) {
            scopeList.add(Scope("https://www.huawei.com/healthkit/heightweight.write"))
            scopeList.add(Scope("https://www.huawei.com/healthkit/bodyfat.write"))
        }
        if (syncHelper.isWriteDirection(
                context,
                "blood_sugar_sync_direction", "huawei_health"
            ) && syncGlucose
        ) {
            scopeList.add(Scope("https://www.huawei.com/healthkit/bloodglucose.write"))
        }
        if (syncHelper.isWriteDirection(
                context,
                "blood_pressure_sync_direction", "huawei_health"
            ) && syncBloodPressure
        ) {
            scopeList.add(Scope("https://www.huawei.com/healthkit/bloodpressure.write"))
        }
        // The drive scope depends only on the huawei_drive setting, not on any health toggle.
        if (syncHelper.isEnabled(context, "huawei_drive")) {
            scopeList.add(Scope("https://www.huawei.com/auth/drive.file")) // drive scope
        }
        return scopeList
    }

    /**
     * Makes at most two attempts: a failure moves retryCount from 0 to 1, a second failure moves
     * it to 2, and the loop ends; the first success stops it early.
     */
    private fun retrySilentSignIn() {
        var retryCount = 0
        while (retryCount < 2 && !trySilentSignIn()) {
            retryCount++
        }
    }

    /**
     * Same two-attempt limit as retrySilentSignIn, but logs each attempt with its index 0 or 1 for
     * refreshDrive.
     */
    private fun signInWithRetry(context: Context) {
        var retryCount = 0
        while (retryCount < 2) {
            if (trySilentSignIn()) {
                Utilities.logWarning(context, "h drive signin at success at intent: $retryCount")
                return
            }
            Utilities.logWarning(context, "h drive signin at failed at intent: $retryCount")
            retryCount++
        }
    }

    /**
     * Builds the client on first use and returns the cached one after that.
     */
    private fun getDrive(context: Context): Drive? {
        if (driveClient == null) {
            createDriveClient(context)
        }
        return driveClient
    }

    /**
     * Requests an access token, an ID token and the account id together with the scopes chosen
     * from the current preferences.
     */
    private fun buildAuthParams(context: Context): AccountAuthParams {
        val scopeList: MutableList<Scope?> = buildScopeList(context)
        return AccountAuthParamsHelper().setAccessToken().setIdToken().setId()
            .setScopeList(scopeList)
            .createParams()
    }

    /**
     * Runs a new silent sign-in under the lock on every call; it does not reuse the stored token.
     * Exceptions are swallowed, and the method returns the token field, which is null when the
     * sign-in failed and is the old cached value when no auth service exists.
     */
    fun getAccessToken(): String? {
        try {
            if (authService != null) {
                lock.withLock {
                    retrySilentSignIn()
                }
            }
        } catch (e: Exception) {
        }
        return accessToken
    }

    /**
     * Same as getAccessToken, but signs in through the logging retry loop; errors are swallowed
     * and the current token field is returned.
     */
    fun refreshDrive(context: Context): String? {
        try {
            if (authService != null) {
                lock.withLock {
                    Utilities.logWarning(context, "refresh h drive at")
                    signInWithRetry(context)
                }
            }
        } catch (e: Exception) {
        }
        return accessToken
    }

    @Throws(FileNotFoundException::class)
    fun syncActivityData(context: Context, activityData: SessionSummary): Long {
        // Maps the summary onto uploadActivity: lapCount goes to intensity, activeTime to
        // duration, the stored fitFile is passed so it is uploaded as it is when present, and
        // adjustment, minimum heart rate and rpm are passed as 0.
        return uploadActivity(
            context, activityData, activityData.fitFile,
            activityData.sport,
            activityData.subSport,
            activityData.description,
            activityData.deviceName,
            activityData.startTime,
            activityData.endTime,
            activityData.lapCount,
            0,
            activityData.activeTime,
            0,
            activityData.avgHeartRate,
            activityData.maxHeartRate,
            activityData.calories,
            activityData.distance,
            activityData.avgSpeed, activityData.maxSpeed,
            activityData.avgCadence, activityData.maxCadence, 0f,
            activityData.liveData, activityData.locationData
        )
    }

    @Throws(FileNotFoundException::class)
    fun syncExercise(
        context: Context,
        sport: Sport,
        subSport: SubSport?,
        description: String?,
        sourceName: String?,
        start: Long,
        end: Long,
        intensity: Int,
        adjustment: Int,
        duration: Long,
        hrMin: Int,
        hrMean: Int,
        hrMax: Int,
        calories: Float,
        distance: Float,
        speedMean: Float,
        speedMax: Float,
        cadenceMean: Float,
        cadenceMax: Float,
        rpm: Float,
        liveData: List<LiveData>?,
        locationData: List<LocationData>?,
        deviceName: String?
    ): Long {
        // create a session summary for the upload and post-processing
        val activity = SessionSummary(sport)
        activity.subSport = subSport
        activity.description = description
        activity.startTime = start
        activity.endTime = end
        // intensity is stored in lapCount, the reverse of the mapping in syncActivityData.
        activity.lapCount = intensity
        activity.activeTime = duration
        activity.avgHeartRate = hrMean
        activity.maxHeartRate = hrMax
        activity.calories = calories
        activity.distance = distance
        activity.avgSpeed = speedMean
        activity.maxSpeed = speedMax
        activity.avgCadence = cadenceMean
        activity.maxCadence = cadenceMax
        activity.liveData = liveData
        activity.locationData = locationData
        activity.deviceName = deviceName
        return uploadActivity(
            context, activity, null, sport, subSport, description,
            sourceName, start, end, intensity, adjustment, duration, hrMin, hrMean, hrMax,
            calories, distance, speedMean, speedMax, cadenceMean, cadenceMax, rpm,
            liveData, locationData
        )
    }

    /**
     * Processes entries 0 until noOfEntries, reading index i from every array, so each array must
     * hold at least noOfEntries items. skipIfNoIntensity and meanRPM are accepted but not read.
     * Returns the largest end time among entries whose uploads all succeeded, or 0 when the flag
     * is still set after the last entry.
     */
    fun syncSamsungHealthActivities(
        context: Context,
        skipIfNoIntensity: Boolean,
        noOfEntries: Int,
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
        locationDataListArray: Array<List<LocationData>>
    ): Long {
        var maxEndTime: Long = 0
        var skipMaxEndTime = false
        for (i in 0 until noOfEntries) {
            val segType = exerciseType[i]
            try {
                val sport = FitExporter.sportFromCode(context, segType)
                // The sub sport depends on the exercise code, the count and whether the entry has
                // any location points.
                val subSport = FitExporter.subSportFromCode(context, segType, count[i], !locationDataListArray[i].isEmpty())
                if (subSport != null) {
                    Utilities.logInfo(
                        context, "exercise " + segType + " is mapped to FIT sport: " + sport.name
                                + " sub sport: " + subSport.name
                    )
                } else {
                    Utilities.logInfo(context, "exercise " + segType + " is mapped to FIT sport: " + sport.name)
                }
                FitExporter.deleteTempFile(context)
                val fileUnderConstruction = FitExporter.createActivityFit(
                    context,
                    startTime[i],
                    endTime[i],
                    sport,
                    subSport,
                    null,
                    "samsung_health",
                    count[i],
                    countType[i],
                    duration[i],
                    duration[i],
                    minHR[i],
                    meanHR[i],
                    maxHR[i],
                    calorie[i],
                    distance[i],
                    meanSpeed[i],
                    maxSpeed[i],
                    meanCadence[i],
                    maxCadence[i],
                    0f,
                    0f,
                    0f,
                    0f,
                    liveDataListArray[i], locationDataListArray[i]
                )
                val df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                var fileUploaded = uploadActivityFile(
                    context, fileUnderConstruction,
                    sport.name + "-" + df.format(startTime[i]) + ".fit"
                )
                // The flag is set afresh from each entry's FIT upload, so its value at the end of
                // the loop comes from the last entry processed.
                skipMaxEndTime = !fileUploaded
                // create also a tcx file when there is data for it
                if (TcxExporter.hasData(sport, subSport, liveDataListArray[i], locationDataListArray[i])) {
                    TcxExporter.deleteTempFile(context)
                    val tcxFileOut = TcxExporter.writeTcx(
                        context, true, true, startTime[i], endTime[i], sport,
                        subSport, null, "Samsung Health", count[i],
                        countType[i], duration[i], meanHR[i], maxHR[i], calorie[i],
                        distance[i], maxSpeed[i],
                        liveDataListArray[i],
                        locationDataListArray[i]
                    )
                    val tcxUploaded = uploadActivityFile(
                        context, tcxFileOut,
                        sport.name + "-" + df.format(startTime[i]) + ".tcx"
                    )
                    // As in uploadActivity, the TCX step recomputes the flag from the FIT and TCX
                    // results, and the later steps can only set it.
                    skipMaxEndTime = !fileUploaded || !tcxUploaded
                }
                if (GpxProcessor.hasItems(locationDataListArray[i])) {
                    GpxProcessor.deleteTempFile(context)
                    val gpxFileOut = GpxProcessor.writeGpx(
                        context, startTime[i], sport,
                        "Samsung Health", liveDataListArray[i],
                        locationDataListArray[i]
                    )
                    fileUploaded = uploadActivityFile(
                        context, gpxFileOut,
                        sport.name + "-" + df.format(startTime[i]) + ".gpx"
                    )
                    skipMaxEndTime = skipMaxEndTime || !fileUploaded
                }
                if (KmlWriter.hasItems(locationDataListArray[i])) {
                    KmlWriter.deleteKmlTempFile(context)
                    val kmlFileOut = KmlWriter.writeKmlFile(
                        context, startTime[i], sport,
                        "Samsung Health", locationDataListArray[i]
                    )
                    fileUploaded = uploadActivityFile(
                        context, kmlFileOut,
                        sport.name + "-" + df.format(startTime[i]) + ".kml"
                    )
                    skipMaxEndTime = skipMaxEndTime || !fileUploaded
                }
                // Example: entries ending at 100 and 200 that both upload give maxEndTime 200; if
                // the second fails, it stays at 100 and the method returns 0.
                if (!skipMaxEndTime) {
                    if (endTime[i] > maxEndTime) {
                        maxEndTime = endTime[i]
                    }
                }
            } catch (e: Exception) {
                // Any exception marks the current entry as failed and moves on to the next one.
                Utilities.logWarning(context, "exception with SH to H Drive activity: " + Utilities.stackTraceOf(e))
                skipMaxEndTime = true
            }
        }
        // With noOfEntries 0 the loop never runs and the result is 0.
        return if (!skipMaxEndTime) maxEndTime else 0
    }

    /**
     * Checks that the stored activities folder id is still a live folder and creates a new folder
     * when it is null or stale, then uploads with one retry. A null content returns false, but
     * only after the folder check, which may already have created a folder.
     */
    fun uploadActivityFile(context: Context, content: File?, fileName: String): Boolean {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        var folderId = sharedPref.getString(context.getString(R.string.hdrive_activities_folder_id), null)
        val validFolder = isFolderValid(context, folderId)
        // The message logs whether the folder was invalid and whether the id was null.
        if (folderId == null || !validFolder) {
            Utilities.logWarning(
                context,
                "h drive act folder does not exist: " + !validFolder + " is null: " + (folderId == null)
            )
            // The return value is ignored and the id is re-read from preferences; if creation
            // failed, this still gives the old id or null, and the upload that follows is then
            // expected to fail.
            createActivitiesFolder(context)
            folderId = sharedPref.getString(context.getString(R.string.hdrive_activities_folder_id), null)
        }
        if (content != null) {
            // On failure the upload is repeated once with the same arguments; deleting the old
            // file first keeps the retry from leaving two copies.
            var uploaded = uploadFile(context, content, fileName, mutableListOf(folderId))
            if (!uploaded) {
                uploaded = uploadFile(context, content, fileName, mutableListOf(folderId))
            }
            return uploaded
        }
        return false
    }

    /**
     * Same flow as uploadActivityFile for the blood pressure folder.
     */
    fun uploadBpFile(context: Context, content: File?, fileName: String): Boolean {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val prefKey = context.getString(R.string.hdrive_bp_folder_id)
        var bpFolderId = sharedPref.getString(prefKey, null)
        val validFolder = isFolderValid(context, bpFolderId)
        if (bpFolderId == null || !validFolder) {
            Utilities.logWarning(
                context, ("h drive bp folder does not exist: " + !validFolder + " is null: " + (bpFolderId == null))
            )
            createBpFolder(context)
            bpFolderId = sharedPref.getString(prefKey, null)
        }
        if (content != null) {
            var uploaded = uploadFile(context, content, fileName, mutableListOf(bpFolderId))
            if (!uploaded) {
                uploaded = uploadFile(context, content, fileName, mutableListOf(bpFolderId))
            }
            return uploaded
        }
        return false
    }

    /**
     * Same flow as uploadActivityFile for the heart rate folder.
     */
    fun uploadHrFile(context: Context, content: File?, fileName: String): Boolean {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        var prefKey = context.getString(R.string.hdrive_hr_folder_id)
        var hrFolderId = sharedPref.getString(prefKey, null)
        val validFolder = isFolderValid(context, hrFolderId)
        if (hrFolderId == null || !validFolder) {
            Utilities.logWarning(
                context, ("h drive hr folder does not exist: " + !validFolder + " is null: " + (hrFolderId == null))
            )
            createHrFolder(context)
            hrFolderId = sharedPref.getString(prefKey, null)
        }
        if (content != null) {
            var uploaded = uploadFile(context, content, fileName, mutableListOf(hrFolderId))
            if (!uploaded) {
                uploaded = uploadFile(context, content, fileName, mutableListOf(hrFolderId))
            }
            return uploaded
        }
        return false
    }

    /**
     * Behaves the same as uploadHrFile and writes into the same heart rate folder.
     */
    fun uploadHrOnlyFile(context: Context, content: File?, fileName: String): Boolean {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        var prefKey = context.getString(R.string.hdrive_hr_folder_id)
        var hrFolderId = sharedPref.getString(prefKey, null)
        val validFolder = isFolderValid(context, hrFolderId)
        if (hrFolderId == null || !validFolder) {
            Utilities.logWarning(
                context, ("h drive hr folder does not exist: " + !validFolder + " is null: " + (hrFolderId == null))
            )
            createHrFolder(context)
            hrFolderId = sharedPref.getString(prefKey, null)
        }
        if (content != null) {
            var uploaded = uploadFile(context, content, fileName, mutableListOf(hrFolderId))
            if (!uploaded) {
                uploaded = uploadFile(context, content, fileName, mutableListOf(hrFolderId))
            }
            return uploaded
        }
        return false
    }

    /**
     * Same flow as uploadActivityFile for the folder stored under the os folder key.
     */
    fun uploadOsFile(context: Context, content: File?, fileName: String): Boolean {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        var prefKey = context.getString(R.string.hdrive_os_folder_id)
        var osFolderId = sharedPref.getString(prefKey, null)
        val validFolder = isFolderValid(context, osFolderId)
        if (osFolderId == null || !validFolder) {
            Utilities.logWarning(
                context, ("h drive os folder does not exist: " + !validFolder + " is null: " + (osFolderId == null))
            )
            createOsFolder(context)
            osFolderId = sharedPref.getString(prefKey, null)
        }
        if (content != null) {
            var uploaded = uploadFile(context, content, fileName, mutableListOf(osFolderId))
            if (!uploaded) {
                uploaded = uploadFile(context, content, fileName, mutableListOf(osFolderId))
            }
            return uploaded
        }
        return false
    }

    /**
     * Same flow as uploadActivityFile for the sleep folder.
     */
    fun uploadSleepFile(context: Context, content: File?, fileName: String): Boolean {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        var prefKey = context.getString(R.string.hdrive_sleep_folder_id)
        var sleepFolderId = sharedPref.getString(prefKey, null)
        val validFolder = isFolderValid(context, sleepFolderId)
        if (sleepFolderId == null || !validFolder) {
            Utilities.logWarning(
                context,
                ("h drive sleep folder does not exist: " + !validFolder + " is null: " + (sleepFolderId == null))
            )
            createSleepFolder(context)
            sleepFolderId = sharedPref.getString(prefKey, null)
        }
        if (content != null) {
            var uploaded = uploadFile(context, content, fileName, mutableListOf(sleepFolderId))
            if (!uploaded) {
                uploaded = uploadFile(context, content, fileName, mutableListOf(sleepFolderId))
            }
            return uploaded
        }
        return false
    }

    /**
     * Same flow as uploadActivityFile for the step folder.
     */
    fun uploadStepFile(context: Context, content: File?, fileName: String): Boolean {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        var prefKey = context.getString(R.string.hdrive_step_folder_id)
        var stepFolderId = sharedPref.getString(prefKey, null)
        val validFolder = isFolderValid(context, stepFolderId)
        if (stepFolderId == null || !validFolder) {
            Utilities.logWarning(
                context, ("h drive step folder does not exist: " + !validFolder + " is null: " + (stepFolderId == null))
            )
            createStepFolder(context)
            stepFolderId = sharedPref.getString(prefKey, null)
        }
        if (content != null) {
            var uploaded = uploadFile(context, content, fileName, mutableListOf(stepFolderId))
            if (!uploaded) {
                uploaded = uploadFile(context, content, fileName, mutableListOf(stepFolderId))
            }
            return uploaded
        }
        return false
    }

    /**
     * Same flow as uploadActivityFile for the weight folder.
     */
    fun uploadWeightFile(context: Context, content: File?, fileName: String): Boolean {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        var prefKey = context.getString(R.string.hdrive_weight_folder_id)
        var weightFolderId = sharedPref.getString(prefKey, null)
        val driveIdValid = isFolderValid(context, weightFolderId)
        if (weightFolderId == null || !driveIdValid) {
            Utilities.logWarning(
                context,
                "h drive weight folder does not exist: " + !driveIdValid + " is null: " + (weightFolderId == null)
            )
            createWeightFolder(context)
            weightFolderId = sharedPref.getString(prefKey, null)
        }
        if (content != null) {
            var uploadSuccess = uploadFile(context, content, fileName, mutableListOf(weightFolderId))
            if (!uploadSuccess) {
                uploadSuccess = uploadFile(context, content, fileName, mutableListOf(weightFolderId))
            }
            return uploadSuccess
        }
        return false
    }

    /**
     * Searches the folder for non-folder files with this exact name and returns the id of the
     * first one that is not recycled. It returns null when there is no match or when the request
     * throws, which also happens when no Drive client exists.
     */
    fun findFileIdByName(context: Context, folderId: String?, fileName: String): String? {
        // The folder id and file name are placed between single quotes in the query string as they
        // are given.
        val queryString =
            "mimeType != 'application/vnd.huawei-apps.folder' and '" + folderId + "' in parentFolder and fileName = '" + fileName + "'"
        var fileId: String? = null
        val drive = getDrive(context)
        try {
            val fileList =
                drive!!.files().list().setQueryParam(queryString).setFields("files(id,fileName,size,recycled)")
                    .setContainers("").execute()
            if ((null != fileList) && (fileList.getFiles().size > 0)) {
                var idx = 0
                while (idx < fileList.getFiles().size && fileId == null) {
                    val file = fileList.getFiles().get(idx)
                    // Each result is checked again for an exact name match and for not being in
                    // the recycle bin before its id is taken.
                    if ((fileName == file.fileName) && !file.recycled) {
                        fileId = file.id
                    }
                    idx++
                }
            }
        } catch (e: Exception) {
            Utilities.logWarning(context, "exception while checking file by name in h drive: $e")
        }
        return fileId
    }

    /**
     * Lists every folder in one request and returns true only when a non-recycled folder has
     * exactly this id. A null id, an empty list or a thrown exception all give false, which makes
     * the upload methods create a new folder.
     */
    fun isFolderValid(context: Context, folderId: String?): Boolean {
        val drive = getDrive(context)
        var valid = false
        try {
            val fileList =
                drive!!.files().list().setQueryParam("mimeType = 'application/vnd.huawei-apps.folder'")
                    .setFields("files(id,fileName,size,recycled)")
                    .setContainers("").execute()
            if (folderId != null) {
                if ((null != fileList) && (fileList.getFiles().size > 0)) {
                    var idx = 0
                    while (idx < fileList.getFiles().size && !valid) {
                        val file = fileList.getFiles().get(idx)
                        // valid is reassigned on every pass, but the loop stops at the first
                        // match, so a true result is never overwritten.
                        valid = folderId == file.id && !file.recycled
                        idx++
                    }
                }
            } else {
                valid = false
            }
        } catch (e: Exception) {
            Utilities.logWarning(context, "exception while checking folder in h drive: $e")
        }
        return valid
    }

    /**
     * Does nothing when no matching file is found; a failed delete is only logged, and the upload
     * that follows still goes ahead.
     */
    fun deleteFileByName(context: Context, folderId: String?, fileName: String) {
        val fileId = findFileIdByName(context, folderId, fileName)
        if (fileId != null) {
            val drive = getDrive(context)
            try {
                drive!!.files().delete(fileId).execute()
                Utilities.logInfo(context, "Huawei Drive file deleted: $fileName")
            } catch (e: Exception) {
                Utilities.logInfo(context, "Huawei Drive delete file '$fileName' exception: $e")
            }
        }
    }

    /**
     * Returns the last stored token without signing in.
     */
    fun getCachedAccessToken(): String? {
        return accessToken
    }

    fun isScopedStorage(): Boolean {
        return scopedStorage
    }

    fun getUnionId(): String? {
        return unionId
    }

    /**
     * Signs in silently and, when no token comes back, counts the failure in preferences. Stored
     * counts 0, 1 and 2 become 1, 2 and 3, and the next failure, which finds 3, resets the count
     * to 0 and marks Drive as not authorized; earlier failures leave the authorized flag
     * unchanged. With a token, it resets the count and registers the token and refresh callback
     * with the credential, and it marks Drive authorized only when that registration returns 0.
     */
    fun initDrive(context: Context): Boolean {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = sharedPref.edit()
        getAccessToken()
        // retry when the access token is missing, at most 2x
        val retryCount = sharedPref.getInt(context.getString(R.string.huawei_drive_retry_count), 0)
        if (TextUtils.isEmpty(accessToken)) { // retry on error, but disable Drive on 3th try
            Utilities.logWarning(context, "initDrive error, at $accessToken")
            if (retryCount > 2) { // activate retry function again when no valid access token is available
                editor.putInt(context.getString(R.string.huawei_drive_retry_count), 0)
                editor.putBoolean(context.getString(R.string.huawei_drive_authorized), false)
                editor.commit()
            } else {
                editor.putInt(context.getString(R.string.huawei_drive_retry_count), retryCount + 1)
                editor.commit()
            }
            return false
        }
        // A successful token clears any earlier failure count, so the four-failure limit applies
        // only to failures in a row.
        if (retryCount > 0) {
            editor.putInt(context.getString(R.string.huawei_drive_retry_count), 0)
            editor.commit()
        }
        // The union id, the token and accessMethod are passed together; the credential calls
        // accessMethod later when it needs a new token.
        val initResult = CredentialHolder.getInstance()
            .setAccessToken(unionId, accessToken, accessMethod)
        if (0 == initResult) {
            Utilities.logWarning(context, "HDrive initialized")
            editor.putBoolean(context.getString(R.string.huawei_drive_authorized), true)
            editor.commit()
            return true
        } else {
            // This one nonzero code gets its own log message; it and every other nonzero result
            // clear the authorized flag and return false.
            if (900150003 == initResult) {
                Utilities.logWarning(context, "HDrive url error")
                editor.putBoolean(context.getString(R.string.huawei_drive_authorized), false)
                editor.commit()
                return false
            }
        }
        Utilities.logWarning(context, "HDrive error: $initResult")
        editor.putBoolean(context.getString(R.string.huawei_drive_authorized), false)
        editor.commit()
        return false
    }


}
