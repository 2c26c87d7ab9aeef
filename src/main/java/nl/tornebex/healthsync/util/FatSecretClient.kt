/*
 * Connects the app to a FatSecret account with an OAuth 1.0 token exchange, then uses the stored
 * access token to push recent weights to FatSecret and to pull one day's food entries into the
 * app's other sync targets. connect starts a thread that fetches the fs_k value from a separate
 * server and requests a temporary token. Its secret is stored before a Custom Tab or browser opens
 * the authorization page, and requestAccessTokenAsync later trades that token and its verifier for
 * a user access token and secret. Every signed FatSecret request is built by a build*Url method
 * from a params array, a timestamp from fetchServerTime and a signature that signedRequest gets
 * from convertData. The encrypted preferences hold fs_k and the token values, while the default
 * preferences hold the encrypted_fatsecret migration flag and the fatsecret_connection_error flag
 * that several requests set or clear.
 */
package nl.tornebex.healthsync.util

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.health.connect.client.HealthConnectClient
import androidx.preference.PreferenceManager
import app.health.BodyComposition
import app.health.NutritionRecord
import com.samsung.android.sdk.healthdata.HealthDataStore
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.DateFormat
import java.time.Instant
import java.time.ZoneId
import java.util.Arrays
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject
import nl.tornebex.healthsync.R

object FatSecretClient {

    /**
     * Used only to format dateinmillis in log messages, with short date and time styles in
     * English, so the log text stays the same whatever the device language is.
     */
    private val dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.ENGLISH)

    /**
     * Runs the two connect steps off the main thread in a fixed order: fetchApiKey stores fs_k
     * before requestUnauthToken reads it, and the token request runs whatever the key fetch
     * returned. It keeps the Activity because openAuthorizationPage casts its context to Activity
     * in order to start the authorization page.
     */
    internal class FatSecretSetupThread internal constructor(private val activity: Activity) : Thread() {
        override fun run() {
            // Get consumer key from server
            fetchApiKey(activity)

            // Request unauthorized token from FatSecret
            requestUnauthToken(activity)
        }
    }

    /**
     * Second connect step: signs and sends the request-token call, stores the returned token
     * secret in the encrypted preferences, and on HTTP 200 opens the authorization page with the
     * returned token. Every failure path sets fatsecret_connection_error to true instead of
     * throwing.
     */
    private fun requestUnauthToken(context: Context) {
        // requests an unauthorized token
        val settings = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = settings.edit()
        val encryptedsettings = Utilities.getEncryptedPreferences(context)
        val editor2 = encryptedsettings.edit()

        var result: String
        var uri : String?
        var urlConnection: HttpURLConnection
        var consumerKey : String?
        var encrypted = settings.getBoolean(context.getString(R.string.encrypted_fatsecret), false)
        // When encrypted_fatsecret is still false, fs_k is read from the plain preferences and
        // moved into the encrypted store before the flag is set, so the next call takes the first
        // branch.
        if (encrypted) {
            consumerKey = encryptedsettings.getString(context.getString(R.string.fs_k), null)
        }
        else {
            //migrate
            consumerKey = settings.getString(context.getString(R.string.fs_k), null)
            editor.remove(context.getString(R.string.fs_k))
            editor2.putString(context.getString(R.string.fs_k), consumerKey)
            // commit writes synchronously, so the encrypted copy exists before the flag that says
            // it exists is written on the following lines.
            editor2.commit()

            editor.putBoolean(context.getString(R.string.encrypted_fatsecret), true)
            editor.commit()
        }

        // request unauthorized token
        try {
            // buildRequestTokenUrl returns an empty string when no signature could be made;
            // URL("") then throws MalformedURLException, which the catch below turns into a set
            // connection error flag.
            uri = buildRequestTokenUrl(context, consumerKey)
            val url = URL(uri)
            urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.connectTimeout = 3000
            urlConnection.doInput = true
            urlConnection.doOutput = false
            urlConnection.useCaches = false
            urlConnection.requestMethod = "GET"
            urlConnection.connect()

            val resultcode = urlConnection.responseCode
            val resultmessage = urlConnection.responseMessage
            var requesttoken: String? = null
            var tokensecret: String? = null

            // For any status of 400 or higher, the error body is read only for the log, the error
            // flag is set, and the method returns without opening the authorization page.
            if (resultcode >= 400) {
                val errorreader = BufferedReader(InputStreamReader(urlConnection.errorStream))
                val sb = StringBuffer()
                var line: String?
                while (errorreader.readLine().also{ line = it } != null) {
                    sb.append(line)
                }
                result = sb.toString()
                Utilities.writeDebugLog(context, "error fs unauth token req: $resultcode - $result")
                errorreader.close()
                editor.putBoolean(context.getString(R.string.fatsecret_connection_error), true)
                editor.apply()
                return
            } else {
                val readers = BufferedReader(InputStreamReader(urlConnection.inputStream))
                val stringBuilders = StringBuffer()
                var lines: String?
                while (readers.readLine().also{ lines = it } != null) {
                    stringBuilders.append(lines)
                }
                result = stringBuilders.toString()
                readers.close()
                // The body is form-encoded, for example
                // oauth_token=abc&oauth_token_secret=def&oauth_callback_confirmed=true. Bodies of
                // ten characters or fewer are skipped, which leaves requesttoken null.
                if (result.length > 10) {
                    // get token and token secret from token request response
                    val urlparameters = result.split("&").toTypedArray()
                    for (urlp in urlparameters) {
                        // Each pair is split at "=", so "oauth_token=abc" gives ["oauth_token",
                        // "abc"]. Parameter names other than the two token names are ignored.
                        val urlpparameters = urlp.split("=").toTypedArray()
                        if ("oauth_token" == urlpparameters[0]) {
                            requesttoken = urlpparameters[1]
                        } else if ("oauth_token_secret" == urlpparameters[0]) {
                            tokensecret = urlpparameters[1]
                            // requestAccessTokenAsync reads this secret back later, after the user
                            // has authorized, to sign the access-token request.
                            editor2.putString(context.getString(R.string.fatsecret_token_secret), tokensecret)
                            editor2.apply()
                        }
                    }
                }

                // Only an exact 200 clears the error flag and opens the authorization page; any
                // other status below 400 leaves the flag as it was and shows no page.
                if (resultcode == 200) {
                    Utilities.writeDebugLog(context, "fs unauthorized token request result is ok: $resultmessage")
                    editor.putBoolean(context.getString(R.string.fatsecret_connection_error), false)
                    editor.apply()
                    openAuthorizationPage(context, requesttoken)
                }
            }
        } catch (e: Exception) {
            // Network, parsing and URL errors all end here, so a failed connect is visible only
            // through the log and the fatsecret_connection_error flag.
            Utilities.writeDebugLog(context, "error with fs unauthorized token request: $e")
            editor.putBoolean(context.getString(R.string.fatsecret_connection_error), true)
            editor.apply()
        }
    }

    /**
     * Final connect step, called with the token and verifier from the authorization callback. It
     * starts a background thread that exchanges them for the user access token.
     */
    @JvmStatic
    fun requestAccessTokenAsync(context: Context, requestToken: String, verifier: String) {
        // async request of an user access token
        WeakReference(context)
        val encryptedsettings = Utilities.getEncryptedPreferences(context)
        // The temporary token secret stored by requestUnauthToken is read on the calling thread,
        // before the worker thread starts, and is passed in as a parameter.
        val secureTokenSecret = encryptedsettings.getString(context.getString(R.string.fatsecret_token_secret), null)

        val tRequestToken: Thread =
            object : Thread() {
                override fun run() {
                    requestAccessToken(context, requestToken, verifier, secureTokenSecret)
                }
            }

        // Any Throwable that escapes requestAccessToken is logged with its stack trace through
        // handleAccessTokenError rather than ending the process through the default handler.
        tRequestToken.setUncaughtExceptionHandler { t: Thread, e: Throwable ->
            handleAccessTokenError(context, t, e)
        }

        tRequestToken.start()
    }

    /**
     * Only writes the stack trace to the debug log; it changes neither preference flag and sends
     * no broadcast.
     */
    private fun handleAccessTokenError(context: Context, t: Thread, e: Throwable) {
        val errormessage = "exception while requesting FS user access token: "+Utilities.getStackTraceString(e)
        Utilities.writeDebugLog(context, errormessage)
    }

    /**
     * Sends the signed access-token request and stores oauth_token and oauth_token_secret from the
     * response as the user access token and secret in the encrypted preferences. Both sync paths
     * read these values later.
     */
    private fun requestAccessToken(context: Context, requesttoken: String, oauthverifier: String, secureTokenSecret: String?) {
        // stores an user access token in the settings
        var result: String
        var consumerKey: String?
        var items: Array<String>
        var urlpp: Array<String>
        var uri: String?
        var urlConnection: HttpURLConnection

        //needed for the secure shared preferences
        val settings = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = settings.edit()
        val encryptedsettings = Utilities.getEncryptedPreferences(context)
        val editor2 = encryptedsettings.edit()

        // Same one-time move of fs_k into the encrypted preferences as in requestUnauthToken, for
        // the case where the flag is still false.
        val encrypted = settings.getBoolean(context.getString(R.string.encrypted_fatsecret), false)
        if (encrypted) {
            consumerKey = encryptedsettings.getString(context.getString(R.string.fs_k), null)
        }
        else {
            //migrate
            consumerKey = settings.getString(context.getString(R.string.fs_k), null)
            editor.remove(context.getString(R.string.fs_k))
            editor2.putString(context.getString(R.string.fs_k), consumerKey)
            editor2.commit()

            editor.putBoolean(context.getString(R.string.encrypted_fatsecret), true)
            editor.commit()
        }

        // request access token
        try {
            // The signing key is "&" followed by the temporary token secret, unlike the
            // request-token call, which signs with "&" alone.
            uri = buildAccessTokenUrl(context, consumerKey, requesttoken, oauthverifier, secureTokenSecret)
            val url = URL(uri)
            urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.connectTimeout = 3000
            urlConnection.doInput = true
            urlConnection.doOutput = false
            urlConnection.useCaches = false
            urlConnection.requestMethod = "GET"
            urlConnection.connect()

            val resultcode = urlConnection.responseCode

            // A status of 400 or higher sets the error flag and returns early, so the settings
            // broadcast at the end of this method is not sent on this path.
            if (resultcode >= 400) {
                val errorreader = BufferedReader(InputStreamReader(urlConnection.errorStream))
                val sb = StringBuffer()
                var line: String? = null
                while (errorreader.readLine().also { line = it }!= null) {
                    sb.append(line!!)
                }
                result = sb.toString()

                Utilities.writeDebugLog(context, "error fs token request: $result")

                errorreader.close()
                editor.putBoolean(context.getString(R.string.fatsecret_connection_error), true)
                editor.apply()

                return
            } else {
                val readers = BufferedReader(InputStreamReader(urlConnection.inputStream))
                val stringBuilders = StringBuffer()
                var lines: String? = null
                while (readers.readLine().also { lines = it } != null) {
                    stringBuilders.append(lines!!)
                }
                result = stringBuilders.toString()

                readers.close()
                // the response holds the user access token and secret, so only its length is logged
                Utilities.writeDebugLog(context, "fs token request response length: ${result.length}")

                // The response has the same form as the request-token response. Each of the two
                // token values is written with its own apply, and other keys are ignored.
                if (result.length > 10) {
                    // get token and token secret from token request response
                    items =
                        result.split("&").toTypedArray()

                    for (token in items)
                    {
                        urlpp =
                            token.split("=").toTypedArray()

                        if ("oauth_token" == urlpp[0])
                        {
                            val oauthtoken = urlpp[1]
                            editor2.putString(context.getString(R.string.fatsecret_user_access_token), oauthtoken)
                            editor2.apply()
                        }
                        else if ("oauth_token_secret" == urlpp[0]) {
                            val oauthtokensecret = urlpp[1]
                            editor2.putString(
                                context.getString(R.string.fatsecret_user_access_secret),
                                oauthtokensecret
                            )
                            editor2.apply()
                        }
                    }
                }

                val resultmessage = urlConnection.responseMessage

                // Only HTTP 200 clears fatsecret_connection_error; other statuses below 400 still
                // store the tokens but leave the flag unchanged.
                if (resultcode == 200) {
                    Utilities.writeDebugLog(context, "fatsecret user access token request result is ok: $resultmessage")
                    editor.putBoolean(context.getString(R.string.fatsecret_connection_error), false)
                    editor.apply()
                }
            }
        }
        catch (e: Exception) {
            Utilities.writeLog(context, "error with fatsecret user access token request: $e")
            editor.putBoolean(context.getString(R.string.fatsecret_connection_error), true)
            editor.apply()
        }

        // tell the activity to update the connection settings
        val intent=Intent()
        // Sent after success or after a caught exception, but not after the early return above.
        // setPackage limits delivery to receivers in this app.
        intent.action="nl.tornebex.healthsync.FATSECRETCONNECTIONSETTINGSUPDATE"
        intent.setPackage(context.packageName)
        context.sendBroadcast(intent)
    }

    /**
     * Uploads each BodyComposition in list order and returns false as soon as one upload fails; an
     * empty list returns true.
     */
    @JvmStatic
    fun syncWeights(context: Context, weightDataList: List<BodyComposition>): Boolean {
        // syncs weight data to FatSecret
        val settings = PreferenceManager.getDefaultSharedPreferences(context)
        val encryptedsettings = Utilities.getEncryptedPreferences(context)

        var weightsynced: Boolean = true

        // Credentials still in the plain preferences are moved first, so the reads below find them
        // in the encrypted store.
        var encrypted = settings.getBoolean(context.getString(R.string.encrypted_fatsecret), false)
        if (!encrypted) {
            migrateCredentials(context)
        }

        val fstoken = encryptedsettings.getString(context.getString(R.string.fatsecret_user_access_token), null)
        val secret = encryptedsettings.getString(context.getString(R.string.fatsecret_user_access_secret), null)

        for (weightData in weightDataList)
        {
            // stops syncing after the first failure
            if (weightsynced) {
                // Once weightsynced is false, the remaining entries are still iterated but none is
                // sent, so for three entries where the second fails, only two requests are made.
                weightsynced = syncWeightEntry(context, fstoken, secret, weightData.weight, weightData.height, weightData.timestamp)
            }
        }
        return weightsynced

    }

    /**
     * Sends a weight only when its timestamp is later than Utilities.daysAgoInMillis(2); older
     * points count as synced so that they do not stop syncWeights.
     */
    @JvmStatic
    fun syncWeightEntry(context: Context, fstoken: String?, secret: String?, weight: Float, height: Float, timestamp: Long): Boolean {
        // syncs a weight data point to FatSecret
        val weightInstant = Instant.ofEpochMilli(timestamp)

        if (weightInstant.isAfter(Instant.ofEpochMilli(Utilities.daysAgoInMillis(2)))) {
            // The FatSecret date is the day count since 1970-01-01 in the device's time zone, so
            // the same instant can map to different days on devices in different zones. Height is
            // rounded to whole centimetres, for example 178.6 becomes 179.
            val dayssinceepoch = weightInstant.atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay()

            return syncWeightToFatSecret(context, fstoken, secret, weight, height.roundToInt(), dayssinceepoch.toInt())
        }
        else {
            return true // assumes no error if weight is older than 2 days
        }
    }

    /**
     * Fetches the food entries for the day of dateinmillis and hands them to syncNutrition. It
     * returns dateinmillis when records were written and 0 when FatSecret gave no data or an
     * error.
     */
    suspend fun syncNutritionForDay(context: Context, dateinmillis: Long, mstore: HealthDataStore?, googlefitaccount: String?,
                                    googlefitkey: String?, syncsamsunghealth: Boolean, noburnedcalories: Boolean,
                                    syncgooglefit: Boolean, synchealthconnect: Boolean, updateactiveenergy: Boolean): Long
    {
        // requests all nutrition from FS for the given date and stores that in the selected destinations

        val nutritionJsonObject = getNutritionData(context, dateinmillis)

        if (nutritionJsonObject != null)
        {
            return syncNutrition(context, dateinmillis, nutritionJsonObject, mstore, googlefitaccount, googlefitkey, syncsamsunghealth, noburnedcalories, syncgooglefit, synchealthconnect, updateactiveenergy)
        }
        else {
            Utilities.writeLog(context, "no fs nutrition data for ${dateFormat.format(dateinmillis)}")
            return 0L
        }
    }

    /**
     * Turns the food_entries JSON into NutritionRecord objects and writes them to each selected
     * destination in turn. Destinations are independent: one being off does not affect the others.
     */
    private suspend fun syncNutrition(context: Context, dateinmillis: Long, nutritionJsonObject: JSONObject, mstore: HealthDataStore?,
                                      googlefitaccount: String?, googlefitkey: String?, syncsamsunghealth: Boolean,
                                      noburnedcalories: Boolean, syncgooglefit: Boolean, synchealthconnect: Boolean,
                                      updateactiveenergy: Boolean): Long
    {
        val nutritionrecords: MutableList<NutritionRecord> = mutableListOf()

        // Each target flag is read once from the nutrition_sync_direction setting through
        // SyncSettings.isSyncTargetSelected, before any records are built.
        val sync_food_to_intervals_icu = SyncSettings.isSyncTargetSelected(context,
            "nutrition_sync_direction", "intervals_icu" )

        val sync_food_to_survon = SyncSettings.isSyncTargetSelected(context,
            "nutrition_sync_direction", "SURVONMD" )

        val sync_food_to_trainitall = SyncSettings.isSyncTargetSelected(context,
            "nutrition_sync_direction", "TrainItAll")

        val sync_food_to_coachwatts = SyncSettings.isSyncTargetSelected(context,
            "nutrition_sync_direction", "CoachWatts")

        // The expected shape is {"food_entries": {"food_entry": [...]}}. A day without food gives
        // no food_entries object or an empty array.
        val nutritionstring = nutritionJsonObject.optJSONObject("food_entries")
        var food_entry : JSONArray? = null

        if (nutritionstring != null) {
            food_entry = nutritionstring.optJSONArray("food_entry")
            if (food_entry == null) {
                //a single item comes as an object instead of an array
                val item = nutritionstring.optJSONObject("food_entry")
                if (item != null) {
                    val str = "[$item]"
                    // Wrapping the single object as "[...]" and parsing it again lets the loop
                    // below treat one entry the same way as many.
                    food_entry = JSONArray(str)
                }
            }
            if (food_entry != null && food_entry.length() > 0)
            {
                for (i in 0 until food_entry.length()) {
                    val obj = food_entry.getJSONObject(i)

                    Utilities.writeLog(context, "original food time (utc) "+ Instant.ofEpochMilli(dateinmillis))

                    var foodtime: Long
                    var mealtype = 5

                    // Meals are placed at fixed offsets from dateinmillis: breakfast at 8 h, lunch
                    // at 12 h, dinner at 18 h and other at 9 h. For example, lunch adds 12 *
                    // 3600000 = 43200000 ms. The lowercase call makes "Lunch" and "lunch" match
                    // alike, and mealtype stays 5 for other and unknown meals.
                    when (obj.optString("meal", "other").lowercase(Locale.ROOT)) {
                        "breakfast" -> {
                            foodtime = dateinmillis + 8 * 3600000 //add 08:00
                            mealtype = 1
                        }
                        "lunch" -> {
                            foodtime = dateinmillis + 12 * 3600000 //add 12:00
                            mealtype = 2
                        }
                        "dinner" -> {
                            foodtime = dateinmillis + 18 * 3600000 //add 18:00
                            mealtype = 3
                        }
                        "other" -> foodtime = dateinmillis + 9 * 3600000 //add 09:00
                        else -> {
                            Utilities.writeLog(context, "fs unknown meal type: "+obj.optString("meal", "other"))
                            // An unknown meal name keeps dateinmillis itself as its time.
                            foodtime = dateinmillis
                        }
                    }

                    Utilities.writeLog(context, "meal type based food time (utc) "+ Instant.ofEpochMilli(foodtime))

                    //keep recent food times ten or five minutes in the past
                    if (foodtime > System.currentTimeMillis() - 600000 && Utilities.tenMinutesAhead(foodtime, System.currentTimeMillis() - 600000))
                    {
                        // When the meal time is later than ten minutes ago and
                        // Utilities.tenMinutesAhead also agrees, the time is pulled back to ten
                        // minutes before now; otherwise the same test with five minutes is tried.
                        // Times further in the past are kept as they are.
                        foodtime = System.currentTimeMillis() - 600000
                        Utilities.writeLog(context, "ten minutes adaptation food time")
                    }
                    else if (foodtime > System.currentTimeMillis() - 300000 && Utilities.tenMinutesAhead(foodtime, System.currentTimeMillis() - 300000)) {
                        foodtime = System.currentTimeMillis() - 300000
                        Utilities.writeLog(context, "five minutes adaptation food time")
                    }

                    // getString throws JSONException when food_entry_id is missing, and nothing in
                    // this method catches it.
                    val foodEntryId = obj.getString("food_entry_id")
                    Utilities.writeLog(context, "used food time (utc) "+ Instant.ofEpochMilli(foodtime)+" unique id: "+foodEntryId)

                    // The foodtime, the FatSecret entry id and the meal number are passed to
                    // NutritionRecord.
                    val nutritionrecord = NutritionRecord(foodtime, foodEntryId, mealtype)
                    // optDouble also parses numeric strings such as "12.5". A missing or
                    // non-numeric nutrient becomes 0, then a Float.
                    nutritionrecord.fat = obj.optDouble("fat", 0.0).toFloat()
                    nutritionrecord.carbohydrates = obj.optDouble("carbohydrate", 0.0).toFloat()
                    nutritionrecord.cholesterol = obj.optDouble("cholesterol", 0.0).toFloat()
                    nutritionrecord.fiber = obj.optDouble("fiber", 0.0).toFloat()
                    nutritionrecord.calories = obj.optDouble("calories", 0.0).toFloat()
                    nutritionrecord.monounsaturatedFat = obj.optDouble("monounsaturated_fat", 0.0).toFloat()
                    nutritionrecord.polyunsaturatedFat = obj.optDouble("polyunsaturated_fat", 0.0).toFloat()
                    nutritionrecord.saturatedFat = obj.optDouble("saturated_fat", 0.0).toFloat()
                    nutritionrecord.potassium = obj.optDouble("potassium", 0.0).toFloat()
                    nutritionrecord.sodium = obj.optDouble("sodium", 0.0).toFloat()
                    nutritionrecord.protein = obj.optDouble("protein", 0.0).toFloat()
                    nutritionrecord.sugar = obj.optDouble("sugar", 0.0).toFloat()
                    nutritionrecord.mealName = obj.optString("food_entry_name", "")
                    nutritionrecord.notes = obj.optString("food_entry_description", "")

                    nutritionrecords.add(nutritionrecord)
                }
            } else {
                Utilities.writeLog(context, "empty fs food entry array for ${dateFormat.format(dateinmillis)}")
            }
        }
        else {
            Utilities.writeLog(context, "no fs food entries for ${dateFormat.format(dateinmillis)}")
        }

        // Returning 0 here means no destination is called for a day with no parsed entries.
        if (nutritionrecords.isEmpty()) {
            //no food recorded on this day
            return 0L
        }

        // add nutrition records to the selected destinations
        if (syncsamsunghealth && mstore != null) {
            // The Samsung store is used only when its sync is enabled and a HealthDataStore was
            // passed in.
            SamsungHealthSync.insertNutritionList(context, mstore, nutritionrecords)
        }
        // The account and key are Fitbit's (DayRecordStore). If either is null it is skipped.
        if (syncgooglefit && googlefitaccount != null && googlefitkey != null) {
            // The day is saved before its entries; both calls need the account and key to be
            // non-null.
            DayRecordStore.saveNutritionDay(context, googlefitaccount, googlefitkey, dateinmillis)
            DayRecordStore.saveNutritionEntries(context,googlefitaccount,googlefitkey,nutritionrecords)
        }
        if (synchealthconnect) {
            val hcClient = HealthConnectClient.getOrCreate(context)
            // The Health Connect client is created on each call, and all records for the day are
            // written in one writeNutrition call.
            HealthConnectWriter(context).writeNutrition(hcClient, nutritionrecords)
        }

        if (sync_food_to_intervals_icu) {
            //send the sum of the consumed calories
            var sumofkcal = 0.0
            for (record in nutritionrecords) {
                sumofkcal += record.calories.toDouble()
            }

            // Only the day's calorie total is sent, rounded to whole kcal; for example, 812.4 +
            // 400.3 = 1212.7 is sent as 1213.
            val kcal: Int = sumofkcal.roundToInt()

            IntervalsIcuSync.uploadActiveEnergy(context, activeEnergy = kcal.toFloat(), dateTime = dateinmillis)
        }

        if (sync_food_to_survon) {
            // First group by timestamp
            val groupedByTimestamp = nutritionrecords.groupBy { it.timestamp }

            // Now aggregate each group into a single record
            val totals = groupedByTimestamp.map { (timestamp, records) ->

                NutritionRecord(timestamp, records.first().id, records.first().servings).apply {
                    // Entries with the same timestamp, such as two lunch items at 12:00, are
                    // merged into one record whose nutrients are summed; 300 and 200 kcal become
                    // 500 kcal. The id and servings are taken from the first record in the group.
                    fat = records.sumOf { it.fat.toDouble() }.toFloat()
                    carbohydrates = records.sumOf { it.carbohydrates.toDouble() }.toFloat()
                    cholesterol = records.sumOf { it.cholesterol.toDouble() }.toFloat()
                    fiber = records.sumOf { it.fiber.toDouble() }.toFloat()
                    calories = records.sumOf { it.calories.toDouble() }.toFloat()
                    monounsaturatedFat = records.sumOf { it.monounsaturatedFat.toDouble() }.toFloat()
                    polyunsaturatedFat = records.sumOf { it.polyunsaturatedFat.toDouble() }.toFloat()
                    saturatedFat = records.sumOf { it.saturatedFat.toDouble() }.toFloat()
                    potassium = records.sumOf { it.potassium.toDouble() }.toFloat()
                    sodium = records.sumOf { it.sodium.toDouble() }.toFloat()
                    protein = records.sumOf { it.protein.toDouble() }.toFloat()
                    sugar = records.sumOf { it.sugar.toDouble() }.toFloat()
                    // Duplicate names are dropped before joining, so "Soup", "Bread", "Soup"
                    // become "Soup, Bread".
                    mealName = records.map { it.mealName }.distinct().joinToString(", ")
                    notes = records.map { it.notes }.distinct().joinToString(", ")
                }
            }

            SurvonSync.syncNutritionList(context, totals, "fat_secret", updateactiveenergy)
        }

        if (sync_food_to_trainitall) {
            // This target and the next receive the range from dateinmillis to
            // Utilities.getEndOfDay(dateinmillis) along with the unmerged record list.
            ActivityWriter.syncNutritionHistory(context,dateinmillis,Utilities.getEndOfDay(dateinmillis),nutritionrecords,updateactiveenergy)
        }

        if (sync_food_to_coachwatts) {
            CoachWattsSync.syncNutrition(context,dateinmillis,Utilities.getEndOfDay(dateinmillis),nutritionrecords)
        }

        // The returned day timestamp tells syncNutritionForDay's caller that records were found; 0
        // is returned only when none were.
        return dateinmillis
    }

    /**
     * Opens the FatSecret authorize page for the temporary token, in a Custom Tab when
     * Utilities.getCustomTabsPackage finds a provider and otherwise through a plain VIEW intent.
     */
    private fun openAuthorizationPage(context: Context, requesttoken: String?) {
        // launch the authorize request url
        val activity: Activity = context as Activity
        var intent: Intent
        var uri: Uri

        try {
            val customTabsIntent =
                CustomTabsIntent.Builder().build()
            val uritolaunch =
                "https://authentication.fatsecret.com/oauth/authorize?oauth_token=$requesttoken"
            val packageName = Utilities.getCustomTabsPackage(activity)
            if (packageName == null) {
                try {
                    uri = Uri.parse(uritolaunch)
                    intent = Intent(Intent.ACTION_VIEW, uri)
                    // NO_HISTORY keeps the page out of the back stack, and NEW_TASK lets a
                    // background thread start it.
                    intent.flags = (Intent.FLAG_ACTIVITY_NO_HISTORY
                            or Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    // Device has no app that handles URL intent
                    activity.runOnUiThread {
                    // The dialog is built on the UI thread through runOnUiThread, because this
                    // method runs on the setup thread.
                    val builder = AlertDialog.Builder(
                        activity,
                        R.style.AlertDialogMaterialStyle
                    )
                    builder.setIcon(R.mipmap.ic_launcher)
                    builder.setTitle(activity.getString(R.string.problem_webbrowser_missing_title))
                    builder.setMessage(activity.getString(R.string.problem_webbrowser_missing_explanation))
                    builder.setPositiveButton(
                        activity.getString(R.string.ok_button_text)
                    ) { dialog, _ ->
                        val alertDialog = dialog as AlertDialog
                        Utilities.dismissDialog(activity, alertDialog)
                    }
                    val alert = builder.create()
                    alert.show()
                    }
                }
            } else {
                // Custom Tab is available, launch it
                customTabsIntent.intent.setPackage(packageName)
                // The Custom Tab gets the same flags as the plain browser intent and is tied to
                // the package that was found.
                customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK)
                customTabsIntent.launchUrl(
                    activity,
                    Uri.parse(uritolaunch)
                )
            }
        } catch (e: Exception) {
            // Any other launch failure is only logged, so the connect flow then stops with no
            // token exchange.
            Utilities.writeDebugLog(context, "get oauth verifier exception: $e")
        }
    }

    /**
     * Returns the timestamp used for oauth_timestamp, in seconds, taken from a separate time
     * server. Every failure returns 0, which then goes into the signed parameters as is.
     */
    private fun fetchServerTime(context: Context): Long
    {
        var mimeType: String?

        // fetch unix time from server
        mimeType = "text/plain"
        try {
            val uri = URL("https://server.example/fatsecret-time")
            val urlConnection = uri.openConnection() as HttpURLConnection

            urlConnection.doInput = true
            urlConnection.doOutput = false
            urlConnection.useCaches = false
            urlConnection.connectTimeout = 5000
            urlConnection.requestMethod = "GET"
            urlConnection.setRequestProperty("Content-Type", "$mimeType")
            //add authorization header
            urlConnection.setRequestProperty(
                "Authorization",
                "YOUR_AUTHORIZATION_VALUE"
            )

            urlConnection.connect()

            val resultcode = urlConnection.responseCode

            // For statuses of 400 or higher, the error body is read only so that it can be logged.
            if (resultcode >= 400) {
                val inputStream: InputStream? = urlConnection.errorStream
                val inputStreamReader = InputStreamReader(inputStream)
                val bufferedReader = BufferedReader(inputStreamReader)
                var stringBuilder = StringBuilder()
                var httpresponseline: String? = null
                while (bufferedReader.readLine().also { httpresponseline = it } != null) {
                    stringBuilder.append(httpresponseline)
                }
                bufferedReader.close()
                inputStreamReader.close()

                val errorinresponse = stringBuilder.toString()
                Utilities.writeDebugLog(context, "httpresult error for fs time request: $errorinresponse")

                return 0L
            } else {
                // Only status 201 counts as success; any other status below 400 returns 0.
                if (resultcode == 201) {
                    val inputStream: InputStream? = urlConnection.inputStream
                    val inputStreamReader = InputStreamReader(inputStream)
                    val bufferedReader = BufferedReader(inputStreamReader)
                    val fstime = bufferedReader.readLine()
                    bufferedReader.close()
                    inputStreamReader.close()
                    Utilities.writeDebugLog(context, "httpresult is ok for fs time request")

                    // The first response line is divided by 1000, so a line of 5000 gives 5. A
                    // non-numeric line throws NumberFormatException, which the catch below turns
                    // into 0.
                    val fstimeinunix = fstime.toLong()/1000

                    return fstimeinunix
                } else {
                    Utilities.writeDebugLog(context, "httpresult not ok for fs time: $resultcode")
                    return 0L
                }
            }
        }
        catch (e: Exception) {
            Utilities.writeDebugLog(context, "get fs time failed: $e")
        }

        return 0L
    }

    /**
     * Starts the connect flow on FatSecretSetupThread, so the network calls run off the calling
     * thread.
     */
    fun connect(activity: Activity) {
        // starts the connect flow
        PreferenceManager.getDefaultSharedPreferences(activity)

        // Turn on a thread
        val setupThread = FatSecretSetupThread(activity)

        // Any Throwable escaping either connect step is logged through handleUnauthTokenError
        // instead of going to the default handler.
        setupThread.uncaughtExceptionHandler =
            Thread.UncaughtExceptionHandler { t, e -> handleUnauthTokenError(activity, t, e) }

        setupThread.start()
    }

    /**
     * Logs the stack trace with writeLog; no preference flag is changed here.
     */
    private fun handleUnauthTokenError(activity: Activity, t: Thread, e: Throwable) {
        val errormessage = "exception while requestion unauth FS token: "+Utilities.getStackTraceString(e)
        Utilities.writeLog(activity, errormessage)
    }

    /**
     * Builds the OAuth 1.0 base string as method, encoded URL and encoded sorted parameters joined
     * with "&", for example GET&https%3A%2F%2F...&format%3Djson%26oauth_nonce%3D... The signing
     * itself is done by convertData with the given key.
     */
    fun signedRequest(
        context: Context,
        key: String,
        httpMethod: String?,
        url: String?,
        params: Array<String>
    ): String {
        // the signature is calculated by the server
        val paramString = joinParams(arrayOf(httpMethod, urlEncode(url), urlEncode(sortAndJoin(params))), "&")
        // convertData returns null after an HTTP error and "" after other failures, and both are
        // caught by the blank check below.
        val sign = convertData(context, key, paramString)

        if (sign.isNullOrBlank()) {
            return ""
        }

        // The signature is percent-encoded so that it can be added to the query string directly.
        // An empty return tells every build*Url method that signing failed.
        return urlEncode(sign)
    }

    /**
     * Builds the signed request-token URL. The signing key is "&" alone because no token secret
     * exists yet at this step.
     */
    fun buildRequestTokenUrl(
        context: Context,
        consumerKey: String?
    ): String {
        val params = requestTokenParams(context, consumerKey)
        val requestTokenUrl =
            "https://authentication.fatsecret.com/oauth/request_token"
        val httpMethod = "GET"

        // The list is copied so that oauth_signature can be added after signing: the signature
        // covers only the parameters that existed before it.
        val paramsList: MutableList<String> = ArrayList(params.asList())

        // Calculating signature
        val sign = signedRequest(context, "&", httpMethod, requestTokenUrl, paramsList.toTypedArray())
        // Generate signed URL
        if (sign.isBlank()) {
            return ""
        }

        paramsList.add(
            "oauth_signature=$sign"
        )

        val requestUrl = StringBuilder("https://authentication.fatsecret.com/oauth/request_token")
        // The query is the sorted parameters plus the signature, joined with "&". Values are not
        // encoded again here, so the callback value keeps its percent-encoding.
        requestUrl.append("?").append(sortAndJoin(paramsList.toTypedArray()))

        return requestUrl.toString()
    }

    /**
     * Builds the signed food_entries.get URL for one day, signed with "&" followed by the user
     * access secret. It returns "" when signing fails, and fetchNutritionJson checks for that.
     */
    fun buildNutritionUrl(
        context: Context,
        consumerKey: String?,
        fstoken: String?,
        secret: String?,
        dayssinceepoch: Int
    ): String {
        val params = nutritionParams(context, consumerKey, fstoken, dayssinceepoch)
        val nutritionUrl =
            "https://platform.fatsecret.com/rest/server.api"
        val httpMethod = "GET"

        val paramsList: MutableList<String> = ArrayList(params.asList())

        // Calculating signature
        val sign = signedRequest(context, "&" + secret, httpMethod, nutritionUrl, paramsList.toTypedArray())
        // Generate signed URL
        if (sign.isBlank()) {
            return ""
        }

        paramsList.add(
            "oauth_signature=$sign"
        )

        val requestUrl = StringBuilder("https://platform.fatsecret.com/rest/server.api")
        requestUrl.append("?").append(sortAndJoin(paramsList.toTypedArray()))

        return requestUrl.toString()
    }

    /**
     * Builds the signed access-token URL from the temporary token and verifier, signed with "&"
     * followed by the temporary token secret. It returns "" when signing fails.
     */
    fun buildAccessTokenUrl(
        context: Context,
        consumerKey: String?,
        oauthToken: String,
        oauthVerifier: String,
        secret: String?,
    ): String
    {
        val params = accessTokenParams(context, consumerKey, oauthToken, oauthVerifier)
        val accessTokenUrl =
            "https://authentication.fatsecret.com/oauth/access_token"
        val httpMethod = "GET"

        val paramsList: MutableList<String> = ArrayList(params.asList())

        // Calculating signature
        val sign = signedRequest(context, "&" + secret, httpMethod, accessTokenUrl, paramsList.toTypedArray())
        if (sign.isBlank()) {
            return ""
        }

        // Generate signed URL
        paramsList.add(
            "oauth_signature=$sign"
        )

        val requestUrl = StringBuilder("https://authentication.fatsecret.com/oauth/access_token")
        requestUrl.append("?").append(sortAndJoin(paramsList.toTypedArray()))

        return requestUrl.toString()
    }

    /**
     * Builds the signed weight.update URL for one day, signed with "&" followed by the user access
     * secret. It returns "" when signing fails.
     */
    fun buildWeightUrl(
        context: Context,
        consumerKey: String?,
        fstoken: String?,
        secret: String?,
        weight_in_kg: Float,
        height_in_cm: Int,
        dayssinceepoch: Int
    ): String {
        // build weight sync URL
        // round to one decimal place to prevent precision issues which result in errors
        val roundedWeight: Float =
            ((10 * weight_in_kg).roundToInt() / 10.0).toFloat()
        // Rounding to one decimal: 72.46 kg becomes 724.6, then 725 after roundToInt, then 72.5.
        // The rounded value is what gets signed and sent.
        val params = weightParams(
            context,
            consumerKey,
            fstoken,
            roundedWeight,
            height_in_cm,
            dayssinceepoch
        )
        val weightUrl =
            "https://platform.fatsecret.com/rest/server.api"
        val httpMethod = "GET"

        val paramsList: MutableList<String> = ArrayList(params.asList())

        // Calculating signature
        val sign = signedRequest(context, "&" + secret, httpMethod, weightUrl, paramsList.toTypedArray())
        // Generate signed URL
        if (sign.isBlank()) {
            // signature could not be generated
            return ""
        } else {
            paramsList.add("oauth_signature=$sign")
        }

        val requestUrl = StringBuilder("https://platform.fatsecret.com/rest/server.api")
        requestUrl.append("?").append(sortAndJoin(paramsList.toTypedArray()))

        return requestUrl.toString()
    }

    /**
     * Percent-encodes a string for the OAuth base string. URLEncoder writes a space as "+" and
     * leaves "*" as is, so these are then rewritten; for example "a b*" becomes "a%20b%2A". A
     * literal "+" was already encoded as %2B, so the first replace does not touch it. Null gives
     * "".
     */
    fun urlEncode(str: String?): String {
        try {
            if (str != null) {
                return URLEncoder.encode(str, "utf-8").replace("+", "%20").replace("!", "%21")
                    .replace("*", "%2A").replace("\\", "%27").replace("(", "%28").replace(")", "%29")
            }
            else
                return ""
        } catch (e: UnsupportedEncodingException) {
            // UTF-8 is always available on the JVM, so this wrap into an unchecked exception only
            // keeps the signature free of a checked exception.
            throw RuntimeException(e.message, e)
        }
    }

    /**
     * Nine parameters for food_entries.get, with date as days since the epoch. Each call asks
     * fetchServerTime for a new timestamp and makes a new 10-character nonce.
     */
    fun nutritionParams(
        context: Context,
        consumerKey: String?,
        fstoken: String?,
        days_since_epoch: Int
    ): Array<String> {
        // nutrition sync URL parameters
        return arrayOf<String>(
            "oauth_consumer_key=$consumerKey",
            "oauth_token=$fstoken",
            "oauth_signature_method=HMAC-SHA1",
            "oauth_timestamp=" + fetchServerTime(context),
            "oauth_nonce=" + Utilities.randomString(10),
            "oauth_version=1.0",
            "method=food_entries.get",
            "format=json",
            "date=$days_since_epoch"
        )
    }

    /**
     * The callback value is written already percent-encoded; signedRequest encodes the whole
     * parameter string again, so in the base string its "%" becomes "%25".
     */
    fun requestTokenParams(
        context: Context,
        consumerKey: String?
    ): Array<String> {
        // request token URL parameters
        return arrayOf<String>(
            "oauth_consumer_key=$consumerKey",
            "oauth_callback=nl.tornebex.healthsync%3A%2F%2Ffatsecret",
            "oauth_signature_method=HMAC-SHA1",
            "oauth_timestamp=" + fetchServerTime(context),
            "oauth_nonce=" + Utilities.randomString(10),
            "oauth_version=1.0"
        )
    }

    /**
     * Adds oauth_verifier from the authorization step to the usual OAuth fields. The nonce here
     * has 11 characters, while the other parameter builders use 10.
     */
    fun accessTokenParams(
        context: Context,
        consumerKey: String?,
        oauthToken: String,
        oauthVerifier: String
    ): Array<String> {
        return arrayOf<String>(
            "oauth_consumer_key=$consumerKey",
            "oauth_token=$oauthToken",
            "oauth_signature_method=HMAC-SHA1",
            "oauth_timestamp=" + fetchServerTime(context),
            "oauth_nonce=" + Utilities.randomString(11),
            "oauth_version=1.0",
            "oauth_verifier=$oauthVerifier"
        )
    }

    /**
     * Returns 11 parameters when height_in_cm is positive and 10 when it is not, so that a zero
     * height is never sent as current_height_cm=0.
     */
    fun weightParams(
        context: Context,
        consumerKey: String?,
        fstoken: String?,
        weight_in_kg: Float,
        height_in_cm: Int,
        dayssinceepoch: Int
    ): Array<String> {
        // weight sync URL parameters
        if (height_in_cm > 0) {
            return arrayOf<String>(
                "oauth_consumer_key=$consumerKey",
                "oauth_token=$fstoken",
                "oauth_signature_method=HMAC-SHA1",
                "oauth_timestamp=" + fetchServerTime(context),
                "oauth_nonce=" + Utilities.randomString(10),
                "oauth_version=1.0",
                "method=weight.update",
                "current_weight_kg=$weight_in_kg",
                "format=json",
                "date=$dayssinceepoch",
                "current_height_cm=$height_in_cm"
            )
        } else {
            return arrayOf<String>(
                "oauth_consumer_key=$consumerKey",
                "oauth_token=$fstoken",
                "oauth_signature_method=HMAC-SHA1",
                "oauth_timestamp=" + fetchServerTime(context),
                "oauth_nonce=" + Utilities.randomString(10),
                "oauth_version=1.0",
                "method=weight.update",
                "current_weight_kg=$weight_in_kg",
                "format=json",
                "date=$dayssinceepoch"
            )
        }
    }

    /**
     * Asks a separate server to turn the base string into a signature, with the key and data sent
     * as the request headers key2 and data. It returns the response body on 200, null for statuses
     * of 400 or higher, and "" for other statuses or exceptions.
     */
    private fun convertData(context: Context, key2: String?, paramString: String?): String? {
        // let the server convert the parameter string into a signature
        var mimeType: String?

        mimeType = "text/plain"
        try {
            val uri = URL("https://server3.example/fatsecret-convert")
            val urlConnection = uri.openConnection() as HttpURLConnection

            urlConnection.doInput = true
            urlConnection.doOutput = false
            urlConnection.useCaches = false
            urlConnection.connectTimeout = 5000
            urlConnection.requestMethod = "GET"
            urlConnection.setRequestProperty("Content-Type", "$mimeType")
            //add authorization header
            urlConnection.setRequestProperty(
                "Authorization",
                "YOUR_AUTHORIZATION_VALUE"
            )
            // Both values travel as headers rather than as a body, which matches doOutput being
            // false for this GET request.
            urlConnection.setRequestProperty("key2",key2)
            urlConnection.setRequestProperty("data", paramString)

            urlConnection.connect()

            val resultcode = urlConnection.responseCode

            if (resultcode >= 400) {
                val inputStream: InputStream? = urlConnection.errorStream
                val inputStreamReader = InputStreamReader(inputStream)
                val bufferedReader = BufferedReader(inputStreamReader)
                val stringBuilder = StringBuilder()
                var httpresponseline: String? = null
                while (bufferedReader.readLine().also { httpresponseline = it } != null) {
                    stringBuilder.append(httpresponseline)
                }
                bufferedReader.close()
                inputStreamReader.close()

                val errorinresponse = stringBuilder.toString()
                Utilities.writeDebugLog(context, "httpresult error for fs convert request: $errorinresponse")

                return null
            } else {
                // Lines of the body are joined without separators, so a signature split over
                // several lines comes back as one string.
                if (resultcode == 200) {
                    val inputStream: InputStream? = urlConnection.inputStream
                    val inputStreamReader = InputStreamReader(inputStream)
                    val bufferedReader = BufferedReader(inputStreamReader)
                    val stringBuilder = StringBuilder()
                    var convertedlist: String? = null
                    while (bufferedReader.readLine().also { convertedlist = it } != null) {
                        stringBuilder.append(convertedlist)
                    }
                    bufferedReader.close()
                    inputStreamReader.close()
                    Utilities.writeDebugLog(context, "httpresult is ok for fs convert request")

                    val encoded: String? = stringBuilder.toString()

                    return encoded
                } else {
                    Utilities.writeDebugLog(context, "httpresult not ok for fs convert: $resultcode")
                    return ""
                }
            }
        } catch (e: java.lang.Exception) {
            Utilities.writeDebugLog(context, "get fs convert failed: $e")
            // The empty string and the null above both make signedRequest return "", so callers
            // cannot tell the two failures apart.
            return ""
        }
    }

    /**
     * Moves the access token, access secret and fs_k from the default preferences into the
     * encrypted ones and then sets encrypted_fatsecret, so that callers run it only while that
     * flag is false.
     */
    @JvmStatic
    fun migrateCredentials(context: Context) {
        //Moves the FatSecret credentials from the normal shared preferences to the secure preferences

        val settings = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = settings.edit()

        val encryptedsettings = Utilities.getEncryptedPreferences(context)
        val editor2 = encryptedsettings.edit()

        val fstokenplain = settings.getString(context.getString(R.string.fatsecret_user_access_token), null)
        val fstokensecretplain = settings.getString(context.getString(R.string.fatsecret_user_access_secret), null)
        val fscki = settings.getString(context.getString(R.string.fs_k), null)

        editor.remove(context.getString(R.string.fatsecret_user_access_token))
        editor.remove(context.getString(R.string.fatsecret_user_access_secret))
        editor.remove(context.getString(R.string.fs_k))

        editor2.putString(context.getString(R.string.fatsecret_user_access_token), fstokenplain)
        editor2.putString(context.getString(R.string.fatsecret_user_access_secret), fstokensecretplain)
        editor2.putString(context.getString(R.string.fs_k), fscki)

        // The encrypted values are committed first and the plain removals and flag last, so the
        // flag is written only after the encrypted copies exist.
        editor2.commit()

        editor.putBoolean(context.getString(R.string.encrypted_fatsecret), true)
        editor.commit()
    }

    /**
     * Joins the elements in order with the separator between neighbours: ["GET","a","b"] with "&"
     * gives "GET&a&b". An empty array gives "", and a null element is appended as the text null,
     * as StringBuffer does.
     */
    fun joinParams(params: Array<out String?>, separator: String?): String {
        // joins the strings with the separator between them
        val len = params.size
        val stringBuilder = StringBuffer()
        for (index in 0 until len) {
            if (index > 0) {
                stringBuilder.append(separator)
            }

            stringBuilder.append(params[index])
        }
        return stringBuilder.toString()
    }

    /**
     * Sorts a copy of the "name=value" strings by plain string order and joins them with "&", so
     * ["oauth_version=1.0","format=json"] gives "format=json&oauth_version=1.0". The caller's
     * array keeps its order.
     */
    fun sortAndJoin(params: Array<String>): String {
        // sorts parameters in an array alphabetically and joins them
        val stringArraySize = params.size
        val stringArrayCopy = Arrays.copyOf(params, stringArraySize)
        Arrays.sort(stringArrayCopy)
        val paramString = joinParams(stringArrayCopy, "&")

        return paramString
    }

    /**
     * First connect step: fetches fs_k from a separate server and stores it only in the encrypted
     * preferences. It returns true only after a 202 response with a non-empty body.
     */
    private fun fetchApiKey(context: Context): Boolean {
        var mimeType: String?

        // fetch FatSecret api key from server
        val encryptedsettings = Utilities.getEncryptedPreferences(context)
        val editor2 = encryptedsettings.edit()

        mimeType = "text/plain"
        try {
            val uri = URL("https://server.example/fatsecretck")
            val urlConnection = uri.openConnection() as HttpURLConnection

            urlConnection.doInput = true
            urlConnection.doOutput = false
            urlConnection.useCaches = false
            urlConnection.connectTimeout = 5000
            urlConnection.requestMethod = "GET"
            urlConnection.setRequestProperty("Content-Type", "$mimeType")

            //add authorization header
            urlConnection.setRequestProperty(
                "Authorization",
                "YOUR_AUTHORIZATION_VALUE"
            )

            urlConnection.connect()

            val resultcode = urlConnection.responseCode

            // Only 202 counts as success here, unlike 201 for the time server and 200 for the
            // convert server.
            if (resultcode == 202) {
                val inputStream: InputStream? = urlConnection.inputStream
                val inputStreamReader = InputStreamReader(inputStream)
                val bufferedReader = BufferedReader(inputStreamReader)
                val stringBuilder = StringBuilder()
                var fsresponseline: String? = null
                while (bufferedReader.readLine().also { fsresponseline = it } != null) {
                    stringBuilder.append(fsresponseline)
                }
                bufferedReader.close()
                inputStreamReader.close()

                val fsString = stringBuilder.toString()

                if (fsString.length == 0) {
                    Utilities.writeLog(context, "key check error, empty string ")

                    return false
                }

                // Only the first five characters go to the debug log; the full value is kept only
                // in the encrypted store.
                val fsStringLimited = fsString.substring(0, 5)
                Utilities.writeDebugLog(context, "key check: $fsStringLimited")

                //needed for the secure shared preferences
                val settings = PreferenceManager.getDefaultSharedPreferences(context)
                val editor = settings.edit()

                //remove in normal settings first
                if (settings.contains(context.getString(R.string.fs_k))) {
                    editor.remove(context.getString(R.string.fs_k))
                }

                //in secure settings
                editor2.putString(context.getString(R.string.fs_k), fsString)
                editor2.apply()

                // encrypted_fatsecret is set on success, so later readers of fs_k skip the
                // migration branch.
                editor.putBoolean(context.getString(R.string.encrypted_fatsecret), true)
                editor.commit()

                return true
            } else if (resultcode == 404) {
                //no key available
                Utilities.writeDebugLog(context, "httpresult says no for fs ck: $resultcode")

                // A 404 reply means no key is available, and it is only logged at debug level;
                // other statuses and exceptions also return false.
                return false
            } else
            {
                Utilities.writeDebugLog(context, "httpresult not ok for fs ck: $resultcode")

                return false
            }
        }
        catch (e: Exception) {
            Utilities.writeDebugLog(context, "get fs ck failed: $e")
        }

        return false
    }

    /**
     * Reads the user access token and secret and converts dateinmillis to days since the epoch in
     * the device's time zone before fetching.
     */
    private fun getNutritionData(context: Context, dateinmillis: Long): JSONObject?
    {
        // requests the nutrition data from FatSecret for the given date
        val encryptedsettings = Utilities.getEncryptedPreferences(context)
        val access_token  = encryptedsettings.getString(context.getString(R.string.fatsecret_user_access_token), null)
        val access_secret  = encryptedsettings.getString(context.getString(R.string.fatsecret_user_access_secret), null)

        return fetchNutritionJson(context, access_token, access_secret, Instant.ofEpochMilli(dateinmillis).atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay().toInt())
    }

    /**
     * Fetches the food_entries.get response for one day and returns the parsed JSON object, or
     * null on a signing failure, an HTTP error, a FatSecret error object or an exception.
     */
    private fun fetchNutritionJson(context: Context, fstoken: String?, secret: String?, dayssinceepoch: Int): JSONObject?
    {
        // performs the nutrition sync
        //needed for the secure shared preferences
        val settings = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = settings.edit()
        val encryptedsettings = Utilities.getEncryptedPreferences(context)

        val consumerKey  = encryptedsettings.getString(context.getString(R.string.fs_k), null)

        try {
            // get nutrition data from FS
            val uri = buildNutritionUrl(context, consumerKey, fstoken, secret, dayssinceepoch)
            // A blank URL means convertData gave no signature, so no request is sent.
            if (uri.isBlank()) {
                //signature creation failed
                return null
            }
            // the url holds the access token, so it is not logged
            Utilities.writeDebugLog(context, "sync nutrition from fs: "+dayssinceepoch)

            val url = URL(uri)
            val urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.connectTimeout = 3000
            urlConnection.doInput = true
            urlConnection.doOutput = false
            urlConnection.useCaches = false
            urlConnection.requestMethod = "GET"
            urlConnection.connect()

            val resultcode = urlConnection.responseCode

            var result: String
            var jsonObject: JSONObject?

            if (resultcode >= 400) {
                val errorreader = BufferedReader(InputStreamReader(urlConnection.errorStream))
                val sb = StringBuffer()
                var line: String?
                while (errorreader.readLine().also { line = it } != null) {
                    sb.append(line)
                }
                result = sb.toString()
                Utilities.writeDebugLog(context, "error fs nutrition day fs request: $result")
                errorreader.close()
                return null
            } else {
                val readers = BufferedReader(InputStreamReader(urlConnection.inputStream))
                val stringBuilders = StringBuffer()
                var lines: String?
                while (readers.readLine().also { lines = it } != null) {
                    stringBuilders.append(lines)
                }
                readers.close()
                result = stringBuilders.toString()

                Utilities.writeDebugLog(context, "fs nutrition sync response: $result")

                jsonObject = JSONObject(result)

                // A response with an error member sets fatsecret_connection_error with a
                // synchronous commit and returns null, so syncNutritionForDay logs no data and
                // returns 0.
                if (jsonObject.has("error"))
                {
                    jsonObject.getJSONObject("error")

                    // set fatsecret_connection_error to true
                    editor.putBoolean(context.getString(R.string.fatsecret_connection_error), true)
                    editor.commit()

                    return null
                }

                return jsonObject
            }
        } catch (e: Exception) {
            Utilities.writeLog(context, "exception with nutrition day fs sync: $e")
            return null
        }
    }

    /**
     * Uploads one weight for one day and returns true when FatSecret accepted it. A JSON error
     * counts as failure only when its code is 9, which also sets fatsecret_connection_error; other
     * error codes still return true.
     */
    fun syncWeightToFatSecret(context: Context, fstoken: String?, secret: String?, weight_in_kg: Float, height_in_cm: Int, dayssinceepoch: Int): Boolean
    {
        //needed for the secure shared preferences
        val settings = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = settings.edit()
        val encryptedsettings = Utilities.getEncryptedPreferences(context)

        var encrypted = settings.getBoolean(context.getString(R.string.encrypted_fatsecret), false)
        if (!encrypted) {
            migrateCredentials(context)
        }
        var consumerKey = encryptedsettings.getString(context.getString(R.string.fs_k), null)

        try {
            val uri = buildWeightUrl(context, consumerKey, fstoken, secret, weight_in_kg, height_in_cm, dayssinceepoch)
            // A blank URL means the signature could not be made, so false is returned without any
            // request.
            if (uri.isNotBlank()) {
                // build URL worked, upload weight to FatSecret
                Utilities.writeLog(context, "sync weight to fs: $dayssinceepoch")
                val url = URL(uri)
                val urlConnection = url.openConnection() as HttpURLConnection
                urlConnection.connectTimeout = 3000
                urlConnection.doInput = true
                urlConnection.doOutput = false
                urlConnection.useCaches = false
                urlConnection.requestMethod = "GET"
                urlConnection.connect()

                val resultcode = urlConnection.responseCode

                var result: String
                var jsonObject: JSONObject
                if (resultcode >= 400) {
                    val errorreader =
                        BufferedReader(InputStreamReader(urlConnection.errorStream))
                    val sb = StringBuffer()
                    var line: String?
                    while (errorreader.readLine().also { line = it } != null) {
                        sb.append(line)
                    }
                    result = sb.toString()

                    Utilities.writeDebugLog(context, "error fs weight sync to fs request: $result")

                    errorreader.close()

                    return false
                } else {
                    val readers = BufferedReader(InputStreamReader(urlConnection.inputStream))
                    val stringBuilders = StringBuffer()
                    var lines: String?
                    while (readers.readLine().also { lines = it } != null) {
                        stringBuilders.append(lines)
                    }
                    result = stringBuilders.toString()
                    readers.close()

                    Utilities.writeDebugLog(context, "fs weight sync response: $result")

                    jsonObject = JSONObject(result)

                    // optInt gives 0 when code is missing, so only an error object with code 9
                    // sets the flag here.
                    if (jsonObject.has("error") && jsonObject.getJSONObject("error").optInt("code") == 9) {
                        // set fatsecret_connection_error to true
                        editor.putBoolean(
                            context.getString(R.string.fatsecret_connection_error),
                            true
                        )
                        editor.commit()

                        return false
                    }

                    readers.close()
                    // Closing the reader a second time has no effect, and true is returned for any
                    // 2xx or 3xx response without an error code of 9.
                    return true
                }
            }
            else {
                //signature creation failed
                return false
            }
        } catch (e: java.lang.Exception) {
            Utilities.writeLog(context, "exception during weight to fs sync: $e")
            return false
        }
    }
}
