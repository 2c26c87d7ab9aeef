package nl.tornebex.healthsync.util

import android.content.Context
import app.health.BodyComposition
import app.health.TimestampedSample
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import nl.tornebex.healthsync.data.TemperatureData
import org.json.JSONArray
import org.json.JSONObject

// Parsers that turn Withings JSON responses into temperature, VO2 max, weight and daily step data,
// plus the mapping helpers for Withings sleep states and workout categories.
class WithingsSync(){

    private fun parseTemperature(context: Context, c: JSONObject): List<TemperatureData> {
        val tl = mutableListOf<TemperatureData>()
        try {
            val objBody: JSONObject
            val ma: JSONArray
            var startDate: Long
            var ms: JSONArray
            var type: Int
            var exp: Int
            var val0: Float
            if (c.has("body")) {
                objBody = c.getJSONObject("body")
                if (objBody.has("measuregrps")) {
                    ma = objBody.getJSONArray("measuregrps")
                    for (x in 0 until ma.length()) {
                        val cx: JSONObject = ma.getJSONObject(x)
                        // The group date is in epoch seconds, so it is multiplied by 1000 to get
                        // milliseconds.
                        startDate = (cx.getLong("date") * 1000)
                        ms = cx.getJSONArray("measures")
                        // The -100 start value lies outside the accepted range below, so a group
                        // with no usable type 73 measure adds nothing.
                        val0 = -100f
                        for (y in 0 until ms.length()) {
                            val cy: JSONObject = ms.getJSONObject(y)
                            type = cy.getInt("type")
                            exp = cy.getInt("unit")
                            // Only a positive type 73 measure is taken; if a group holds several,
                            // the last one in the array wins.
                            if (type == 73 && cy.getInt("value") > 0) { //determine most recent skin temperature value
                                val0 = cy.getInt("value").toFloat()
                                // The value is scaled by 10^unit, one division per step: value 512
                                // with unit -3 gives 0.512. A unit of zero or above leaves the raw
                                // value unscaled.
                                if (exp < 0) {
                                    for (i in 0 until (exp*-1)) {
                                        val0 = val0/10
                                    }
                                }
                            }
                        }
                        // Keeps values from -10 to 10 inclusive, which also drops the -100 start
                        // value. After scaling, value 512 with unit -2 is 5.12 and is kept, while
                        // 3412 with unit -2 is 34.12 and is dropped.
                        if (!(val0 < -10 || val0 > 10)) {
                            // Each sample spans one second, ending 1000 ms after the group date.
                            tl.add(
                                TemperatureData(
                                    startTimeMsEpoch = startDate,
                                    endTimeMsEpoch = startDate + 1000,
                                    value = val0,
                                    realValue = true,
                                    location = TemperatureData.TemperatureLocation.UNKNOWN,
                                    vendor = "withings",
                                )
                            )
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            // The exception aborts all remaining groups. Samples added before the failure are
            // still returned.
            Utilities.logError(context, "exception json skin temperature: $ex")
        }
        return tl
    }

    /**
     * Any state other than 0 to 3 is reported as "light".
     */
    private fun sleepStateName(value: Int): String = when (value) {
        0 -> "awake"
        1 -> "light"
        2 -> "deep"
        3 -> "rem"
        else -> "light"
    }

    private fun parseVo2Max(
        context: Context,
        c: JSONObject,
    ): List<TimestampedSample> {
        val vl = mutableListOf<TimestampedSample>()
        try {
            val objBody: JSONObject
            val ma: JSONArray
            var startDate: Long
            var ms: JSONArray
            var type: Int
            var exp: Int
            var val0: Float
            if (c.has("body")) {
                objBody = c.getJSONObject("body")
                if (objBody.has("measuregrps")) {
                    ma = objBody.getJSONArray("measuregrps")
                    for (x in 0 until ma.length()) {
                        val cx: JSONObject = ma.getJSONObject(x)
                        startDate = (cx.getLong("date") * 1000)
                        ms = cx.getJSONArray("measures")
                        val0 = 0.0f
                        for (y in 0 until ms.length()) {
                            val cy: JSONObject = ms.getJSONObject(y)
                            type = cy.getInt("type")
                            exp = cy.getInt("unit")
                            // Only a positive type 123 measure counts, and the last one in the
                            // group wins.
                            if (type == 123 && cy.getInt("value") > 0) {
                                val0 = cy.getInt("value").toFloat()
                                if (exp < 0) {
                                    for (i in 0 until (exp*-1)) {
                                        val0 = val0/10
                                    }
                                }
                            }
                        }
                        // Zero means no usable measure was seen, so that group adds no sample.
                        if (val0 != 0.0f) {
                            vl.add(
                                TimestampedSample(
                                    timeMs = startDate,
                                    value = val0,
                                )
                            )
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            // The exception aborts the remaining groups, and the samples parsed so far are still
            // returned.
            Utilities.logError(context, "exception json vo2Max: $ex")
        }
        return vl
    }

    private fun importDailyStepsF(context: Context, c: JSONObject, tnPath: String, refDevice: String) {
        try {
            val objBody: JSONObject
            val activityArray: JSONArray
            var stepc = 0
            var dateStr = ""
            var timezone = ""
            var activityTimestampSys: Instant
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
            var activityDate: LocalDateTime
            if (c.has("body")) {

                objBody = c.getJSONObject("body")
                if (objBody.has("activities")) {
                    activityArray = objBody.getJSONArray("activities")
                    for (x in 0 until activityArray.length()) {
                        // This shadows the parameter c, so from here on c is the single activity
                        // entry.
                        val c: JSONObject = activityArray.getJSONObject(x)
                        dateStr = c.getString("date")
                        timezone = c.getString("timezone")
                        stepc = c.getInt("steps")
                        // The yyyy-MM-dd day is taken at midnight in the entry's own timezone, not
                        // the device zone. Midnight at UTC+1 gives 23:00 UTC on the previous day.
                        activityDate = LocalDate.parse(dateStr, formatter).atStartOfDay()
                        // ZoneId.of throws on an unknown zone ID. The catch then skips this entry
                        // and every later one, but entries stored before it stay stored.
                        activityTimestampSys = activityDate.atZone(ZoneId.of(timezone)).toInstant()
                        val epoch = activityTimestampSys.toEpochMilli()
                        DayRecordStore.NutritionStore.addDailySteps(
                            context,
                            tnPath,
                            refDevice,
                            stepc,
                            stepc,
                            0,
                            epoch,
                            0L
                        )
                    }
                }
            }
        } catch (ex: Exception) {
            Utilities.logError(context, "exception processing json step daily to F: $ex")
        }
    }

    private fun parseWeight(context: Context, c: JSONObject, bodyHeight: Int): List<BodyComposition> {
        val weights = mutableListOf<BodyComposition>()
        try {
            val objBody: JSONObject
            var ma: JSONArray
            var startDate: Long
            var ms: JSONArray
            var type: Int
            var exp: Int
            var val0: Float
            if (c.has("body")) {
                objBody = c.getJSONObject("body")
                if (objBody.has("measuregrps")) {
                    ma = objBody.getJSONArray("measuregrps")
                    for (x in 0 until ma.length()) {
                        val cx: JSONObject = ma.getJSONObject(x)
                        startDate = cx.getLong("date") * 1000
                        ms = cx.getJSONArray("measures")
                        var weightX = 0f
                        var fatX = 0f
                        var lbmX = 0f
                        var visceralX = 0f
                        var fatKgX = 0f
                        var boneKgX = 0f
                        var muscleKgX = 0f
                        // Within a group, a later measure of the same type overwrites an earlier
                        // one. A type that is missing keeps its 0 default.
                        for (y in 0 until ms.length()) {
                            val cy: JSONObject = ms.getJSONObject(y)
                            type = cy.getInt("type")
                            exp = cy.getInt("unit")
                            // Unlike the other types, weight is taken without a positive check. A
                            // zero value leaves weightX at 0, which then skips the whole group.
                            if (type == 1) {
                                // Every measure type is scaled the same way: value × 10^unit when
                                // unit is negative, so 6230 with unit -2 is 62.3.
                                val0 = cy.getInt("value").toFloat()
                                if (exp < 0) {
                                    for (i in 0 until (exp*-1)) {
                                        val0 = val0/10
                                    }
                                }
                                weightX = val0
                            } else if (type == 6 && cy.getInt("value") > 0) {
                                val0 = cy.getInt("value").toFloat()
                                if (exp < 0) {
                                    for (i in 0 until (exp*-1)) {
                                        val0 = val0/10
                                    }
                                }
                                fatX = val0
                            } else if (type == 5 && cy.getInt("value") > 0) {
                                val0 = cy.getInt("value").toFloat()
                                if (exp < 0) {
                                    for (i in 0 until (exp*-1)) {
                                        val0 = val0/10
                                    }
                                }
                                lbmX = val0
                            } else if (type == 76 && cy.getInt("value") > 0) {
                                val0 = cy.getInt("value").toFloat()
                                if (exp < 0) {
                                    for (i in 0 until (exp*-1)) {
                                        val0 = val0/10
                                    }
                                }
                                muscleKgX = val0
                            } else if (type == 8 && cy.getInt("value") > 0) {
                                val0 = cy.getInt("value").toFloat()
                                if (exp < 0) {
                                    for (i in 0 until (exp*-1)) {
                                        val0 = val0/10
                                    }
                                }
                                fatKgX = val0
                            } else if (type == 77 && cy.getInt("value") > 0) {
                                val0 = cy.getInt("value").toFloat()
                                if (exp < 0) {
                                    for (i in 0 until (exp*-1)) {
                                        val0 = val0/10
                                    }
                                }
                                boneKgX = val0
                            } else if (type == 88 && cy.getInt("value") > 0) {
                                val0 = cy.getInt("value").toFloat()
                                if (exp < 0) {
                                    for (i in 0 until (exp*-1)) {
                                        val0 = val0/10
                                    }
                                }
                                visceralX = val0
                            }
                        }
                        // The percentages below divide by weightX, so they are only computed once
                        // it is non-zero. Bone 3.1 with weight 62.0 gives boneKgPercentage 5.0,
                        // and a missing type yields a 0 percentage.
                        if (weightX != 0f) {
                            // The fields with no source measure here are filled with 0.
                            val bc = BodyComposition(
                                dateTimeInEpoch = startDate,
                                bodyMass = weightX,
                                bodyHeight = bodyHeight,
                                bodyFatPercentage = fatX,
                                fatMass = fatKgX,
                                bodyMuscle = 0f,
                                leanBodyMass = lbmX,
                                bodyWater = 0f,
                                bodyBone = 0f,
                                boneMass = boneKgX,
                                boneKgPercentage = boneKgX*100/weightX,
                                muscleMassPercentage = muscleKgX*100/weightX,
                                muscleMass = muscleKgX,
                                fatVisceralPercentage = 100*visceralX/weightX,
                                bodyFatVisceralMass = visceralX,
                                bodyHrate = 0,
                            )
                            weights.add(bc)
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            // The exception stops the remaining groups, but compositions already built are still
            // returned.
            Utilities.logError(context, "exception json weight: $ex")
        }
        return weights
    }

    private fun importDailyStepsMoveme(context: Context, c: JSONObject?) {
        try {
            var dateStr: String
            var timezone: String
            var stepc: Int
            val objBody: JSONObject
            var activityArray: JSONArray
            var startDate: Long
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
            var activityDate: LocalDateTime
            // A null response uploads nothing and logs nothing.
            if (c != null) {
                if (c.has("body")) {
                    objBody = c.getJSONObject("body")
                    if (objBody.has("activities")) {
                        activityArray = objBody.getJSONArray("activities")
                        for (x in 0 until activityArray.length()) {
                            val c: JSONObject = activityArray.getJSONObject(x)
                            dateStr = c.getString("date")
                            timezone = c.getString("timezone")
                            stepc = c.getInt("steps")

                            // The day start is midnight in the entry's own timezone, in epoch ms.
                            // Each entry is uploaded on its own.
                            activityDate = LocalDate.parse(dateStr, formatter).atStartOfDay()
                            val instantStart = activityDate.atZone(ZoneId.of(timezone)).toInstant()
                            startDate = instantStart.toEpochMilli()

                            // One upload per activity entry. An exception stops the later entries,
                            // while earlier uploads have already been made.
                            IntervalsIcuSync.uploadSteps(context, stepc,startDate)
                        }
                    }
                }
            }
        } catch (ex: Exception) {
                // The exception is only logged, so callers get no sign that some days were not
                // uploaded.
                Utilities.logError(context, "exception processing json step daily to Moveme: $ex")
        }
    }

    // Maps a Withings workout category to the target activity code.
    private fun toWithingsActivityCode(indexRef: Int): Int =
         when (indexRef) {
             // Categories 8, 9 and 10 share one code, and so do 193 and 194. Category 36 returns
             // the same code as the default.
             1 -> 90013
             2 -> 90009
             3 -> 17080
             4 -> 19050
             5 -> 1009
             6 -> 90001
             7 -> 90024
             8 -> 18220
             // The same code as 8 and 10, so these categories cannot be told apart after mapping.
             9 -> 18220
             10 -> 18220
             11 -> 15580
             12 -> 15675
             13 -> 15660
             14 -> 15650
             15 -> 15020
             16 -> 2130
             17 -> 2020
             18 -> 90017
             19 -> 53001
             20 -> 15040
             21 -> 15605
             22 -> 15210
             23 -> 15560
             24 -> 15711
             25 -> 18360
             26 -> 11410
             27 -> 15255
             28 -> 52001
             29 -> 3031
             30 -> 15100
             31 -> 15200
             32 -> 15730
             33 -> 15430
             34 -> 19160
             35 -> 90015
             36 -> 2060
             187 -> 18050
             188 -> 56001
             191 -> 15620
             192 -> 15320
             193 -> 15360
             // The same code as 193.
             194 -> 15360
             195 -> 15540
             196 -> 19030
             272 -> 2040
             307 -> 51010
             else -> 2060
         }

    private fun importDailyStepsToExportClient(context: Context, c: JSONObject?) {
        try {
            var dateStr: String
            var timezone: String
            var stepc: Int
            val objBody: JSONObject
            var activityArray: JSONArray
            var startDate: Long
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
            var activityDate: LocalDateTime
            // A null response writes nothing.
            if (c != null) {
                if (c.has("body")) {
                    objBody = c.getJSONObject("body")
                    if (objBody.has("activities")) {
                        activityArray = objBody.getJSONArray("activities")
                        for (x in 0 until activityArray.length()) {
                            val c: JSONObject = activityArray.getJSONObject(x)
                            dateStr = c.getString("date")
                            timezone = c.getString("timezone")
                            stepc = c.getInt("steps")

                            activityDate = LocalDate.parse(dateStr, formatter).atStartOfDay()
                            // Same day start as the other step imports: midnight in the entry's
                            // timezone, in epoch ms.
                            startDate = activityDate.atZone(ZoneId.of(timezone)).toInstant().toEpochMilli()

                            // Days are written one by one, so a failure partway leaves the earlier
                            // days written.
                            StepExportClient.writeDailySteps(context, startDate, stepc)
                        }
                    }
                }
            }
        } catch (ex: Exception) {
                Utilities.logError(context, "exception processing json step daily to Moveme: $ex")
        }
    }

    // Maps a Withings workout category to its activity name.
    private fun toWithingsActivityName(indexRef: Int): String =
         when (indexRef) {
             // These names have to stay aligned with the categories of the two code maps.
             // Categories 32 and 36 both fall back to "other", as does any unknown category.
             1 -> "walking"
             2 -> "running"
             3 -> "hiking"
             4 -> "skating"
             5 -> "biking.mountain"
             6 -> "biking"
             7 -> "swimming"
             8 -> "surfing"
             9 -> "kitesurfing"
             10 -> "windsurfing"
             11 -> "skateboarding"
             12 -> "tennis"
             13 -> "table_tennis"
             14 -> "squash"
             15 -> "badminton"
             16 -> "weightlifting"
             17 -> "calisthenics"
             18 -> "elliptical"
             19 -> "pilates"
             20 -> "basketball"
             21 -> "football.soccer"
             22 -> "football.american"
             23 -> "rugby"
             24 -> "volleyball"
             25 -> "water_polo"
             26 -> "horseback_riding"
             27 -> "golf"
             28 -> "yoga"
             29 -> "dancing"
             30 -> "boxing"
             31 -> "fencing"
             // "other" is shared with 36 and the default.
             32 -> "other"
             33 -> "martial_arts"
             34 -> "skiing"
             35 -> "snowboarding"
             36 -> "other"
             187 -> "rowing.machine"
             188 -> "zumba"
             191 -> "baseball"
             192 -> "handball"
             193 -> "hockey"
             // The same name as 193, although toActivityCategoryCode gives 193 and 194 different
             // codes.
             194 -> "hockey"
             195 -> "rock_climbing"
             196 -> "ice_skating"
             272 -> "team_sports"
             307 -> "running.treadmill"
             else -> "other"
         }

    private fun importDailyStepsSchritt(context: Context, c: JSONObject?) {
        try {
            var dateStr: String
            var timezone: String
            var stepc: Int
            val objBody: JSONObject
            var activityArray: JSONArray
            var startDate: Long
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
            var activityDate: LocalDateTime
            // A null response writes nothing.
            if (c != null) {
                if (c.has("body")) {
                    objBody = c.getJSONObject("body")
                    if (objBody.has("activities")) {
                        activityArray = objBody.getJSONArray("activities")
                        for (x in 0 until activityArray.length()) {
                            val c: JSONObject = activityArray.getJSONObject(x)
                            dateStr = c.getString("date")
                            timezone = c.getString("timezone")
                            stepc = c.getInt("steps")

                            activityDate = LocalDate.parse(dateStr, formatter).atStartOfDay()
                            // Midnight of the entry's date in its own timezone, as epoch ms.
                            startDate = activityDate.atZone(ZoneId.of(timezone)).toInstant().toEpochMilli()

                            // Written per entry. An exception ends the loop after the days already
                            // written.
                            DailyStepClient.writeDailySteps(context, startDate, stepc)
                        }
                    }
                }
            }
        } catch (ex: Exception) {
                // The failure is logged, and the days before it remain written.
                Utilities.logError(context, "exception processing json step daily to Schritt: $ex")
        }
    }

        // Maps a Withings workout category to the target category code; 0 means generic.
        private fun toActivityCategoryCode(indexRef: Int): Int =
        when (indexRef) {
            // Several categories share a code: 8 and 10, 17 and 272, plus every category mapped to
            // 0.
            1 -> 1001
            2 -> 1002
            3 -> 13001
            4 -> 11009
            5 -> 13004
            6 -> 11007
            7 -> 14001
            8 -> 14011
            9 -> 14008
            // The same code as 8, while 9 has its own code.
            10 -> 14011
            11 -> 11001
            12 -> 6002
            13 -> 6004
            14 -> 6001
            15 -> 6003
            16 -> 15002
            17 -> 10007
            18 -> 15006
            19 -> 9001
            20 -> 4003
            21 -> 4006
            22 -> 4004
            23 -> 4002
            24 -> 5001
            25 -> 0
            26 -> 11005
            27 -> 3001
            28 -> 9002
            29 -> 8002
            30 -> 7002
            31 -> 0
            32 -> 0
            33 -> 7003
            34 -> 16002
            35 -> 16007
            36 -> 0
            187 -> 15004
            188 -> 0
            191 -> 2001
            192 -> 4005
            193 -> 4001
            194 -> 16006
            195 -> 13002
            196 -> 16004
            // The same code as 17.
            272 -> 10007
            307 -> 15005
            else -> 0
            }
}
