package nl.tornebex.healthsync.util

import android.content.Context
import androidx.preference.PreferenceManager
import records.HrvData
import app.health.NutritionRecord
import app.health.IntervalRecord
import app.health.DistanceRecord2
import records.RestingHeartRateData
import nl.tornebex.healthsync.R
import nl.tornebex.healthsync.data.TemperatureData
import java.io.BufferedWriter
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Calendar

// The functions that write weekly and daily CSV exports to cache files and pass them on to
// the upload helpers. Members used here but declared elsewhere in the class:
// private fun uploadHeartRateFileCopy(context: Context, file: File, fileName: String)
// private fun uploadNutritionFile(context: Context, file: File, fileName: String)
// private fun uploadOsFile(context: Context, file: File, fileName: String)
// private fun uploadHeartRateFileAgain(context: Context, file: File, fileName: String)
// private fun uploadRespirationFile(context: Context, file: File, fileName: String)
// private fun uploadTemperatureFile(context: Context, file: File, fileName: String)
// private fun getSourceLabel(sourceApp: String): String
class DriveExportHelper {

    /**
     * Writes one week of nutrition records to a cache file and uploads it under a week-numbered
     * name. An empty list is only logged: no file is written and nothing is uploaded. A
     * FileNotFoundException from opening the cache file reaches the caller before any upload
     * starts.
     */
    @Throws(FileNotFoundException::class)
    fun writeWeekNutritionCsv(
            context: Context,
            firstDayWeekDate: Long,
            nutritionList: List<NutritionRecord>,
            sourceApp: String
    ) {
        if (nutritionList.isEmpty()) {
            Utilities.logMessage(context, "gdrive empty week nutrition data")
            return
        }

        // create and write records to temp file
        val dateFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
        val timeFormat = SimpleDateFormat("HH:mm:ss")

        // Each data kind has one fixed cache file name, so every call reuses the same file.
        // FileOutputStream truncates it on open, so rows from an earlier export never carry over.
        val tempFile = File(context.cacheDir, "water-week-data")

        nutritionList.let { nutritionList ->
            val calendar = Calendar.getInstance()
            // WEEK_OF_YEAR follows the default locale's first day of week and minimal days in week
            // one. The calendar uses the default time zone, so the same instant can get a
            // different week number on another device.
            calendar.timeInMillis = firstDayWeekDate
            val week = calendar[Calendar.WEEK_OF_YEAR]
            // The "yyyy" pattern gives the calendar year of firstDayWeekDate, which is paired with
            // the week number in the file name.
            val yearFormat = SimpleDateFormat("yyyy")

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
                    // The time column repeats the time part of the first column. Both use the
                    // default time zone of the formatters.
                    val time = timeFormat.format(record.timestamp)
                    val mealType = record.mealType
                    val name = record.name
                    val description = record.description
                    val kCal = record.calories
                    val carbohydrate = record.carbohydrates
                    val cholestorol = record.cholesterol
                    val fat = record.fat
                    val fiber = record.fiber
                    val sugar = record.sugar
                    // Fields are joined with bare commas, so their order must match the eleven
                    // header columns above.
                    printer.println(
                        "$date,$time,$mealType,$name,$description,$kCal,$carbohydrate,$cholestorol,$fat,$fiber,$sugar"
                    )
                }
            }
            // For week 12 of 2024 this gives "<nutrition label> 12-2024<source label>.csv".
            val fileName =
                    "${context.getString(R.string.label_nutrition_checkbox)} " +
                    "$week-${yearFormat.format(firstDayWeekDate)}${getSourceLabel(sourceApp)}.csv"
            // This runs after use{} has closed the writer, so the buffered rows are flushed to the
            // file before it is uploaded.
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
        // An empty list writes and uploads nothing, and unlike the week exports it logs nothing
        // either.
        if (dataList.isNotEmpty()) {
            // create and write records to temp file
            val dateFormat = SimpleDateFormat("yyy.MM.dd")
            // With three y letters SimpleDateFormat still prints the whole year, because only "yy"
            // truncates. For example, 15 March 2024 at 08:05 becomes "2024.03.15 08:05:00".
            val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
            val timeFormat = SimpleDateFormat("HH:mm:ss")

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

            // Day file names carry the date of firstDayDate, e.g. "<hrv label> 2024.03.15<source
            // label>.csv".
            val fileName =
                    "${context.getString(R.string.label_hrv)} " +
                    "${dateFormat.format(firstDayDate)}${getSourceLabel(sourceApp)}.csv"
            // The writer is already closed here, so the file holds every row.
            uploadHeartRateFileCopy(context, tempFile, fileName)
        }
    }

    /**
     * Writes one week of os interval records, keyed on each record's startTime, to a cache file
     * and uploads it. An empty list is logged and skipped.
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
        // Here the week number is computed before the file is opened. As in the other week
        // exports, it depends on the default locale and time zone.
        val week = calendar[Calendar.WEEK_OF_YEAR]
        val yearFormat = SimpleDateFormat("yyyy")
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
                    val time = timeFormat.format(record.startTime)
                    val os = record.value
                    printer.println("$dateTime,$time,$os")
                }
            }
            // For week 3 of 2024 this gives "<os label> 3-2024<source label>.csv". The same name
            // is logged in detail before the upload.
            val fileName =
                    "${context.getString(R.string.label_os_checkbox)} " +
                    "$week-${yearFormat.format(firstDayWeekDate)}${getSourceLabel(sourceApp)}.csv"
            Utilities.logDetail(context, "write week os data to file in gdrive: $fileName")

            // The upload comes after use{} has flushed and closed the writer.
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
        // An empty list returns silently, after the water preference above has already been read.
        if (nutritionList.isEmpty()) {
            return
        }
        // create and write records to temp file
        val dateFormat = SimpleDateFormat("yyy.MM.dd")
        val dateTimeFormat = SimpleDateFormat("yyy.MM.dd HH:mm:ss")
        val timeFormat = SimpleDateFormat("HH:mm:ss")

        // The day nutrition export has its own cache file, so it never overwrites the week file
        // "water-week-data".
        val tempFile = File(context.cacheDir, "nutrition-day-data")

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
                    val name = record.name
                    val description = record.description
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
                    // The fifteen fields must follow the header order. This day export adds
                    // protein and vitamins A, C and D after the eleven columns of the week export.
                    printer.println(
                        "$dateTime,$time,$mealType,$name,$description,$kCal,$carbohydrate,$cholestorol,$fat," +
                                "$fiber,$sugar,$protein,$vitaminA,$vitaminC,$vitaminD"
                    )
                }
            }
            // For example, "<nutrition label> 2024.03.15<source label>.csv" for the day of
            // firstDayDate.
            val fileName =
                    "${context.getString(R.string.label_nutrition_checkbox)} " +
                    "${dateFormat.format(firstDayDate)}${getSourceLabel(sourceApp)}.csv"
            uploadNutritionFile(context, tempFile, fileName)
        }
    }

    /**
     * Writes one week of resting heart rate records to a cache file and uploads it. An empty list
     * is logged and nothing is written.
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
        val week = calendar[Calendar.WEEK_OF_YEAR]
        val yearFormat = SimpleDateFormat("yyyy")
        // Day and week resting heart rate exports use separate cache files, "rhr-day-data" and
        // "rhr-week-data".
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

            // For week 12 of 2024 this gives "<rhr label> 12-2024<source label>.csv".
            val fileName =
                    "${context.getString(R.string.label_rhr)} " +
                    "$week-${yearFormat.format(firstDayWeekDate)}${getSourceLabel(sourceApp)}.csv"
            Utilities.logDetail(context, "write week rhr data to file in gdrive: $fileName")

            // This runs only after the writer is closed, so the upload sees the complete file.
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
        // An empty list writes and uploads nothing, without logging.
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
                    // Each row holds the formatted startTime, its time part again, and the
                    // record's value.
                    printer.println("$dateTime,$time,$os")
                }
            }
            val fileName =
                    "${context.getString(R.string.label_os_checkbox)} " +
                    "${dateFormat.format(firstDayDate)}${getSourceLabel(sourceApp)}.csv"
            // The upload follows the closed writer, so the buffered rows are on disk.
            uploadOsFile(context, tempFile, fileName)
        }
    }

    /**
     * Writes one week of relative temperature records to a cache file and uploads it. An empty
     * list is logged and skipped.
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
        val yearFormat = SimpleDateFormat("yyyy")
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
            // For week 12 of 2024 this gives "<relative temperature title> 12-2024<source
            // label>.csv".
            val fileName =
                    "${context.getString(R.string.relative_temperature_title)} " +
                    "$week-${yearFormat.format(firstDayWeekDate)}${getSourceLabel(sourceApp)}.csv"
            Utilities.logDetail(context, "write week relative temperature data to file in gdrive: $fileName")

            // The upload runs after use{} has flushed and closed the file.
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
     * Writes one week of respiration records to a cache file and uploads it. The mutable list is
     * only read here. An empty list is logged and skipped.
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
            // The week number is read from firstDayWeekDate in the default locale and time zone.
            val week = calendar[Calendar.WEEK_OF_YEAR]
            val yearFormat = SimpleDateFormat("yyyy")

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
                    // The respiration column takes its value from the record's distance field.
                    val respiration = record.distance
                    printer.println("$dateTime,$time,$respiration")
                }
            }

            // For week 12 of 2024 this gives "<respiration label> 12-2024<source label>.csv".
            val fileName =
                    "${context.getString(R.string.label_respiration_checkbox)} " +
                    "$week-${yearFormat.format(firstDayWeekDate)}${getSourceLabel(sourceApp)}.csv"
            uploadRespirationFile(context, tempFile, fileName)
        }
    }

    /**
     * Writes one day of relative temperature records under a date-stamped name. An empty list
     * writes and uploads nothing, without logging.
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
            // For example, "<relative temperature title> 2024.03.15<source label>.csv". The week
            // export shares the same title but uses a week-year suffix.
            val fileName =
                    "${context.getString(R.string.relative_temperature_title)} " +
                    "${dateFormat.format(firstDayDate)}${getSourceLabel(sourceApp)}.csv"
            uploadTemperatureFile(context, tempFile, fileName)
        }
    }

}
