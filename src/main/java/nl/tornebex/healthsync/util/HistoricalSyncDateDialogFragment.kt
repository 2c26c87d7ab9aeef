/*
 * Shows a date picker for choosing the start or the end of the historical sync period, picked by
 * the fragment tag, and stores the chosen day in the default shared preferences. onCreateDialog
 * seeds the picker from the saved values, falling back to derived defaults, and caps it at 24
 * hours before now. onDateSet stores the picked day and keeps the start from passing the end by
 * moving the other bound when the two would cross. It then updates the settings screen's date
 * labels and enables the historical-sync switch. A pick is stored only when the tag is
 * "historical_data_start_date" or "historical_data_end_date".
 */
package nl.tornebex.healthsync.util

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.DatePicker
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import java.text.DateFormat
import java.util.Calendar
import nl.tornebex.healthsync.R
import androidx.appcompat.view.ContextThemeWrapper

/**
 * Dialog to enter historical sync start or end date
 */
class HistoricalSyncDateDialogFragment : DialogFragment(), DatePickerDialog.OnDateSetListener {
    override fun onCreateDialog(state: Bundle?): Dialog {
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // If no last synced day is saved, it defaults to the first sync day minus 86400000 ms (one
        // day). If the first sync day is unset too, it defaults to now, giving 24 hours ago.
        var mostHistoricalDay = preferences.getLong(getString(R.string.most_historical_day_to_be_synced), 0L)
        val lastDayHistoricalDataSynced = preferences.getLong(getString(R.string.last_day_historical_data_synced), preferences.getLong(getString(R.string.first_sync_day), System.currentTimeMillis()) - 86400000L)
        // A start of 0 means none is saved yet, so the start defaults to 365 days (31536000000 ms)
        // before the last synced day.
        if (mostHistoricalDay == 0L) {
            mostHistoricalDay = lastDayHistoricalDataSynced - 31536000000L
        }
        val year: Int
        val month: Int
        val day: Int
        // The start tag seeds from the earliest day, and any other tag seeds from the last synced
        // day. The Calendar MONTH field is zero-based, as DatePickerDialog expects.
        if ("historical_data_start_date" == tag) {
            val mostHistoricalDate = Calendar.getInstance()
            mostHistoricalDate.timeInMillis = mostHistoricalDay
            year = mostHistoricalDate[Calendar.YEAR]
            month = mostHistoricalDate[Calendar.MONTH]
            day = mostHistoricalDate[Calendar.DAY_OF_MONTH]
        } else {
            val lastHistoricalDate = Calendar.getInstance()
            lastHistoricalDate.timeInMillis = lastDayHistoricalDataSynced
            year = lastHistoricalDate[Calendar.YEAR]
            month = lastHistoricalDate[Calendar.MONTH]
            day = lastHistoricalDate[Calendar.DAY_OF_MONTH]
        }
        val settingsThemeWrapper = ContextThemeWrapper(requireActivity(), R.style.AppTheme_DatePickerDialog)
        val resyncDay = DatePickerDialog(settingsThemeWrapper, this, year, month, day)
        // The latest selectable moment is 24 hours before now, so today cannot be picked.
        resyncDay.datePicker.maxDate = System.currentTimeMillis() - 86400000L
        return resyncDay
    }

    /**
     * The views are looked up in the host activity, and the label updates below rely on them being
     * present there.
     */
    override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val preferencesEditor = preferences.edit()
        val tvStartDate = requireActivity().findViewById<TextView>(R.id.tv_historical_sync_start_date)
        val tvEndDate = requireActivity().findViewById<TextView>(R.id.tv_historical_sync_end_date)
        val tvAlreadySynced = requireActivity().findViewById<TextView>(R.id.tv_already_synced_historical_period)
        val swEnableHistoricalSync = requireActivity().findViewById<SwitchCompat>(R.id.sw_historical_sync_enabled)
        when (tag) {
            "historical_data_start_date" -> {
                // The calendar starts from now and only its date is replaced, so it keeps the
                // current time of day. The value stored is the one passed through
                // Utilities.toStartOfDay, while the labels format the unconverted time.
                val mostHistoricalDate = Calendar.getInstance()
                mostHistoricalDate[Calendar.YEAR] = year
                mostHistoricalDate[Calendar.MONTH] = month
                mostHistoricalDate[Calendar.DAY_OF_MONTH] = day
                val timeInMillis = Utilities.toStartOfDay(mostHistoricalDate.timeInMillis)
                preferencesEditor.putLong(getString(R.string.most_historical_day_to_be_synced), timeInMillis)
                // commit writes synchronously, so the new start is saved before the crossing check
                // reads the preferences again.
                preferencesEditor.commit()
                if (tvStartDate != null) {
                    tvStartDate.text = DateFormat.getDateInstance().format(mostHistoricalDate.timeInMillis)
                    val lastDayHistoricalDataSynced = preferences.getLong(getString(R.string.last_day_historical_data_synced), 0L)
                    // If the new start lies after the saved end, the end and its original copy
                    // both move to the new start day. A missing end reads as 0, so any pick
                    // passes. Because the picked time keeps the current time of day, picking the
                    // saved end day itself also passes and rewrites the end to that day's start.
                    if (mostHistoricalDate.timeInMillis > lastDayHistoricalDataSynced) {
                        preferencesEditor.putLong(getString(R.string.last_day_historical_data_synced), timeInMillis)
                        preferencesEditor.putLong(getString(R.string.original_last_day_historical_data_synced), timeInMillis) // same as last day synced
                        preferencesEditor.commit()
                        tvEndDate!!.text = DateFormat.getDateInstance().format(mostHistoricalDate.timeInMillis)
                        tvAlreadySynced.text = ""
                    }
                }
                // The switch is enabled after any start pick, whether or not the labels were
                // found.
                swEnableHistoricalSync.isEnabled = true
            }
            "historical_data_end_date" -> {
                val lastHistoricalDate = Calendar.getInstance()
                lastHistoricalDate[Calendar.YEAR] = year
                lastHistoricalDate[Calendar.MONTH] = month
                lastHistoricalDate[Calendar.DAY_OF_MONTH] = day
                val timeInMillis = Utilities.toStartOfDay(lastHistoricalDate.timeInMillis)
                // Every end pick writes the same day to both the last synced day and its original
                // copy.
                preferencesEditor.putLong(getString(R.string.last_day_historical_data_synced), timeInMillis)
                preferencesEditor.putLong(getString(R.string.original_last_day_historical_data_synced), timeInMillis)
                preferencesEditor.commit()
                if (tvEndDate != null) {
                    tvEndDate.text = DateFormat.getDateInstance().format(lastHistoricalDate.timeInMillis)
                    tvAlreadySynced.text = ""
                    val mostHistoricalDay = preferences.getLong(getString(R.string.most_historical_day_to_be_synced), 0L)
                    // If the new end precedes the saved start, the start moves to the same day. A
                    // saved start of 0 (none) never triggers this.
                    if (lastHistoricalDate.timeInMillis < mostHistoricalDay) {
                        preferencesEditor.putLong(getString(R.string.most_historical_day_to_be_synced), timeInMillis)
                        preferencesEditor.commit()
                        tvStartDate!!.text = DateFormat.getDateInstance().format(lastHistoricalDate.timeInMillis)
                    }
                }
                swEnableHistoricalSync.isEnabled = true
            }
        }
    }
}
