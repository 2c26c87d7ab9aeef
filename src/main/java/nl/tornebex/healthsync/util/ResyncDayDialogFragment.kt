/*
 * Lets the user pick one past day to resynchronize and, after a confirmation alert, stores that
 * day and reschedules syncing. onCreateDialog opens the picker on yesterday and bounds it between
 * the end of yesterday and an earliest day taken from preferences. onDateSet acts only when the
 * tag is "resync_specific_day". There, only the alert's OK button writes the chosen time and calls
 * SyncScheduler.scheduleOnStartup, while Cancel just dismisses the alert.
 */
package nl.tornebex.healthsync.util

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.DatePicker
import androidx.appcompat.view.ContextThemeWrapper
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import java.text.DateFormat
import java.util.Calendar
import nl.tornebex.healthsync.R
import nl.tornebex.healthsync.SyncScheduler

/**
 * Dialog to select a specific day for resynchronization of health data
 */
class ResyncDayDialogFragment : DialogFragment(), DatePickerDialog.OnDateSetListener {
    override fun onCreateDialog(state: Bundle?): Dialog {
        val todayCal = Calendar.getInstance()
        val context = requireContext()
        Utilities.logMessage(context, "resync dialog: get today: ${todayCal.timeInMillis}")

        // Determine yesterday's end-of-day and constrain selection to a max/min within that range
        todayCal.add(Calendar.DAY_OF_YEAR, -1)
        // yesterdayCal refers to the same Calendar as todayCal, not a copy, and its date fields
        // are read before the time is set to 23:59:59.
        val yesterdayCal = todayCal
        val context2 = requireContext()
        Utilities.logMessage(context2, "resync dialog: yesterday: ${todayCal.timeInMillis}")

        val todayYear = yesterdayCal[Calendar.YEAR]
        val todayMonth = yesterdayCal[Calendar.MONTH]
        val todayDay = yesterdayCal[Calendar.DAY_OF_MONTH]

        todayCal[Calendar.HOUR_OF_DAY] = 23
        todayCal[Calendar.MINUTE] = 59
        todayCal[Calendar.SECOND] = 59
        // getMaximum(MILLISECOND) is 999, so the maximum becomes the last millisecond of
        // yesterday.
        todayCal[Calendar.MILLISECOND] = todayCal.getMaximum(Calendar.MILLISECOND)
        val todayMillis = todayCal.timeInMillis
        val context3 = requireContext()
        Utilities.logMessage(context3, "resync dialog: set end of yesterday: ${todayCal.timeInMillis}")

        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val firstSyncTime = prefs.getLong(getString(R.string.first_sync_day), 0L)
        val unlimitedDataSelected = prefs.getBoolean(getString(R.string.unlimited_usage), false)
        // With unlimited usage every day back to the epoch is allowed, and otherwise the limit is
        // 48 hours before the first sync time. An unset first sync day (0) yields a time two days
        // before the epoch.
        var earliestSelectableTime = if (unlimitedDataSelected) 0L else firstSyncTime - 48 * 60 * 60 * 1000
        // This keeps the minimum from passing the maximum, which would happen if the first sync
        // time lay more than 48 hours past the end of yesterday.
        if (earliestSelectableTime > todayCal.timeInMillis) {
            earliestSelectableTime = todayCal.timeInMillis
        }
        val context4 = requireContext()
        Utilities.logMessage(context4, "resync dialog with min: $earliestSelectableTime and max: ${todayCal.timeInMillis}")

        val settingsThemeWrapper = ContextThemeWrapper(requireActivity(), R.style.AppTheme_DatePickerDialog)
        val resyncDay = DatePickerDialog(settingsThemeWrapper, this, todayYear, todayMonth, todayDay)
        resyncDay.datePicker.maxDate = todayMillis

        // Start of the earliest selectable day
        val minDateCal = Calendar.getInstance()
        // The minimum is moved to local midnight of its day, so the whole earliest day stays
        // selectable.
        minDateCal.timeInMillis = earliestSelectableTime
        minDateCal[Calendar.HOUR_OF_DAY] = 0
        minDateCal[Calendar.MINUTE] = 0
        minDateCal[Calendar.SECOND] = 0
        minDateCal[Calendar.MILLISECOND] = 0
        val minDateNoTimezone = minDateCal.timeInMillis
        resyncDay.datePicker.minDate = minDateNoTimezone
        return resyncDay
    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val preferencesEditor = prefs.edit()
        when (tag) {
            "resync_specific_day" -> {
                val context = view.context
                // Only the date comes from the picker and the calendar keeps the current time of
                // day, so the stored millis are not a day start.
                val calendar = Calendar.getInstance()
                calendar[Calendar.YEAR] = year
                calendar[Calendar.MONTH] = month
                calendar[Calendar.DAY_OF_MONTH] = day
                val timeInMillis = calendar.timeInMillis
                // month is zero-based here, so January logs as 0.
                Utilities.logMessage(context, "resync for day: $year-$month-$day")
                val dateToShow = DateFormat.getDateInstance().format(timeInMillis)
                val aad: AlertDialog = AlertDialog.Builder(context).create()
                aad.setMessage(getString(R.string.resync_for_selected_day_message, dateToShow))
                aad.setTitle(getString(R.string.resync_for_selected_day_title))
                aad.setIcon(R.mipmap.ic_launcher)
                // Nothing is saved unless OK is pressed. commit finishes writing before
                // SyncScheduler.scheduleOnStartup is called.
                aad.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok_button_text)) { di: DialogInterface, which: Int ->
                    preferencesEditor.putLong(context.getString(R.string.resync_for_day_in_millis), timeInMillis)
                    preferencesEditor.commit()
                    SyncScheduler.scheduleOnStartup(context)
                }
                aad.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button_text)) { dialog, which -> dialog.dismiss() }
                aad.show()
            }
        }
    }
}
