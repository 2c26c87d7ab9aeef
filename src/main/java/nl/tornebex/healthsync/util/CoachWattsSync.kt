/*
 * Sends health data from this device to a remote wellness API, and runs the authorization-code
 * flow with PKCE that makes those calls possible. The sync functions group samples into calendar
 * days, one recursive call per day. They reduce each day to an average or a batch and hand a small
 * JSON object to postWellness or postNutrition, which POST it with the stored bearer token. Shared
 * preferences hold the state that links the calls: tokens, token end time and scope, per-type
 * last-sync markers, the stored code verifier, and a connection-error flag. postWellness and
 * postNutrition refuse to run until exchangeCodeForToken or refreshToken has stored false in that
 * flag after a 200 response. Activities take a separate path, as FIT files sent by multipart
 * upload.
 */
package nl.tornebex.healthsync.util

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

import androidx.preference.PreferenceManager

import app.health.BloodPressure
import app.health.BloodSugarData
import app.health.BodyComposition
import app.health.DistanceRecord2
import app.health.HeartRateData
import app.health.HrvData
import app.health.IntervalRecord
import app.health.NutritionRecord
import app.health.SessionSummary
import app.health.SleepSession
import app.health.TimestampedSample

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.text.DateFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

import nl.tornebex.healthsync.R
import nl.tornebex.healthsync.data.TemperatureData

object CoachWattsSync {

    /**
     * Short date and short time in English. It is used only to put the activity start time into
     * the log lines written by syncActivity, so it never affects any data that is posted.
     */
    private val dateFormat: DateFormat = DateFormat.getDateTimeInstance(
        DateFormat.SHORT,
        DateFormat.SHORT,
        Locale.ENGLISH
    )

    /* transfer daily HRV */
    fun syncHrv(
        context: Context,
        startTime: Long,
        endTime: Long,
        hrvDataList: List<HrvData>
    ): Long {
        // Each call handles one day. Entries before the start of the next day form the current
        // day, including any that lie before startTime. The remaining entries go to a recursive
        // call starting at nextDayStart, so the recursion goes one level deeper for each later day
        // that still has data before endTime.
        val nextDayStart = Utilities.nextDayStart(startTime)
        // process entries for this day
        var endTimeOfLastEntry: Long = hrvDataList.maxByOrNull { it.timestamp }?.timestamp ?: 0L
        // The daily mean is this sum divided by the count of the same filter below. Both walk the
        // list separately but apply the same condition, so they always see the same entries.
        val totalHrv: Double = hrvDataList
            .filter { it.timestamp < nextDayStart }
            .sumOf { it.value.toDouble() }
        val countHrv: Int = hrvDataList.count{it.timestamp < nextDayStart}
        if (countHrv > 0) {
            // Example: values 40, 50 and 60 give 150 / 3 = 50.0. The mean is stored with startTime
            // as its timestamp, so postHrv dates it by the day being processed. A day without
            // entries posts nothing.
            val dailyData = HrvData(startTime, (totalHrv / countHrv).toFloat())
            // The Boolean from postHrv is not used here, so the value this function returns does
            // not depend on whether any post worked.
            postHrv(context, dailyData)
        }
        // process entries for remaining days
        if (nextDayStart < endTime) {
            // Only entries from the next day on are passed down. Once nextDayStart reaches
            // endTime, no further day is processed, and any entries at or after it are not posted.
            val remainingData = hrvDataList.filter{it.timestamp >= nextDayStart}
            if (remainingData.isNotEmpty())
                syncHrv(context, nextDayStart, endTime, remainingData)
        }
        // The latest timestamp in this call's whole list, or 0 for an empty list. The value
        // returned by the recursive call is not used.
        return endTimeOfLastEntry
    }


    /**
     * Posts one daily HRV value under the hrv key, rounded to one decimal. It skips the network
     * and returns true when the stored day marker equals this day and the stored value equals this
     * value, so callers treat an unchanged day as done.
     */
    private fun postHrv(context: Context, data: HrvData, zoneId: ZoneId = ZoneId.systemDefault()): Boolean {
        // The day start is compared with the stored marker. The date string below is built
        // separately from data.timestamp in zoneId.
        val dayStartTime = Utilities.dayStart(data.timestamp)
        // formatting json
        val date = Instant.ofEpochMilli(data.timestamp)
            .atZone(zoneId)
            .toLocalDate()
            .format(DateTimeFormatter.ISO_LOCAL_DATE)
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val sharedPrefEditor = sharedPref.edit()
        val lastRegisteredHrv = sharedPref.getFloat(context.getString(R.string.last_hrv_to_coachwatts),0f)
        val lastDay = sharedPref.getLong(context.getString(R.string.last_time_hrv_to_coachwatts), 0)
        // The Float comparison is exact, so a recomputed average that differs only slightly from
        // the stored one counts as new data and is posted again.
        if (lastDay == dayStartTime && lastRegisteredHrv == data.value) {
            Utilities.logWarning(context, "don't store hrv to coachwatts, no new data for day $date")
            return true // different situation than other post functions
        }

        val wellnessData = JSONObject()
        wellnessData.put("date", date)
        // roundToTenth keeps one decimal, e.g. 52.36 becomes 52.4 before it goes into the JSON.
        wellnessData.put("hrv", roundToTenth(data.value))

        // update last sync date and last hrv value (if necessary)
        val result = postWellness(context, wellnessData.toString())
        if (result && dayStartTime >= lastDay) {
            // Only moves forward, so an older day never overwrites a newer marker. It is stored
            // only after postWellness succeeds.
            sharedPrefEditor.putFloat(context.getString(R.string.last_hrv_to_coachwatts), data.value)
            sharedPrefEditor.putLong(context.getString(R.string.last_time_hrv_to_coachwatts), dayStartTime)
            sharedPrefEditor.commit()
        }
        return result
    }

    /* transfer daily nutrition */
    fun syncNutrition(
        context: Context,
        startTime: Long,
        endTime: Long,
        dataList: List<NutritionRecord>,
        zoneID: ZoneId = ZoneId.systemDefault()
    ): Long {
        // Uses the same day-by-day recursion as syncHrv, but a day's records are posted together
        // as one batch dated at dayStart. The return value encodes whether every day succeeded
        // rather than only how far the data reaches.
        val nextDayStart = Utilities.nextDayStart(startTime)
        val dayStart = Utilities.dayStart(startTime)
        // process entries for this day
        var endTimeOfLastEntry: Long = dataList.maxByOrNull { it.timestamp }?.timestamp ?: 0L
        // An empty day yields false without calling postNutritionBatch. That counts the same as a
        // failed post when syncedTime is chosen below.
        val successForDay: Boolean = dataList
            .filter { it.timestamp < nextDayStart }
            .takeIf { it.isNotEmpty() } // only proceed if there is data
            ?.let { postNutritionBatch(context, dayStart, it, zoneID) }
            ?: false // no data for this day
        // syncedTime is the latest timestamp in this call's whole list only when this day posted
        // successfully; otherwise it is 0.
        val syncedTime = if (successForDay) endTimeOfLastEntry else 0L
        // process entries for remaining days
        if (nextDayStart < endTime) {
            val remainingData = dataList.filter{it.timestamp >= nextDayStart}
            if (remainingData.isNotEmpty()) {
                // A 0 from any later day makes the whole result 0. Otherwise the min equals
                // syncedTime, because syncedTime is either endTimeOfLastEntry or 0. Example: days
                // one and two post fine and day three fails, so day three returns 0, and days two
                // and one both pass 0 upward.
                return if (syncNutrition(context, nextDayStart, endTime, remainingData) == 0L) {
                    0L // one or more nutrition data not stored successfully
                } else {
                    Math.min(syncedTime, endTimeOfLastEntry)
                }
            }

        }
        // Reached on the last day processed, or when no later records remain in the list.
        return syncedTime
    }


    /**
     * Posts one day's records as a single JSON object holding the date and an items array. It
     * returns true without posting when the stored day marker and fingerprint show that this exact
     * day total was already sent; otherwise it returns the result of postNutrition.
     */
    fun postNutritionBatch(context: Context, dayStartTime: Long, dataList: List<NutritionRecord>, zoneID: ZoneId): Boolean {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val sharedPrefEditor = sharedPref.edit()

        // Sum of carbohydrates, protein, fat and calories, used only as a change fingerprint against
        // the stored value and never posted. Example: 20 + 5 + 10 + 500 = 535.
        val totalCarbsProteinFat =
            dataList.sumOf { it.carbohydrates.toDouble() } +
            dataList.sumOf { it.protein.toDouble() } +
            dataList.sumOf { it.fat.toDouble() } +
            dataList.sumOf { it.calories.toDouble() }


        // formatting json
        val date = Instant.ofEpochMilli(dayStartTime)
            .atZone(zoneID)
            .toLocalDate()
            .format(DateTimeFormatter.ISO_LOCAL_DATE)
        // The fingerprint is stored and compared as a Float, so the Double sum is narrowed before
        // the comparison below, and tiny differences lost in that narrowing do not trigger a new
        // post.
        val lastCarbsProteinFat =
            sharedPref.getFloat(context.getString(R.string.last_carbs_protein_fat_to_coachwatts),0f)
        val lastTime = sharedPref.getLong(context.getString(R.string.last_time_nutrition_to_coachwatts), 0)
        // Only the most recently stored day is compared. An older day re-sent after a newer one
        // has a different lastTime, so it is always posted again.
        if (lastTime == dayStartTime && lastCarbsProteinFat == totalCarbsProteinFat.toFloat()) {
            Utilities.logWarning(context, "don't store nutrition to coachwatts, no new data for day $date sum: ${totalCarbsProteinFat.toFloat()}")
            return true // different situation than other post functions
        }
        // ISO_OFFSET_DATE_TIME writes the local date and time together with the zone offset. Each
        // item therefore keeps its own clock time, while the top-level date holds only the day.
        val loggedAtFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME

        val nutritionData = JSONObject()
        nutritionData.put("date", date)
        val itemsArray = JSONArray()
        // One item per record, in list order. Records with the same meal are not merged.
        for (r in dataList) {
            val item = JSONObject()
            // The name key is left out for null or empty meal names, so such items carry only
            // nutrient values, meal and time.
            if (!r.mealName.isNullOrEmpty()) {
                item.put("name", r.mealName ?: context.getString(R.string.unknown_food_info_name))
            }
            // Each nutrient is rounded to one decimal, e.g. 12.36 g of carbohydrates becomes 12.4.
            item.put("carbs", roundToTenth(r.carbohydrates))
            item.put("protein", roundToTenth(r.protein))
            item.put("fat", roundToTenth(r.fat))
            item.put("calories", roundToTenth(r.calories))
            // The meal label comes from the servings field through mealTypeName.
            item.put("meal", mealTypeName(r.servings))
            item.put("logged_at", Instant.ofEpochMilli(r.timestamp).atZone(zoneID).format(loggedAtFormatter))
            itemsArray.put(item)
        }
        nutritionData.put("items", itemsArray)
        val result = postNutrition(context, nutritionData.toString())

        // store update when posting was successful
        if (result && dayStartTime >= lastTime) {
            // The markers are written only after a successful post, and only when this day is not
            // older than the stored one. Re-sending an older day therefore never resets the marker
            // of a newer day.
            sharedPrefEditor.putFloat(
                context.getString(R.string.last_carbs_protein_fat_to_coachwatts),
                totalCarbsProteinFat.toFloat()
            )
            sharedPrefEditor.putLong(
                context.getString(R.string.last_time_nutrition_to_coachwatts),
                dayStartTime
            )
            sharedPrefEditor.commit()
        }
        return result
    }

    /* map HS servings code to meal name for coachwatts */
    private fun mealTypeName(code: Int): String =
        when (code) {
            // Codes 1 to 4 map to fixed labels. Zero, negative values and any other code fall
            // through to OTHER.
            1 -> "BREAKFAST"
            2 -> "LUNCH"
            3 -> "DINNER"
            4 -> "SNACK"
            else -> "OTHER"
        }

    /* transfer daily oxygen saturation data */
    fun syncOxygenSaturation(
        context: Context,
        startTime: Long,
        endTime: Long,
        dataList: List<IntervalRecord>,
        zoneID: ZoneId = ZoneId.systemDefault()
    ): Long {
        // Same recursion as syncHrv, but keyed on each record's startTime. The mean of all values
        // starting before nextDayStart is posted as one record spanning dayStart to nextDayStart.
        val nextDayStart = Utilities.nextDayStart(startTime)
        val dayStart = Utilities.dayStart(startTime)
        // process entries for this day
        val oxygenDataForDay = dataList
            .asSequence()
            .filter { it.startTime < nextDayStart}
        // The filtered sequence is lazy, so the sum and the count each run the filter over the
        // list again. Both passes see the same entries.
        val dailyAverage: Double = oxygenDataForDay
            .sumOf { it.value.toDouble() }
        val countSpO2: Int = oxygenDataForDay.count()
        // The latest startTime in this call's whole list, returned whatever the posts give; 0 for
        // an empty list.
        val endTimeLastEntry = dataList.maxByOrNull { it.startTime }?.startTime ?: 0L
        if (countSpO2 > 0) {
            // Example: values 96, 97 and 98 give 291 / 3 = 97.0 for the day.
            val dailyOxygenSaturation = IntervalRecord(dayStart, nextDayStart, (dailyAverage / countSpO2).toFloat())
            postOxygenSaturation(context, dailyOxygenSaturation, zoneID)
        }
        // process entries for remaining days
        if (nextDayStart < endTime) {
            val remainingData = dataList.filter{it.startTime >= nextDayStart}
            if (remainingData.isNotEmpty()) {
                syncOxygenSaturation(context, nextDayStart, endTime, remainingData)
            }
        }
        return endTimeLastEntry
    }



    /**
     * Dated by the record's startTime in zoneID and sent with the value rounded to one decimal. No
     * duplicate check is made here, unlike postHrv and postNutritionBatch.
     */
    fun postOxygenSaturation(context: Context, oxygenSaturationData: IntervalRecord, zoneID: ZoneId): Boolean {
        // formatting json
        val date = Instant.ofEpochMilli(oxygenSaturationData.startTime)
            .atZone(zoneID)
            .toLocalDate()
            .format(DateTimeFormatter.ISO_LOCAL_DATE)
        val wellnessData = JSONObject()
        wellnessData.put("date", date)
        wellnessData.put("spO2", roundToTenth(oxygenSaturationData.value))
        return postWellness(context, wellnessData.toString())
    }

    /* transfer daily active kilocalories */
    fun postActiveCalories(context: Context, date: Long, activeCalories : Float, zoneID: ZoneId = ZoneId.systemDefault()): Boolean {
        // Zero or negative totals are not sent and return false without any network call, so a
        // caller gets the same false as for a failed post.
        if (activeCalories > 0f) {
            // formatting json
            val formattedDate = Instant.ofEpochMilli(date)
                .atZone(zoneID)
                .toLocalDate()
                .format(DateTimeFormatter.ISO_LOCAL_DATE)
            val wellnessData = JSONObject()
            wellnessData.put("date", formattedDate)
            wellnessData.put("activeCaloriesBurned", roundToTenth(activeCalories))
            return postWellness(context, wellnessData.toString())
        }
        return false
    }

    /* transfer daily resting kilocalories */
    fun postRestingCalories(context: Context, date: Long, restingCalories : Float, zoneID: ZoneId = ZoneId.systemDefault()): Boolean {
        // Same rule as for active calories: only a positive value is posted, rounded to one
        // decimal and dated by the calendar day of date in zoneID.
        if (restingCalories > 0f) {
            // formatting json
            val formattedDate = Instant.ofEpochMilli(date)
                .atZone(zoneID)
                .toLocalDate()
                .format(DateTimeFormatter.ISO_LOCAL_DATE)
            val wellnessData = JSONObject()
            wellnessData.put("date", formattedDate)
            wellnessData.put("restingCaloriesBurned", roundToTenth(restingCalories))
            return postWellness(context, wellnessData.toString())
        }
        return false
    }

    /* transfer blood glucose list to the coachwatts cloud */
    fun postBloodGlucoses(
        context: Context,
        bloodGlucoseDataList: List<BloodSugarData>,
        zoneID: ZoneId = ZoneId.systemDefault()
    ): Boolean {
        // Each reading is posted even after an earlier failure, because the call runs before the
        // && combine. The result is true only if every post succeeded, and true for an empty list.
        var ok = true
        for (data in bloodGlucoseDataList) {
            val dataResult = postBloodGlucose(context, data, zoneID)
            ok = ok && dataResult
        }
        return ok
    }

    /**
     * Only the calendar date of the reading is sent, so several readings on one day become
     * separate posts carrying the same date.
     */
    fun postBloodGlucose(context: Context, bloodGlucoseData: BloodSugarData , zoneID: ZoneId): Boolean {
        // formatting json
        val date = Instant.ofEpochMilli(bloodGlucoseData.timestamp)
            .atZone(zoneID)
            .toLocalDate()
            .format(DateTimeFormatter.ISO_LOCAL_DATE)
        val wellnessData = JSONObject()
        wellnessData.put("date", date)
        wellnessData.put("bloodGlucose", roundToTenth(bloodGlucoseData.glucose))
        return postWellness(context, wellnessData.toString())
    }

    /* transfer blood pressure list to the coachwatts cloud */
    fun postBloodPressures(
        context: Context,
        dataList: List<BloodPressure>,
        zoneID: ZoneId = ZoneId.systemDefault()
    ): Boolean {
        // Same loop as postBloodGlucoses: every reading is attempted, and a single failure makes
        // the result false.
        var ok = true
        for (data in dataList) {
            val dataResult = postBloodPressure(context, data, zoneID)
            ok = ok && dataResult
        }
        return ok
    }

    /* map blood pressure to coachwatts */
    private fun postBloodPressure(context: Context, bloodPressure: BloodPressure, zoneId: ZoneId): Boolean {
        // formatting json
        val date = Instant.ofEpochMilli(bloodPressure.timestamp)
            .atZone(zoneId)
            .toLocalDate()
            .format(DateTimeFormatter.ISO_LOCAL_DATE)
        val wellnessData = JSONObject()
        wellnessData.put("date", date)
        // Pressures are rounded to whole numbers, e.g. 120.5 becomes 121 and 79.4 becomes 79.
        wellnessData.put("systolic", bloodPressure.systolic.roundToInt())
        wellnessData.put("diastolic", bloodPressure.diastolic.roundToInt())
        return postWellness(context, wellnessData.toString())
    }


    /* transfer vo2max values */
    fun syncVo2Max(
        context: Context,
        startTime: Long,
        endTime: Long,
        dataList: List<TimestampedSample>,
        zoneID: ZoneId = ZoneId.systemDefault()
    ): Long {
        // Each sample with a positive value is posted on its own, without grouping by day. Zero or
        // negative values are skipped, and the results of the posts are not checked.
        for (data in dataList) {
            if (data.value > 0f) postVo2Max(context, data)
        }
        // Returns endTime as given, even for an empty list or failed posts.
        return endTime
    }

    /* transfer vo2max to cloud */
    fun postVo2Max(context: Context, vo2MaxData: TimestampedSample, zoneID: ZoneId = ZoneId.systemDefault()): Boolean {
        // formatting json
        val date = Instant.ofEpochMilli(vo2MaxData.timestamp)
            .atZone(zoneID)
            .toLocalDate()
            .format(DateTimeFormatter.ISO_LOCAL_DATE)
        val wellnessData = JSONObject()
        wellnessData.put("date", date)
        // Dated by the sample's own timestamp, with the value rounded to one decimal.
        wellnessData.put("vo2max", roundToTenth(vo2MaxData.value))
        return postWellness(context, wellnessData.toString())
    }

    /* transfer daily skin temperature */
    fun syncSkinTemperature(
        context: Context,
        startTime: Long,
        endTime: Long,
        dataList: List<TemperatureData>,
        zoneID: ZoneId = ZoneId.systemDefault()
    ): Long {
        // Day-by-day recursion on timestamp. Only entries marked valid count toward the daily
        // mean, which is posted as a valid record spanning startTime to nextDayStart.
        val nextDayStart = Utilities.nextDayStart(startTime)
        // process entries for this day
        val skinTemperatureForDay = dataList
            .asSequence()
            .filter { it.timestamp < nextDayStart }
        // Invalid entries add 0.0 to the sum and are left out of the count. Example: valid 33.0
        // and 34.0 plus one invalid entry give 67.0 / 2 = 33.5.
        val dailyAverage: Double = skinTemperatureForDay
            .sumOf { if (it.valid) it.temperature.toDouble() else 0.0 }
        val countSkinTemperature: Int = skinTemperatureForDay.count { it.valid }
        val endTimeLastEntry = dataList.maxByOrNull { it.duration }?.duration ?: 0L
        // A day with only invalid entries posts nothing, just like an empty day.
        if (countSkinTemperature > 0) {
            val dailySkinTemperature = TemperatureData(startTime, nextDayStart, (dailyAverage / countSkinTemperature).toFloat(), true)
            postSkinTemperature(context, dailySkinTemperature, zoneID)
        }
        // process entries for remaining days
        if (nextDayStart < endTime) {
            val remainingData = dataList.filter{it.timestamp >= nextDayStart}
            if (remainingData.isNotEmpty())
                syncSkinTemperature(context, nextDayStart, endTime, remainingData)
        }
        return endTimeLastEntry
    }


    /**
     * Sends the daily mean under skinTemp, dated by the record's timestamp. syncSkinTemperature
     * sets that timestamp to the start of the day being processed.
     */
    private fun postSkinTemperature(context: Context, skinTemperatureData: TemperatureData, zoneId: ZoneId): Boolean {
        // formatting json
        val date = Instant.ofEpochMilli(skinTemperatureData.timestamp)
            .atZone(zoneId)
            .toLocalDate()
            .format(DateTimeFormatter.ISO_LOCAL_DATE)
        val wellnessData = JSONObject()
        wellnessData.put("date", date)
        wellnessData.put("skinTemp", roundToTenth(skinTemperatureData.temperature))
        return postWellness(context, wellnessData.toString())
    }

    /* transfer daily repiratory rate data to coachwatts */
    fun syncRespiration(
        context: Context,
        startTime: Long,
        endTime: Long,
        dataList: List<DistanceRecord2>
    ): Long {
        // Same per-day averaging and recursion as syncHrv, applied to the distance field of each
        // record. The results of the posts are not checked.
        val nextDayStart = Utilities.nextDayStart(startTime)
        // process entries for this day
        var endTimeOfLastEntry: Long = dataList.maxByOrNull { it.timestamp }?.timestamp ?: 0L
        val totalRespiration: Double = dataList
            .filter { it.timestamp < nextDayStart }
            .sumOf { it.distance }
        val countRespirationData: Int = dataList.count{it.timestamp < nextDayStart}
        if (countRespirationData > 0) {
            // Example: distances 14.0 and 16.0 on one day give a mean of 15.0, posted with
            // startTime as its timestamp.
            val dailyRespirationRate = DistanceRecord2(startTime, totalRespiration / countRespirationData)
            postRespiration(context, dailyRespirationRate)
        }
        // process entries for remaining days
        if (nextDayStart < endTime) {
            val remainingData = dataList.filter{it.timestamp >= nextDayStart}
            if (remainingData.isNotEmpty())
                syncRespiration(context, nextDayStart, endTime, remainingData)
        }
        return endTimeOfLastEntry
    }

    private fun postRespiration(context: Context, data: DistanceRecord2, zoneId: ZoneId = ZoneId.systemDefault()): Boolean {
        // formatting json
        val date = Instant.ofEpochMilli(data.timestamp)
            .atZone(zoneId)
            .toLocalDate()
            .format(DateTimeFormatter.ISO_LOCAL_DATE)
        val wellnessData = JSONObject()
        wellnessData.put("date", date)
        // The Double mean is narrowed to a Float before roundToTenth keeps one decimal.
        wellnessData.put("respiration", roundToTenth(data.distance.toFloat()))
        return postWellness(context, wellnessData.toString())
    }

    /* transfer sleep periods; returns the latest end time of the successfully synced periods */
    fun syncSleep(context: Context, sleepPeriodList: List<SleepSession>): Long {
        // Each period is posted independently. Failed posts give 0 and so never lower the maximum;
        // an empty list returns 0.
        var lastSyncedTime = 0L
        for (sleepPeriod in sleepPeriodList) {
            lastSyncedTime = Math.max(lastSyncedTime, postSleep(context, sleepPeriod))
        }
        return lastSyncedTime
    }

    /* transfer sleep stage durations of a sleep period; returns its end time when successful, otherwise 0 */
    private fun postSleep(context: Context, sleepPeriod: SleepSession, zoneId: ZoneId = ZoneId.systemDefault()): Long {
        // Dated by the day the period ends in, so a night that crosses midnight is filed under the
        // later date.
        val sleepDay = Instant.ofEpochMilli(Utilities.dayStart(sleepPeriod.endTime))
        // Durations are whole seconds, truncated. Each stage is truncated on its own, so the stage
        // sum can differ slightly from the period length; the alignment below evens this out.
        val sleepPeriodSecs = ((sleepPeriod.endTime - sleepPeriod.startTime) / 1000L).toInt()
        val stages = sleepPeriod.sleepStages
        // No stages means nothing is posted, and 0 is returned, so syncSleep does not count this
        // period.
        if (stages.isNullOrEmpty()) {
            Utilities.logWarning(context, "selfloops: no sleep stages in sleep period")
            return 0L
        }
        var remSecs = 0
        var lightSecs = 0
        var deepSecs = 0
        var awakeSecs = 0
        for (stage in stages) {
            val stageSecs = ((stage.endTime - stage.startTime) / 1000L).toInt()
            // Any level other than rem, deep or awake, including unknown strings, is counted as
            // light sleep.
            when (stage.level) {
                "rem" -> remSecs += stageSecs
                "deep" -> deepSecs += stageSecs
                "awake" -> awakeSecs += stageSecs
                else -> lightSecs += stageSecs
            }
        }
        // align the sum of the stages with the duration of the sleep period
        val stagesSecs = remSecs + lightSecs + deepSecs + awakeSecs
        // A shortfall is counted as awake time, e.g. a 28800 s period with 28000 s of stages adds
        // 800 s to awake.
        if (stagesSecs < sleepPeriodSecs) {
            awakeSecs += sleepPeriodSecs - stagesSecs
        } else if (stagesSecs > sleepPeriodSecs) {
            // An excess is taken from the first of awake, light and deep that is strictly larger
            // than it, and otherwise from rem. Example: an excess of 200 with 300 s awake leaves
            // 100 s awake.
            val excessSecs = stagesSecs - sleepPeriodSecs
            if (awakeSecs > excessSecs) {
                awakeSecs -= excessSecs
            } else if (lightSecs > excessSecs) {
                lightSecs -= excessSecs
            } else if (deepSecs > excessSecs) {
                deepSecs -= excessSecs
            } else {
                remSecs -= excessSecs
            }
        }
        // After the alignment above, this always equals the period length in whole seconds.
        val sleepSecs = lightSecs + remSecs + deepSecs + awakeSecs
        // formatting json
        val date = sleepDay
            .atZone(zoneId)
            .toLocalDate()
            .format(DateTimeFormatter.ISO_LOCAL_DATE)
        val wellnessData = JSONObject()
        wellnessData.put("date", date)
        wellnessData.put("sleepLightSecs", lightSecs)
        wellnessData.put("sleepDeepSecs", deepSecs)
        wellnessData.put("sleepRemSecs", remSecs)
        wellnessData.put("sleepAwakeSecs", awakeSecs)
        wellnessData.put("sleepSecs", sleepSecs)
        // The period's end time is returned only after a successful post; syncSleep uses it as its
        // progress marker.
        if (postWellness(context, wellnessData.toString())) {
            return sleepPeriod.endTime
        }
        return 0L
    }

    /* transfer daily resting heart rate list to the coachwatts cloud */
    fun syncRestingHrList(
        context: Context,
        dataList: List<HeartRateData>,
        sumErrors: Boolean,
        zoneID: ZoneId = ZoneId.systemDefault()
    ): Boolean {
        // Sorts the samples by time, then walks day by day from the first sample's day to the
        // latest sample. It posts the mean bpm of each day that has samples and returns true only
        // if every posted day succeeded.
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val lastTime = sharedPref.getLong(context.getString(R.string.last_time_rhr_to_coachwatts), 0)

        // sort for time processing
        val heartRateTimeSorted = dataList.sortedWith(TimeComparator())
        if (heartRateTimeSorted.isNotEmpty()) {
            // firstTime is the day start of the earliest sample. The loop advances with
            // Utilities.nextDayStart, so days without samples are passed over without a post.
            val firstTime = Utilities.dayStart(heartRateTimeSorted[0].timestamp)
            var dayStart = firstTime
            var dayEnd = Utilities.dayEnd(dayStart)
            val latestTime = heartRateTimeSorted.last().timestamp
            // optimize in case latest time does not exceed last sync time
            if (!sumErrors && latestTime <= lastTime) {
                // Without sumErrors, having nothing newer than the stored marker means there is no
                // work to do. The result is then false, the same value returned for an empty list.
                Utilities.logWarning(context, "no new daily rhr data to be synced to coachwatts")
                return false
            }
            var result = true
            while (dayStart <= latestTime) {
                val hrtdList = heartRateTimeSorted.filter {it.timestamp in dayStart..< dayEnd}
                if (hrtdList.isNotEmpty()) {
                    // Integer division truncates, e.g. 60, 61 and 63 bpm give 184 / 3 = 61.
                    val restingHr = hrtdList.sumOf { it.bpm }/hrtdList.size
                    // The post is called before it is combined with result, so every day is
                    // attempted even after an earlier failure.
                    val dayResult = postRestingHr(context, dayStart, restingHr,
                        sumErrors, zoneID)
                    result = result && dayResult
                }
                dayStart = Utilities.nextDayStart(dayStart)
                dayEnd = Utilities.dayEnd(dayStart)
            }
            // update daily last sync date (if necessary)
            if (latestTime > lastTime) {
                // After the loop, the marker takes the latest sample time whatever the result was.
                // postRestingHr compares each day against this marker on later runs.
                sharedPref.edit()
                    .putLong(context.getString(R.string.last_time_rhr_to_coachwatts), latestTime)
                    .commit()
            }
            return result
        }
        return false
    }

    /**
     * Orders samples by ascending timestamp. sortedWith is stable, so samples with equal
     * timestamps keep their input order.
     */
    class TimeComparator : java.util.Comparator<HeartRateData> {
        override fun compare(arg0: HeartRateData, arg1: HeartRateData): Int {
            return compareValues(arg0.timestamp,arg1.timestamp)
        }
    }


    /* transfer daily resting heart rate, average per day */
    fun postRestingHr(
        context: Context,
        date: Long,
        restingHr : Int,
        sumErrors: Boolean,
        zoneID: ZoneId = ZoneId.systemDefault()
    ): Boolean {
        // Reads the same marker as syncRestingHrList. During a run of that loop the marker is
        // written only after the loop ends, so this check sees the value from before the run.
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val lastTime = sharedPref.getLong(context.getString(R.string.last_time_rhr_to_coachwatts), 0)

        // optimize
        if (!sumErrors && Utilities.dayStart(lastTime) > date) {
            // Skips any day before the day the stored time falls in; that day itself is posted
            // again. That false makes syncRestingHrList report false.
            Utilities.logWarning(context, "no new daily rhr data to be synced to coachwatts")
            return false
        }

        // formatting json
        val formattedDate = Instant.ofEpochMilli(date)
            .atZone(zoneID)
            .toLocalDate()
            .format(DateTimeFormatter.ISO_LOCAL_DATE)
        val wellnessData = JSONObject()
        wellnessData.put("date", formattedDate)
        // restingHr is sent as an integer exactly as the caller averaged it, with no further
        // rounding.
        wellnessData.put("restingHr", restingHr)
        return postWellness(context, wellnessData.toString())
    }

    /* transfer list of weight measurements to the coachwatts cloud */
    fun postWeights(
        context: Context,
        weightDataList: List<BodyComposition>,
        zoneID: ZoneId = ZoneId.systemDefault()
    ): Boolean {
        // Same loop as postBloodGlucoses: every measurement is attempted, and any failure makes
        // the result false.
        var ok = true
        for (bc in weightDataList) {
            val weightResult = postWeight(context, bc, zoneID)
            ok = ok && weightResult
        }
        return ok
    }

    /* transfer single weight measurement to the coachwatts cloud */
    private fun postWeight(context: Context, weight: BodyComposition, zoneId: ZoneId): Boolean {
        // formatting json
        val date = Instant.ofEpochMilli(weight.timestamp)
            .atZone(zoneId)
            .toLocalDate()
            .format(DateTimeFormatter.ISO_LOCAL_DATE)
        val wellnessData = JSONObject()
        wellnessData.put("date", date)
        // Weight and body fat percentage are each rounded to one decimal and sent in one object
        // dated by the measurement day.
        wellnessData.put("weight", roundToTenth(weight.weight))
        wellnessData.put("bodyFat", roundToTenth(weight.bodyFatPerc))
        return postWellness(context, wellnessData.toString())
    }

    /* true if coachwatts is supported */
    fun isSupported(context: Context): Boolean {
        // Always true; there is no setting or device check.
        return true
    }

    /* true if coachwatts is sync target for any health data type */
    fun isAnySyncToCoachWatts(context: Context): Boolean {
        // True when at least one of nine data types is enabled in preferences and also has its
        // sync direction set to "CoachWatts". Each direction is checked through
        // SyncSettings.syncDirectionIs.
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        // get current syncability per health data type
        val syncSteps: Boolean = sharedPref.getBoolean(context.getString(R.string.sync_steps_phone), false)
        val syncActivities: Boolean = sharedPref.getBoolean(context.getString(R.string.sync_exercise), false)
        val syncSleep: Boolean = sharedPref.getBoolean(context.getString(R.string.sync_sleep), false)
        val syncWeight: Boolean = sharedPref.getBoolean(context.getString(R.string.sync_weight), false)
        val syncHeartRate: Boolean = sharedPref.getBoolean(context.getString(R.string.sync_hr), false)
        val syncBloodPressure: Boolean = sharedPref.getBoolean(context.getString(R.string.sync_blood_pressure), false)
        val syncBloodSugar: Boolean = sharedPref.getBoolean(context.getString(R.string.sync_blood_sugar), false)
        val syncOxygenSaturation = sharedPref.getBoolean(context.getString(R.string.sync_oxygen_saturation), false)
        val syncRespiration: Boolean = sharedPref.getBoolean(context.getString(R.string.sync_respiration), false)
        return (syncSteps && SyncSettings.syncDirectionIs(context, "steps_sync_direction", "CoachWatts")
                || syncActivities && SyncSettings.syncDirectionIs(context, "activities_sync_direction", "CoachWatts")
                || syncSleep && SyncSettings.syncDirectionIs(context, "sleep_sync_direction", "CoachWatts")
                || syncWeight && SyncSettings.syncDirectionIs(context, "weight_sync_direction", "CoachWatts")
                || syncHeartRate && SyncSettings.syncDirectionIs(context, "heart_rate_sync_direction", "CoachWatts")
                || syncBloodPressure && SyncSettings.syncDirectionIs(context, "blood_pressure_sync_direction", "CoachWatts")
                || syncBloodSugar && SyncSettings.syncDirectionIs(context, "blood_sugar_sync_direction", "CoachWatts")
                || syncOxygenSaturation && SyncSettings.syncDirectionIs(context, "oxygen_saturation_sync_direction", "CoachWatts")
                || syncRespiration && SyncSettings.syncDirectionIs(context, "respiration_sync_direction", "CoachWatts"))
    }

    /* start the coachwatts authorization */
    fun startCoachWattsAuthorization(activity: Activity) {
        // Only delegates. The code verifier stored on the way is read back later by
        // exchangeCodeForToken.
        openAuthorizationPage(activity)
    }


    /* coachwatts: get the refresh token */
    fun getRefreshToken(context: Context): String? {
        // Tokens live in Utilities.appPreferences, while end time, scope and the error flag live
        // in the default preferences. Returns null when no token has been stored.
        val sharedPref = Utilities.appPreferences(context)
        return sharedPref
            .getString(context.getString(R.string.coachwatts_refresh_token), null)
    }

    /* coachwatts: get the access token */
    fun getAccessToken(context: Context): String? {
        val sharedPref = Utilities.appPreferences(context)
        return sharedPref
            .getString(context.getString(R.string.coachwatts_token), null)
    }

    /* coachwatts: get the access token end time */
    fun getTokenEndTime(context: Context): Long {
        // Wall-clock milliseconds written by refreshToken and exchangeCodeForToken, or 0 when
        // nothing has been stored.
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        return sharedPref
            .getLong(context.getString(R.string.coachwatts_token_end_time), 0L)
    }


    /* coachwatts: use refresh token to renew access token via cloud */
    fun refreshToken(context: Context, lastSyncLimit: Long): Boolean {
        // Trades the stored refresh token for a new token set through a separate endpoint, stores
        // it, and returns true on HTTP 200. It also returns true for another status while
        // lastSyncLimit lies more than a minute ahead; otherwise it sets the error flag and
        // returns false.
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val sharedPrefEditor = sharedPref.edit()
        val sharedPrefAppEditor = Utilities.appPreferences(context).edit()

        val refreshToken = getRefreshToken(context)
        // Without a refresh token the error flag is set. That blocks postWellness and
        // postNutrition until a later token request succeeds.
        if (refreshToken == null) { // app has to connect again with coachwatts
            Utilities.logWarning(context, "no coachwatts refresh token available")
            sharedPrefEditor
                .putBoolean(context.getString(R.string.coachwatts_connection_error), true)
            sharedPrefEditor.commit()
            return false
        }
        try {
            var tokenResponse: String?
            val builder: Uri.Builder = Uri.Builder()
                .appendQueryParameter("refresh_token", refreshToken)
            // Uri.Builder URL-encodes the refresh token, which is then sent in the query string
            // rather than in a request body.
            val postDataStr = builder.build().encodedQuery
            val url = URL("https://server.example/coachwatts-refresh-token/?$postDataStr")
            val urlConn = url.openConnection() as HttpURLConnection
            urlConn.connectTimeout = 5000
            urlConn.readTimeout = 5000
            urlConn.doInput = true
            urlConn.doOutput = true
            urlConn.useCaches = false
            urlConn.requestMethod = "POST"
            urlConn.setRequestProperty("Authorization", "SERVER_AUTH_KEY")
            urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            urlConn.connect()
            // Only the first response line is read. For status codes of 400 and above, inputStream
            // throws, so those cases end in the catch block, which sets the error flag.
            var bufferedReader = BufferedReader(InputStreamReader(urlConn.inputStream))
            tokenResponse = bufferedReader.readLine()
            bufferedReader.close()
            Utilities.logInfo(context, "coachwatts refresh token response length: ${tokenResponse?.length}")
            // Responses of 10 characters or fewer are ignored. A longer one must hold all four
            // keys, or getString/getInt throws into the catch block.
            if (tokenResponse != null && tokenResponse.length > 10) {
                val jsonTokenObject = JSONObject(tokenResponse)
                val newToken = jsonTokenObject.getString("access_token")
                val newRefreshToken = jsonTokenObject.getString("refresh_token")
                // Seconds become milliseconds, e.g. 3600 becomes 3,600,000, which is added to the
                // current time to give the end time.
                val expiresIn = jsonTokenObject.getInt("expires_in")*1000
                val tokenEndTime = System.currentTimeMillis()+expiresIn
                val newTokenScope = jsonTokenObject.getString("scope")
                // Tokens go to the app preferences and end time and scope to the default
                // preferences, matching where the getters above read them.
                sharedPrefAppEditor.putString(context.getString(R.string.coachwatts_token), newToken)
                sharedPrefAppEditor.putString(context.getString(R.string.coachwatts_refresh_token), newRefreshToken)
                sharedPrefAppEditor.commit()
                sharedPrefEditor.putLong(context.getString(R.string.coachwatts_token_end_time), tokenEndTime)
                sharedPrefEditor.putString(context.getString(R.string.coachwatts_scope), newTokenScope)
                sharedPrefEditor.commit()
            }
            val statusCode = urlConn.responseCode
            val statusMsg = urlConn.responseMessage
            // The status is checked only after storing, so a parsed body is kept even when the
            // status is not 200.
            if (statusCode == 200) {
                Utilities.logInfo(context, "coachwatts refresh token request result is ok: $statusMsg")
                sharedPrefEditor.putBoolean(context.getString(R.string.coachwatts_connection_error), false)
                // apply writes asynchronously, unlike the commit calls used when storing the
                // tokens.
                sharedPrefEditor.apply()
                return true
            }
            // Reached only for non-200 statuses below 400. True is returned without touching the
            // error flag when lastSyncLimit is more than 60,000 ms ahead of now.
            if (lastSyncLimit > System.currentTimeMillis()+60000) {
                Utilities.logWarning(context, "coachwatts refresh token request result is wrong, but still time with old token")
                return true // there is time left until the last possible time
            }
            Utilities.logWarning(context, "coachwatts refresh token request result is wrong")
            sharedPrefEditor.putBoolean(context.getString(R.string.coachwatts_connection_error), true)
            sharedPrefEditor.apply()
            return false
        } catch (ex: java.lang.Exception) {
            Utilities.logWarning(context, "coachwatts refresh error with token request: $ex")
            sharedPrefEditor.putBoolean(context.getString(R.string.coachwatts_connection_error), true)
            sharedPrefEditor.apply()
            return false
        }
    }



    /**
     * Builds the authorization URL with a state value and a PKCE challenge and stores what the
     * later steps need. It then opens the URL as a custom tab in the preferred browser, or through
     * a plain view intent when no preferred package is known.
     */
    private fun openAuthorizationPage(activity: Activity) {
        // open in a custom tab with the preferred browser, otherwise with a view intent
        val customTabsIntent = CustomTabsIntent.Builder().build()

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
        val sharedPrefEditor = sharedPref.edit()
        val customTabs = if (BuildFlavor.isHMS) "H%20MS" else ""
        // An empty string when no firebase token has been stored.
        val firebaseToken = sharedPref.getString(activity.getString(R.string.firebase_token),"")
        // The state is the HMS prefix followed by the stored firebase token, appended to
        // the URL without further encoding.
        var state = customTabs + firebaseToken
        val firebaseTokenMissing: Boolean = firebaseToken.isNullOrBlank()
        if (firebaseTokenMissing) {
            // The fallback state combines a random suffix with the current time. It is saved under
            // coachwatts_auth_token, and it replaces the token-based state in the URL.
            state = "healthsync_${Utilities.randomSuffix()}${System.currentTimeMillis()}"
            sharedPrefEditor.putString(activity.getString(R.string.coachwatts_auth_token), state)
            sharedPrefEditor.commit()
            Utilities.logWarning(activity, "special token created for coachwatts auth due to missing firebase token: $state")
        }

        // code challenge/verifier for the authorization flow
        val codeVerifier = PkceUtil.generateVerifier()
        // Only the challenge and its method go into the URL; the verifier stays on the device.
        val codeChallenge = PkceUtil.challenge(codeVerifier)
        val codeChallengeMethod = PkceUtil.challengeMethod()

        // The requested scope asks for write access to workouts, health and nutrition.
        val authUrl = "https://coachwatts.com/api/oauth/authorize" +
                "?response_type=code" +
                "&client_id=COACHWATTS_CLIENT_ID" +
                "&redirect_uri=https://server.example/coachwatts_auth" +
                "&scope=workout:write+health:write+nutrition:write" +
                "&state=$state" +
                "&code_challenge=${codeChallenge}&code_challenge_method=${codeChallengeMethod}"
        // the code verifier is needed again for the token request
        sharedPrefEditor.putString(activity.getString(R.string.coachwatts_code_verifier), codeVerifier)
        // Committed before the browser opens, so the verifier is already stored when
        // exchangeCodeForToken reads it.
        sharedPrefEditor.commit()
        val url = Uri.parse(authUrl)
        val preferredPackageName = Utilities.preferredBrowserPackage(activity)
        if (preferredPackageName == null) {
            val actionViewIntent = Intent(Intent.ACTION_VIEW,url)
            // NO_HISTORY keeps the page out of the back stack, and NEW_TASK starts it in its own
            // task.
            actionViewIntent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK
            try {
                activity.startActivity(actionViewIntent)
            } catch (e: ActivityNotFoundException) { // no browser falls here
                // Shown only when no app can handle the view intent. Its OK button leads on to
                // Utilities.showBrowserDialog.
                val builder: AlertDialog.Builder = AlertDialog.Builder(activity, R.style.AlertDialogMaterialStyle)
                builder.setIcon(R.mipmap.ic_launcher)
                builder.setTitle(activity.getString(R.string.problem_webbrowser_missing_title))
                builder.setMessage(activity.getString(R.string.problem_webbrowser_missing_explanation))
                builder.setPositiveButton(activity.getString(R.string.ok_button_text)) {
                        dialog, which ->
                    onBrowserMissingOkClicked(activity, dialog, which)
                }
                builder.show()
            }
            return
        }
        // Pins the custom tab to the preferred package; the same flags as the fallback intent
        // follow.
        customTabsIntent.intent.setPackage(preferredPackageName)
        // open in a new task without history
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK)
        customTabsIntent.launchUrl(activity, Uri.parse(authUrl))
    }

    /**
     * Casts the DialogInterface back to AlertDialog before handing it on, which matches how the
     * dialog is built above.
     */
    private fun onBrowserMissingOkClicked(activity: Activity, dialog: DialogInterface, which: Int) {
        showBrowserDialog(activity, dialog as AlertDialog)
    }

    private fun showBrowserDialog(activity: Activity, dialog: AlertDialog) {
        Utilities.showBrowserDialog(activity, dialog)
    }

    /* retrieve the coachwatts authorization response via the cloud; null if not available */
    fun fetchAuthToken(context: Context, token: String): String? {
        // Sends a GET with the token in the query and returns the first line of a 200 body. Any
        // status of 400 or more is logged with its error body and gives null, as do other statuses
        // and any exception.
        try {
            val url = URL("https://server.example/coachwatts-auth-token/?token=$token")
            Utilities.logWarning(context, "coachwatts authorization retrieval url: $url")
            val urlConn = url.openConnection() as HttpURLConnection
            urlConn.connectTimeout = 5000
            urlConn.useCaches = false
            urlConn.requestMethod = "GET"
            urlConn.setRequestProperty("Authorization", "SERVER_AUTH_KEY_2")
            urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // Reading responseCode sends the request, so no explicit connect call is needed here.
            val statusCode = urlConn.responseCode
            if (statusCode >= 400) {
                // For error codes the body comes from errorStream, read to the end and joined
                // without line breaks for the log.
                var bis = BufferedReader(InputStreamReader(urlConn.errorStream))
                val responseBuilder = StringBuilder()
                var line: String?
                while (bis.readLine().also { line = it } != null) {
                    responseBuilder.append(line)
                }
                bis.close()
                Utilities.logWarning(context, "error with coachwatts code retrieval: $responseBuilder")
                return null
            } else if (statusCode == 200) {
                var bis = BufferedReader(InputStreamReader(urlConn.inputStream))
                // Only the first line is returned; it is null when the body is empty.
                val response = bis.readLine()
                bis.close()
                Utilities.logWarning(context, "coachwatts cloud auth response length: ${response?.length}")
                return response
            } else {
                Utilities.logWarning(context, "unexpected result: $statusCode on coachwatts auth code request")
                return null
            }
        } catch (ex: Exception) {
            Utilities.logWarning(context, "error with special coachwatts auth code retrieval: $ex")
            return null
        }
    }

    /* coachwatts: upload activity data to the cloud */
    fun syncActivity(context: Context, activityData: SessionSummary): Long {
        // Returns the activity end time when the upload succeeded and 0 otherwise. That includes
        // the case where the historical-only setting skips activities starting after
        // Utilities.historicalCutoff().
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        if (sharedPref.getBoolean(context.getString(R.string.pref_only_sync_historical_data_key),
                false) && activityData.startTime > Utilities.historicalCutoff()
        ) return 0L

        val success: Boolean
        // A stored access token is required. With no source file a FIT file is built first;
        // otherwise the source file is sent as it is.
        if (getAccessToken(context) != null) {
            // create a fit file when no source file is available
            if (activityData.gpxFile == null) {
                Utilities.logWarning(context, "act upload to coachwatts with fit file produced by HS, activity start: "+dateFormat.format(activityData.startTime))
                success = uploadActivity(context, activityData)
            } else {
                Utilities.logWarning(context, "act upload to coachwatts with source fit file, activity start: "+dateFormat.format(activityData.startTime))
                // The activity tag becomes the upload name, which uploadFitFile trims to 100
                // characters.
                success = uploadFitFile(context, activityData.gpxFile!!, activityData.tag)
            }
        } else {
            Utilities.logWarning(context, "error with coachwatts act upload: no token")
            success = false
        }
        if (success) return activityData.endTime else return 0L
    }

    fun uploadActivity(context: Context, activityData: SessionSummary) : Boolean {
        if (activityData.gpxFile != null) {
            uploadFitFile(context, activityData.gpxFile!!, activityData.tag)
            return false
        }
        Utilities.logWarning(context, "act upload to coachwatts with fit file produced by HS")
        // create fit file from activity data
        val fitFile = FitExporter.createFitFromActivity(context, activityData, "activity-${System.currentTimeMillis()}.fit")
        // The file name holds the current time in milliseconds. A null result from FitExporter
        // means nothing is uploaded and false is returned.
        if (fitFile != null) {
            // upload fit file
            return uploadFitFile(context, fitFile, activityData.tag)
        }
        return false
    }

    /**
     * A null or blank token sets the connection-error flag and returns false before any network
     * use.
     */
    fun uploadFitFile(context: Context, fitFile: File, fileName: String?) : Boolean {
        val accessToken: String = getAccessToken(context) ?: ""
        if (accessToken.isBlank()) {
            Utilities.logWarning(context, "no coachwatts token")
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
            sharedPref.edit().putBoolean(context.getString(R.string.coachwatts_connection_error), true).commit()
            return false
        }
        Utilities.logWarning(
            context, "coachwatts token available"
        )
        try {
            // The endpoint, charset and bearer token are handed to MultipartUploader. Its finish
            // call returns a pair of status code and response text.
            val multipart = MultipartUploader(
                "https://coachwatts.com/api/workouts/upload-fit",
                "UTF-8",
                accessToken,
                false
            )
            // A null or blank name sends no name field; longer names are cut to their first 100
            // characters.
            if (fileName != null && fileName.isNotBlank()) {
                multipart.addFormField("name", fileName.take(100))
            }
            multipart.addFilePart("file", fitFile)
            // check for response code 200 or 201
            val coachwattsActResult = multipart.finish()
            val actUploadStatus = coachwattsActResult.first
            val actUploadMessage = coachwattsActResult.second
            Utilities.logWarning(
                context,
                "coachwatts upload act status: $actUploadStatus response: $actUploadMessage"
            )
            // Both 201 and 200 count as success. Any exception is logged and leads to the false
            // below.
            return coachwattsActResult.first == HttpURLConnection.HTTP_CREATED || coachwattsActResult.first == HttpURLConnection.HTTP_OK
        } catch (e: Exception) {
            Utilities.logWarning(context, "error with coachwatts activity upload: $e")
        }
        return false
    }

    /**
     * Posts one JSON object to the wellness endpoint with the bearer token and returns true only
     * on HTTP 200.
     */
    private fun postWellness(context: Context, data: String): Boolean {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        // The flag defaults to true, so nothing is posted until a token request has stored false.
        val err = sharedPref.getBoolean(context.getString(R.string.coachwatts_connection_error), true)
        if (err) {
            Utilities.logWarning(context, "no coachwatts sync, connection error")
            return false
        }
        val sharedPrefEditor = sharedPref.edit()
        val accessToken: String? = getAccessToken(context)
        // Without a token the call returns false, and the error flag stays as it is.
        if (accessToken == null) return false
        try {
            // coachwatts access point
            val weightUrl = URL("https://coachwatts.com/api/wellness")
            val urlConn = weightUrl.openConnection() as HttpURLConnection
            urlConn.connectTimeout = 5000
            urlConn.readTimeout = 5000
            urlConn.doInput = true
            urlConn.doOutput = true
            urlConn.useCaches = false
            urlConn.requestMethod = "POST"
            urlConn.setRequestProperty("Authorization", "Bearer $accessToken")
            urlConn.setRequestProperty("Content-Type", "application/json")

            urlConn.connect()
            val requestBodyStream = urlConn.outputStream
            Utilities.logWarning(context, "coachwatts write/update data: $data")
            // The body is written as UTF-8 bytes after connect. Closing the stream before reading
            // responseCode completes the request.
            requestBodyStream.write(data.toByteArray(StandardCharsets.UTF_8))
            requestBodyStream.close()
            val statusCode = urlConn.responseCode
            // Codes of 400 and above are answered with the error body. Only 401 sets the
            // connection-error flag, which then blocks every later postWellness and postNutrition
            // call until a token request clears it.
            if (statusCode >= 400) {
                var bis = BufferedReader(InputStreamReader(urlConn.errorStream))
                val responseBuilder = StringBuilder()
                var line: String?
                while (bis.readLine().also { line = it } != null) {
                    responseBuilder.append(line)
                }
                bis.close()
                Utilities.logWarning(
                    context,
                    "coachwatts error write/update response code: $statusCode message: $responseBuilder"
                )
                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) { // access token is no longer valid
                    sharedPrefEditor.putBoolean(
                        context.getString(R.string.coachwatts_connection_error),
                        true
                    )
                    sharedPrefEditor.commit()
                }
                return false
            } else {
                var br = BufferedReader(InputStreamReader(urlConn.getInputStream()))
                var inputLine = br.readLine()
                br.close()
                Utilities.logInfo(context, "coachwatts write/update response: $inputLine")
                val responseMsg = urlConn.responseMessage
                // Any code below 400 other than 200, for example 201 or 204, returns false.
                if (statusCode == 200) {
                    Utilities.logInfo(
                        context,
                        "coachwatts write/update action is ok: $responseMsg"
                    )
                    return true
                } else {
                    Utilities.logWarning(
                        context,
                        "coachwatts write/update action is wrong, http resul: $statusCode"
                    )
                    return false
                }
            }
        } catch (ex: java.lang.Exception) {
            Utilities.logWarning(context, "coachwatts error with write/update action: $ex")
            return false
        }
    }

    /**
     * Same flow as postWellness against the nutrition endpoint, with the same flag check, 401
     * handling and 200-only success.
     */
    private fun postNutrition(context: Context, data: String): Boolean {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val err = sharedPref.getBoolean(context.getString(R.string.coachwatts_connection_error), true)
        if (err) {
            Utilities.logWarning(context, "no coachwatts sync, connection error")
            return false
        }
        val sharedPrefEditor = sharedPref.edit()
        val accessToken: String? = getAccessToken(context)
        if (accessToken == null) return false
        try {
            // coachwatts access point
            val url = URL("https://coachwatts.com/api/nutrition")
            val urlConn = url.openConnection() as HttpURLConnection
            urlConn.connectTimeout = 5000
            urlConn.readTimeout = 5000
            urlConn.doInput = true
            urlConn.doOutput = true
            urlConn.useCaches = false
            urlConn.requestMethod = "POST"
            urlConn.setRequestProperty("Authorization", "Bearer $accessToken")
            urlConn.setRequestProperty("Content-Type", "application/json")

            urlConn.connect()
            val requestBodyStream = urlConn.outputStream
            Utilities.logWarning(context, "coachwatts nutrition write/update data: $data")
            requestBodyStream.write(data.toByteArray(StandardCharsets.UTF_8))
            requestBodyStream.close()
            val statusCode = urlConn.responseCode
            if (statusCode >= 400) {
                var bis = BufferedReader(InputStreamReader(urlConn.errorStream))
                val responseBuilder = StringBuilder()
                var line: String?
                while (bis.readLine().also { line = it } != null) {
                    responseBuilder.append(line)
                }
                bis.close()
                Utilities.logWarning(
                    context,
                    "coachwatts nutrition error write/update response code: $statusCode message: $responseBuilder"
                )
                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) { // access token is no longer valid
                    sharedPrefEditor.putBoolean(
                        context.getString(R.string.coachwatts_connection_error),
                        true
                    )
                    sharedPrefEditor.commit()
                }
                return false
            } else {
                var br = BufferedReader(InputStreamReader(urlConn.getInputStream()))
                var inputLine = br.readLine()
                br.close()
                Utilities.logInfo(context, "coachwatts nutrition write/update response: $inputLine")
                val responseMsg = urlConn.responseMessage
                if (statusCode == 200) {
                    Utilities.logInfo(
                        context,
                        "coachwatts nutrition write/update action is ok: $responseMsg"
                    )
                    return true
                } else {
                    Utilities.logWarning(
                        context,
                        "coachwatts nutrition write/update action is wrong, http resul: $statusCode"
                    )
                    return false
                }
            }
        } catch (ex: java.lang.Exception) {
            Utilities.logWarning(context, "coachwatts nutrition error with write/update action: $ex")
            return false
        }
    }

    /* coachwatts: exchange the authorization code for tokens via the cloud */
    fun exchangeCodeForToken(context: Context, code: String) {
        // Sends the authorization code and the stored PKCE verifier, stores the returned tokens
        // the same way refreshToken does, and sets the connection-error flag from the status. It
        // then broadcasts a settings update.
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val sharedPrefEditor = sharedPref.edit()
        val sharedPrefAppEditor = Utilities.appPreferences(context).edit()
        // An empty verifier when openAuthorizationPage has not stored one.
        val codeVerifier = sharedPref.getString(context.getString(R.string.coachwatts_code_verifier),"")
        Utilities.logWarning(context, "coach  watts code received")
        try {
            var tokenResponse: String?
            val builder: Uri.Builder = Uri.Builder()
                .appendQueryParameter("code", code)
                .appendQueryParameter("verifier", codeVerifier)
            val postDataStr = builder.build().encodedQuery
            val url = URL("https://server.example/coachwatts-token/?$postDataStr")
            val urlConn = url.openConnection() as HttpURLConnection
            urlConn.connectTimeout = 5000
            urlConn.readTimeout = 5000
            urlConn.doInput = true
            urlConn.doOutput = true
            urlConn.useCaches = false
            urlConn.requestMethod = "POST"
            urlConn.setRequestProperty("Authorization", "SERVER_AUTH_KEY")
            urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            urlConn.connect()
            var bufferedReader = BufferedReader(InputStreamReader(urlConn.inputStream))
            tokenResponse = bufferedReader.readLine()
            bufferedReader.close()
            Utilities.logInfo(context, "coachwatts token response length: ${tokenResponse?.length}")
            // Same parsing as refreshToken: a body longer than 10 characters must carry all four
            // keys, or the catch block sets the error flag.
            if (tokenResponse != null && tokenResponse.length > 10) {
                val jsonTokenObject = JSONObject(tokenResponse)
                val newToken = jsonTokenObject.getString("access_token")
                val newRefreshToken = jsonTokenObject.getString("refresh_token")
                val expiresIn = jsonTokenObject.getInt("expires_in")*1000
                val tokenEndTime = System.currentTimeMillis()+expiresIn
                val newTokenScope = jsonTokenObject.getString("scope")
                sharedPrefAppEditor.putString(context.getString(R.string.coachwatts_token), newToken)
                sharedPrefAppEditor.putString(context.getString(R.string.coachwatts_refresh_token), newRefreshToken)
                sharedPrefAppEditor.commit()
                sharedPrefEditor.putLong(context.getString(R.string.coachwatts_token_end_time), tokenEndTime)
                sharedPrefEditor.putString(context.getString(R.string.coachwatts_scope), newTokenScope)
                sharedPrefEditor.commit()
            }
            val statusCode = urlConn.responseCode
            val statusMsg = urlConn.responseMessage
            // Only a 200 clears the flag, and that is what lets postWellness and postNutrition
            // run.
            if (statusCode == 200) {
                Utilities.logInfo(context, "coachwatts token request result is ok: $statusMsg")
                sharedPrefEditor.putBoolean(context.getString(R.string.coachwatts_connection_error), false)
                sharedPrefEditor.apply()
            } else {
                Utilities.logWarning(context, "coachwatts token request result is wrong")
                sharedPrefEditor.putBoolean(context.getString(R.string.coachwatts_connection_error), true)
                sharedPrefEditor.apply()
            }
        } catch (ex: java.lang.Exception) {
            Utilities.logWarning(context, "coachwatts error with token request: $ex")
            sharedPrefEditor.putBoolean(context.getString(R.string.coachwatts_connection_error), true)
            sharedPrefEditor.apply()
        }

        // Sent after success, failure or exception alike, and limited to this app's package by
        // setPackage.
        val intent = Intent()
        intent.action = "nl.tornebex.healthsync.COACHWATTSCONNECTIONSETTINGSUPDATE"
        intent.setPackage(context.packageName)
        context.sendBroadcast(intent)
    }



    /* round to tenth */
    private fun roundToTenth(input: Float): Float {
        // Scales by ten, rounds to the nearest integer and scales back, e.g. 12.36 gives 123.6,
        // then 124, then 12.4.
        val tenTimes = (input * 10f).roundToInt().toFloat()
        return tenTimes/10f
    }
}
