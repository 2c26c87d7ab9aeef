package nl.tornebex.healthsync.util

import android.content.Context
import androidx.preference.PreferenceManager
import app.health.BloodPressure
import app.health.BloodSugarData
import app.health.BodyComposition
import app.health.HeartRateData
import health.HrvData
import app.health.SourcedMeasurement
import app.health.SourcedReading
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import nl.tornebex.healthsync.R
import nl.tornebex.healthsync.data.TemperatureData
import java.io.File
import java.text.SimpleDateFormat

// Writes health data as CSV files to the cache directory and uploads them to Google Drive.
class DriveExportHelper(private val kgToPounds: Float, private val mlToFluidOunces: Float) {

    private var gdriveHrFolderId: String? = null
    private var bloodPressureFolderId: String? = null

    /**
     * Water values are written in millilitres unless the unit preference is 2, which scales each
     * value by mlToFluidOunces. An empty list writes and uploads nothing.
     */
    fun writeWaterDayData(context: Context, monthTime: Long, waterList: List<SourcedMeasurement>, sourceApp: String) {
        // The preference is stored as a string and parsed with toInt, so a non-numeric stored
        // value throws NumberFormatException here, before any file is written.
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
            // "yyy" prints the full year, for example 2024.09.15, because SimpleDateFormat reads
            // any year count other than two as the full number.
            val dateOnlyFormat = SimpleDateFormat("yyy.MM.dd")
            val waterDataFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val waterTimeFormat = SimpleDateFormat("HH:mm:ss")
            val cacheDir = context.cacheDir
            val fileName = context.getString(R.string.label_water_checkbox) + " " + dateOnlyFormat.format(monthTime) + getSourceLabel(sourceApp) + ".csv"
            // The cache file has a fixed name and is overwritten on each call; the Drive name
            // comes from fileName, not from this file.
            val file = File(cacheDir, "water-day-data")
            file.printWriter().use { out ->
                out.println("${context.getString(R.string.date_title)},${context.getString(R.string.time_title)},${context.getString(R.string.row_water_intake_rate)}")
                waterList.forEach {
                    // The first column already holds the time, and the second repeats it alone so
                    // spreadsheets can sort or chart by time of day.
                    out.println("${waterDataFormat.format(it.timestamp)},${waterTimeFormat.format(it.timestamp)},${it.value * unitFactor}")
                }
            }
            uploadWaterFile(context, file, fileName)
        }
    }

    /**
     * Writes one CSV and one FIT file from the same list and uploads both. An empty list writes
     * nothing.
     */
    fun writeWeightDayData(context: Context, monthTime: Long, weightList: List<BodyComposition>, sourceApp: String) {
        val fixedUnitValueWeight =
            PreferenceManager.getDefaultSharedPreferences(context).getString(
                context.getString(R.string.pref_unit_of_measure_weight_key),
                context.getString(R.string.pref_unit_of_measure_weight_default)
            )?.toInt() == 2
        // With unit preference 2 and kgToPounds near 2.20462, a 70 kg weight is written as about
        // 154.3.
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
                    // Each value is wrapped in double quotes so it stays one CSV field. The scale
                    // factor is applied to weight, body fat mass, fat-free mass and skeletal
                    // muscle mass only.
                    out.println("${weightDataFormat.format(it.timestamp)},${weightTimeFormat.format(it.timestamp)},\"${it.weight * unitFactor}\",\"${it.bodyFatPerc}\",\"${it.bodyFatMass * unitFactor}\",\"${it.fatFreePerc}\",\"${it.fatFreeMass * unitFactor}\",\"${it.skeletalMusclePerc}\",\"${it.skeletalMuscleMass * unitFactor}\",\"${it.muscleMassPerc}\",\"${it.muscleMass}\",\"${it.boneMass}\",\"${it.bodyWater}\",\"${it.bmr}\"")
                }
            }
            // The FIT file goes to a separate cache file, so writing it cannot overwrite the CSV.
            uploadWeightFile(context, file, fileName)
            val fileNameFit = context.getString(R.string.label_weight_only_checkbox) + " " + dateOnlyFormat.format(monthTime) + getSourceLabel(sourceApp) + ".fit"
            val fitFile = File(cacheDir, "weight-day-data-fit")
            FitExporter.writeWeightFit(context, fitFile, weightList)
            uploadWeightFile(context, fitFile, fileNameFit)
        }
    }

    fun writeTemperatureMonthData(context: Context, monthTime: Long, dataList: List<TemperatureData>, sourceApp: String) {
        if (dataList.isNotEmpty()) {
            // Unit preference 2 selects Fahrenheit; every other value, or a missing one, leaves
            // the stored Celsius value.
            val fixedUnitValue =
                PreferenceManager.getDefaultSharedPreferences(context).getString(
                    context.getString(R.string.pref_unit_of_measure_temperature_key),
                    context.getString(R.string.pref_unit_of_measure_temperature_default)
                )?.toInt()
            val fixedUnitIsFahrenheit = fixedUnitValue == 2
            val dataFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormat = SimpleDateFormat("HH:mm:ss")
            // "MMMM yyyy" prints the month name in the device's default locale, so month file
            // names differ between languages.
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
                    // The comment is written as the last field without quotes.
                    out.println("${dataFormat.format(it.timestamp)},${timeFormat.format(it.timestamp)},${it.diastolic},${it.systolic},${it.pulse},${it.comment}")
                }
            }
            uploadBloodPressureFile(context, file, fileName)
        } else {
            Utilities.logError(context, "gdrive empty month bp data")
        }
    }

    /**
     * Loads the stored folder id, and creates a Drive folder and stores its id only when none is
     * saved. If no Drive service is available, this only logs an error.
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
                        // This MIME type makes Drive create a folder instead of a file.
                        folderMetadata.mimeType = "application/vnd.google-apps.folder"
                        // setFields("id") limits the response to the id, which is the only field
                        // used.
                        val folder = service.files().create(folderMetadata).setFields("id").execute()
                        bloodPressureFolderId = folder.id
                        // apply() writes the preference asynchronously; the in-memory field
                        // already holds the id for later use by this instance.
                        PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putString(context.getString(R.string.gdrive_bp_folder_id), folder.id).apply()
                    }
                }
            }
        } ?: Utilities.logError(context, "error create gdrive bp folder")
    }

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

    fun writeCaloriesMonthData(context: Context, monthTime: Long, activeCals: List<SourcedReading>, restingCals: List<SourcedReading>, totalCals: List<SourcedReading>, sourceApp: String) {
        // The three lists are paired by index, so a row is written only when all have the same
        // non-zero size. Row i takes its time from the active reading only.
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
            // Three empty lists count as an empty month. Any size difference, including an empty
            // active list with non-empty others, is logged with the three counts.
            if (activeCals.isEmpty() && activeCals.size == restingCals.size && activeCals.size == totalCals.size) {
                Utilities.logError(context, "gdrive empty month calories data")
            } else {
                Utilities.logError(context, "gdrive month calories data not same count: ${activeCals.size} - ${restingCals.size} - ${totalCals.size}")
            }
        }
    }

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
                    // A null source is written as an empty field, so every row keeps four columns.
                    out.println("${dataFormat.format(it.timestamp)},${timeFormat.format(it.timestamp)},${it.bpm},${it.source ?: ""}")
                }
            }
            uploadHeartRateFile(context, file, fileName)
        } else {
            Utilities.logError(context, "gdrive empty month hr data")
        }
    }

    /**
     * Same flow as the blood pressure folder, using the heart rate folder key and label.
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
     * An empty list writes and uploads nothing and logs nothing.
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
            // The HRV file is uploaded through the heart rate copy upload, not through a separate
            // HRV upload.
            uploadHeartRateFileCopy(context, file, fileName)
        }
    }
}
