package nl.tornebex.healthsync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.format.DateUtils
import androidx.preference.PreferenceManager
import app.health.db.ActivityRegistration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import nl.tornebex.healthsync.util.GarminDataHelper
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.Utilities

class PackageUpdatedReceiver : BroadcastReceiver() {
  override fun onReceive(
    context: Context,
    intent: Intent,
  ) {
    if (intent.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
      // the app is updated to a new version: do things related to the update

      val prefs = PreferenceManager.getDefaultSharedPreferences(context)
      val prefsEditor = prefs.edit()
      val prevStore = prefs.getInt(context.getString(R.string.current_app_store), 0)
      // store the previous app store
      prefsEditor.putInt(context.getString(R.string.previous_app_store), prevStore)
      // reset the app store update warning flag since this is the first run of the new version
      prefsEditor.putBoolean(context.getString(R.string.already_warned_for_app_store_update_issue), false)
      // reset app update required flag since app has been updated
      prefsEditor.putBoolean(context.getString(R.string.app_update_required), false)
      // set api open id
      prefsEditor.putString(context.getString(R.string.hh_rest_api_open_id), "update-ok")
      // save update time
      prefsEditor.putLong(context.getString(R.string.last_app_update_time), System.currentTimeMillis())
      prefsEditor.commit()

      // initialize the app for the update
      Utilities.initializeApp(context)
      Utilities.logMessage(
        context,
        "updated app: " + Utilities.getAppLabel(context, context.packageName) +
          " app store: " + Utilities.getAppStore(context) + " previous store: " + prevStore,
      )

      // do some required maintenance
      Utilities.resetSyncState(context, false)
      Utilities.cleanupOldData(context)
      Utilities.updateNotifications(context)
      ActivityHelper.onAppUpdated(context)
      SyncSettings.prepareSync(context)

      // clear tokens
      SyncSettings.clearTokens(context)
      SyncSettings.resetSyncSource(context, "fitbit")
      SyncSettings.resetSyncSource(context, "oura")

      SyncSettings.migrateLegacySettings(context)
      if (SyncSettings.isSyncDirection(
          context,
          "water_sync_direction",
          "garmin",
        )
      ) {
        // water data from Garmin: clear the water sync direction
        SyncSettings.clearSyncDirection(
          context,
          "water_sync_direction",
        )
      }

      if (!prefs.contains(context.getString(R.string.first_sync_with_intraday_data))) {
        // only if first sync with intraday data has not been done before and steps data comes from Fitbit and is synced to Google Fit
        if (SyncSettings.isSyncDirection(
            context,
            "steps_sync_direction",
            "fitbit",
          ) &&
          SyncSettings.isSyncDirectionMatching(
            context,
            "steps_sync_direction",
            "google_fit",
          )
        ) {
          prefsEditor.putBoolean(context.getString(R.string.first_sync_with_intraday_data), true)
          prefsEditor.commit()
        }
      }

      if ("6" == prefs.getString(context.getString(R.string.pref_sync_frequency_key), null)) {
        // older values are no longer valid; change to default value
        prefsEditor.putString(
          context.getString(R.string.pref_sync_frequency_key),
          context.getString(R.string.pref_sync_frequency_default),
        )
        prefsEditor.commit()
      }

      if (!prefs.getBoolean(context.getString(R.string.suunto_activity_read_write), false)) {
        SyncSettings.prepareSync(context)
        // Suunto read actvities not previously enabled
        // update to read and write activities
        SyncSettings.enableActivityReadWrite(context, "suunto")
        prefsEditor.putBoolean(context.getString(R.string.suunto_activity_read_write), true)
        prefsEditor.apply()
      }
      if (!prefs.getBoolean(context.getString(R.string.strava_activity_read_write), false)) {
        SyncSettings.prepareSync(context)
        // Strava read actvities not previously enabled
        // update to read and write activities
        SyncSettings.enableActivityReadWrite(context, "strava")
        prefsEditor.putBoolean(context.getString(R.string.strava_activity_read_write), true)
        prefsEditor.apply()
      }
      if (!prefs.getBoolean(context.getString(R.string.polar_support_hr_read), false)) {
        SyncSettings.prepareSync(context)
        // Polar support heart rate read
        SyncSettings.enableHeartRateRead(context, "polar")
        prefsEditor.putBoolean(context.getString(R.string.polar_support_hr_read), true)
        prefsEditor.apply()
      }
      if (!prefs.getBoolean(context.getString(R.string.fitbit_support_os_read), false)) {
        SyncSettings.prepareSync(context)
        // Oxygen saturation (blood oxygen) is now supported for Fitbit
        // update Fitbit os read sync direction
        SyncSettings.enableOsRead(context, "fitbit")
        prefsEditor.putBoolean(context.getString(R.string.fitbit_support_os_read), true)
        prefsEditor.apply()
      }
      if (!prefs.getBoolean(context.getString(R.string.fatsecret_nutrition_read_support), false)) {
        SyncSettings.prepareSync(context)
        // FatSecret supports nutrition read
        // update FatSecret sync direction
        SyncSettings.enableNutritionRead(context, "fat_secret")
        prefsEditor.putBoolean(context.getString(R.string.fatsecret_nutrition_read_support), true)
        prefsEditor.apply()
      }
      if (!prefs.getBoolean(context.getString(R.string.gf_nutrition_read_only_support), false)) {
        SyncSettings.prepareSync(context)
        // GF supports nutrition read (read only)
        // update Google Fit sync direction
        SyncSettings.enableNutritionRead(context, "google_fit")
        prefsEditor.putBoolean(context.getString(R.string.gf_nutrition_read_only_support), true)
        prefsEditor.apply()
        // for read nutrition from Google Fit set the nutrition sync direction as well
        SyncSettings.setSyncDirection(context, "nutrition_sync_direction", "google_fit")
      }
      if (!prefs.getBoolean(context.getString(R.string.oura_activity_read_support), false)) {
        SyncSettings.prepareSync(context)
        // Oura supports activities read
        // update Oura sync direction
        SyncSettings.enableActivityRead(context, "oura")
        prefsEditor.putBoolean(context.getString(R.string.oura_activity_read_support), true)
        prefsEditor.apply()
      }
      if (!prefs.getBoolean(context.getString(R.string.coros_activity_read_write), false)) {
        SyncSettings.prepareSync(context)
        // Coros supports activities read and write
        // update Coros direction
        SyncSettings.enableActivityReadWrite(context, "coros")
        prefsEditor.putBoolean(context.getString(R.string.coros_activity_read_write), true)
        prefsEditor.apply()
      }
      if (!prefs.getBoolean(context.getString(R.string.room_respiration_support), false)) {
        SyncSettings.prepareSync(context)
        // respiration data read/write to Health Connect support added
        // update Garmin and Health Connect sync direction
        SyncSettings.enableRespirationRead(context, "garmin")
        SyncSettings.enableHealthConnectRespiration(context, "health_connect")
        prefsEditor.putBoolean(context.getString(R.string.room_respiration_support), true)
        prefsEditor.apply()
      }
      if (!prefs.getBoolean(context.getString(R.string.room_temperature_support), false)) {
        SyncSettings.prepareSync(context)
        // temperature data read/write to Health Connect support added
        // update Fitbit, Garmin, Oura and Health Connect sync direction
        SyncSettings.enableTemperatureRead(context, "fitbit")
        SyncSettings.enableTemperatureRead(context, "garmin")
        SyncSettings.enableTemperatureRead(context, "oura")
        SyncSettings.enableHealthConnectTemperature(context, "health_connect")
        prefsEditor.putBoolean(context.getString(R.string.room_temperature_support), true)
        prefsEditor.apply()
      }

      // adjust sync directions:
      SyncSettings.setDefaultSyncDirection(
        context,
        "steps_sync_direction",
        "steps_sync_direction",
      )
      SyncSettings.setDefaultSyncDirection(
        context,
        "activities_sync_direction",
        "activities_sync_direction",
      )
      SyncSettings.clearSyncDirection(
        context,
        "initialization_sync_direction",
      )

      // save current verification key for the updated app
      val syncPrefsEditor = Utilities.getSyncPreferences(context).edit()
      syncPrefsEditor.putString(context.getString(R.string.verification_key), Utilities.getVerificationKey(context))
      syncPrefsEditor.commit()

      GlobalScope.launch(Dispatchers.IO) {
        // reset activities and daily data if Garmin is in use
        if (SyncSettings.isSourceInUse(context, "garmin")) {
          GarminDataHelper.resetActivities(context)
          GarminDataHelper.resetDailyData(context)
        }
      }

      if (!prefs.getBoolean(context.getString(R.string.updated_activity_filter_previously), false)) {
        // not updated previously; store the filter values in the new indoor and outdoor filters settings
        // case walking activities outdoor
        var withGpsSetting = prefs.getBoolean(context.getString(R.string.filter_sync_walking_activities), true)
        prefsEditor.putBoolean(context.getString(R.string.filter_sync_walking_activities_with_gps), withGpsSetting)
        prefsEditor.putBoolean(context.getString(R.string.filter_sync_walking_activities_without_gps), withGpsSetting)
        // case running activities
        withGpsSetting = prefs.getBoolean(context.getString(R.string.filter_sync_running_activities), true)
        prefsEditor.putBoolean(context.getString(R.string.filter_sync_running_activities_with_gps), withGpsSetting)
        prefsEditor.putBoolean(context.getString(R.string.filter_sync_running_activities_without_gps), withGpsSetting)
        // case biking activities
        withGpsSetting = prefs.getBoolean(context.getString(R.string.filter_sync_biking_activities), true)
        prefsEditor.putBoolean(context.getString(R.string.filter_sync_biking_activities_with_gps), withGpsSetting)
        prefsEditor.putBoolean(context.getString(R.string.filter_sync_biking_activities_without_gps), withGpsSetting)
        // mark that the activity filter was updated
        prefsEditor.putBoolean(context.getString(R.string.updated_activity_filter_previously), true)
        prefsEditor.commit()
      }

      // if not marked yet, perform changes to support intervals data access
      if (!prefs.getBoolean(context.getString(R.string.update_intervals_data_access), false)) {
        SyncSettings.enableIntervalsAccess(context)
        // set marker to prevent repetition of update
        prefsEditor.putBoolean(context.getString(R.string.update_intervals_data_access), true)
        prefsEditor.apply()
      }

      // give registrations without an end time an end time three hours after the start
      GlobalScope.launch(Dispatchers.IO) {
        val dao = HSDatabase.getInstance(context).activityRegistrationDao()
        val activities = dao.all
        for (activity in activities) {
          if (activity.endTime == null) {
            val endTime = activity.startTime + (3 * DateUtils.HOUR_IN_MILLIS)
            val updatedActivity = ActivityRegistration(activity.startTime, endTime, activity.activityID)
            dao.insert(updatedActivity)
          }
        }
      }
    }
  }

  companion object
}
