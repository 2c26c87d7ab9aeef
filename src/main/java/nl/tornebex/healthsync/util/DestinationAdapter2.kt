/*
 * Shows a list of sync destinations as rows, each with a name, an icon and a checkbox, and reports
 * taps to a listener. Each destination is an integer code. onCreateViewHolder inflates a row and
 * wraps it in DestinationViewHolder. That holder's click handler toggles the checkbox, records the
 * row's adapter position in checkedPositions and passes the code at that position to the listener.
 * onBindViewHolder goes through bindDestination, which restores the tick from checkedPositions and
 * picks the label and drawable by the code. The tick is kept in the adapter rather than in the
 * recycled views, so a row scrolled back into view shows the state it had.
 */
package nl.tornebex.healthsync.util

import android.content.Context
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.core.content.res.ResourcesCompat
import nl.tornebex.healthsync.R

/**
 * mDataset holds the destination codes in display order; its size is the item count, and positions
 * index it directly. mContext supplies the strings, drawables and default preferences used while
 * binding. listener is a public var and may be null; while it is null, taps change nothing at all.
 */
class DestinationAdapter2(private val mContext: Context, private val mDataset: Array<Int>, var listener: SelectionListener?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Adapter positions whose checkbox is ticked. Rows are recycled, so the tick cannot live only
     * in the CheckBox; bindDestination copies it back from this set for whatever position a view
     * is showing. The set stores positions rather than codes, so it is tied to the current order
     * of mDataset.
     */
    private val checkedPositions = mutableSetOf<Int>()

    /**
     * Interface for callback to be invoked when row is selected
     */
    interface SelectionListener {
        // Receives the destination code from mDataset, not the row position, once per tap, whether
        // the tap ticked or cleared the box. Only the code is passed, so a listener that needs the
        // on or off state has to keep it itself.
        fun onDestinationSelected(destination: Int)
    }

    /**
     * Holds the views of one row. It is an inner class so that its click handler can reach the
     * adapter's checkedPositions, mDataset and listener.
     */
    inner class DestinationViewHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        val nameView: TextView = v.findViewById(R.id.destination_name)
        val iconView: ImageView = v.findViewById(R.id.destination_icon)
        /**
         * Private and only toggled by onClick; bindDestination reaches the same CheckBox through
         * itemView.findViewById instead of through this field.
         */
        private val checkBox: CheckBox = v.findViewById(R.id.destination_selected)

        init {
            // The whole row is the click target, so a tap anywhere on it toggles the checkbox.
            v.setOnClickListener(this@DestinationViewHolder)
        }

        override fun onClick(v: View) {
            // Without a listener the tap is ignored completely, so the visible tick and
            // checkedPositions cannot drift apart.
            if (listener != null) {
                checkBox.toggle()
                // The set follows the box after the toggle: tapping an unticked row at position 2
                // adds 2, and a second tap removes it again. adapterPosition is read at tap time,
                // so it names the row this holder is bound to now.
                if (checkBox.isChecked) checkedPositions.add(adapterPosition) else checkedPositions.remove(adapterPosition)
                // The set is updated before this call. The listener receives the code at that
                // position, for example 23 when the row bound for health_connect is tapped.
                listener!!.onDestinationSelected(mDataset[adapterPosition])
            }
        }
    }

    /**
     * Fills one holder for one position. The checkbox is set first, from checkedPositions, so a
     * reused view shows the tick of its new row and not the tick of the row it showed before. The
     * name and icon then come from the when on the code; a code without a branch, such as 12 or
     * 27, sets neither.
     */
    fun bindDestination(syncDestinationViewHolder: DestinationViewHolder, position: Int) {
        syncDestinationViewHolder.itemView.findViewById<CheckBox>(R.id.destination_selected).isChecked = position in checkedPositions

        // Each branch pairs a string resource with a drawable. Code 22 is the one branch that
        // reads both ids from preferences, and code 23 is the one branch that takes its icon from
        // a mipmap resource.
        when (mDataset[position]) {
            1 -> {
                syncDestinationViewHolder.nameView.text = mContext.getString(R.string.samsung_health)
                syncDestinationViewHolder.iconView.setImageDrawable(ResourcesCompat.getDrawable(mContext.resources, R.drawable.samsung_health, null))
            }
            2 -> {
                syncDestinationViewHolder.nameView.text = mContext.getString(R.string.google_fit)
                syncDestinationViewHolder.iconView.setImageDrawable(ResourcesCompat.getDrawable(mContext.resources, R.drawable.google_fit, null))
            }
            3 -> {
                syncDestinationViewHolder.nameView.text = mContext.getString(R.string.fitbit)
                syncDestinationViewHolder.iconView.setImageDrawable(ResourcesCompat.getDrawable(mContext.resources, R.drawable.fitbit, null))
            }
            4 -> {
                syncDestinationViewHolder.nameView.text = mContext.getString(R.string.polar)
                syncDestinationViewHolder.iconView.setImageDrawable(ResourcesCompat.getDrawable(mContext.resources, R.drawable.polar_flow, null))}
            5 -> {
                syncDestinationViewHolder.nameView.text = mContext.getString(R.string.garmin)
                syncDestinationViewHolder.iconView.setImageDrawable(ResourcesCompat.getDrawable(mContext.resources, R.drawable.garmin_connect, null))}
            6 -> {
                syncDestinationViewHolder.nameView.text = mContext.getString(R.string.health_mate)
                syncDestinationViewHolder.iconView.setImageDrawable(ResourcesCompat.getDrawable(mContext.resources, R.drawable.health_mate, null))}
            7 -> {
                syncDestinationViewHolder.nameView.text = mContext.getString(R.string.suunto)
                syncDestinationViewHolder.iconView.setImageDrawable(ResourcesCompat.getDrawable(mContext.resources, R.drawable.suunto_rectangle, null))}
            8 -> {
                syncDestinationViewHolder.nameView.text = mContext.getString(R.string.oura)
                syncDestinationViewHolder.iconView.setImageDrawable(ResourcesCompat.getDrawable(mContext.resources, R.drawable.oura, null))}
            9 -> {
                syncDestinationViewHolder.nameView.text = mContext.getString(R.string.inbody)
                syncDestinationViewHolder.iconView.setImageDrawable(ResourcesCompat.getDrawable(mContext.resources, R.drawable.inbody, null))}
            10 -> {
                syncDestinationViewHolder.nameView.text = mContext.getString(R.string.strava)
                syncDestinationViewHolder.iconView.setImageDrawable(ResourcesCompat.getDrawable(mContext.resources, R.drawable.strava, null))}
            11 -> {
                syncDestinationViewHolder.nameView.text = mContext.getString(R.string.fatsecret)
                syncDestinationViewHolder.iconView.setImageDrawable(ResourcesCompat.getDrawable(mContext.resources, R.drawable.fatsecret, null))}
            13 -> {
                syncDestinationViewHolder.nameView.text = mContext.getString(R.string.huawei_health)
                syncDestinationViewHolder.iconView.setImageDrawable(ResourcesCompat.getDrawable(mContext.resources, R.drawable.huawei_health_kit_icon, null))}
            14 -> {
                syncDestinationViewHolder.nameView.text = mContext.getString(R.string.smashrun)
                syncDestinationViewHolder.iconView.setImageDrawable(ResourcesCompat.getDrawable(mContext.resources, R.drawable.smashrun, null))}
            15 -> {
                syncDestinationViewHolder.nameView.text = mContext.getString(R.string.ihealth)
                syncDestinationViewHolder.iconView.setImageDrawable(ResourcesCompat.getDrawable(mContext.resources, R.drawable.ihealth, null))}
            16 -> {
                syncDestinationViewHolder.nameView.text = mContext.getString(R.string.diabetesm)
                syncDestinationViewHolder.iconView.setImageDrawable(ResourcesCompat.getDrawable(mContext.resources, R.drawable.diabetesm, null))}
            17 -> {
                syncDestinationViewHolder.nameView.text = mContext.getString(R.string.runalyze)
                syncDestinationViewHolder.iconView.setImageDrawable(ResourcesCompat.getDrawable(mContext.resources, R.drawable.runalyze, null))}
            18 -> {
                syncDestinationViewHolder.nameView.text = mContext.getString(R.string.google_drive)
                syncDestinationViewHolder.iconView.setImageDrawable(ResourcesCompat.getDrawable(mContext.resources, R.drawable.google_drive, null))}
            19 -> {
                syncDestinationViewHolder.nameView.text = mContext.getString(R.string.huawei_drive)
                syncDestinationViewHolder.iconView.setImageDrawable(ResourcesCompat.getDrawable(mContext.resources, R.drawable.huawei_drive, null))}
            20 -> {
                syncDestinationViewHolder.nameView.text = mContext.getString(R.string.coros)
                syncDestinationViewHolder.iconView.setImageDrawable(ResourcesCompat.getDrawable(mContext.resources, R.drawable.coros, null))}
            21 -> {
                syncDestinationViewHolder.nameView.text = mContext.getString(R.string.schrittmeister)
                syncDestinationViewHolder.iconView.setImageDrawable(ResourcesCompat.getDrawable(mContext.resources, R.drawable.schrittmeister, null))}
            22 -> {
                // Code 22 reads two resource ids saved in the default preferences under the keys
                // named by use_ua_app and use_ua_app_icon, and uses them as a string id and a
                // drawable id. When nothing is saved, the fallbacks are map_my_fitness and
                // mapmyfitness. The two keys are read separately, so one can be set without the
                // other.
                val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext)

                // Get UA App details
                syncDestinationViewHolder.nameView.text = mContext.getString(prefs.getInt(mContext.getString(R.string.use_ua_app), R.string.map_my_fitness))
                syncDestinationViewHolder.iconView.setImageDrawable(ResourcesCompat.getDrawable(mContext.resources, prefs.getInt(mContext.getString(R.string.use_ua_app_icon), R.drawable.mapmyfitness), null))
            }
            23 -> {
                syncDestinationViewHolder.nameView.text = mContext.getString(R.string.health_connect)
                syncDestinationViewHolder.iconView.setImageDrawable(ResourcesCompat.getDrawable(mContext.resources, R.mipmap.health_connect, null))
            }
            24 -> {
                syncDestinationViewHolder.nameView.text = mContext.getString(R.string.moveme)
                syncDestinationViewHolder.iconView.setImageDrawable(ResourcesCompat.getDrawable(mContext.resources, R.drawable.moveme, null))
            }
            25 -> {
                syncDestinationViewHolder.nameView.text = mContext.getString(R.string.medM)
                syncDestinationViewHolder.iconView.setImageDrawable(ResourcesCompat.getDrawable(mContext.resources, R.drawable.medm, null))
            }
            26 -> {
                syncDestinationViewHolder.nameView.text = mContext.getString(R.string.wahoo)
                syncDestinationViewHolder.iconView.setImageDrawable(ResourcesCompat.getDrawable(mContext.resources, R.drawable.wahoo, null))
            }
            28 -> {
                syncDestinationViewHolder.nameView.text = mContext.getString(R.string.intervals)
                syncDestinationViewHolder.iconView.setImageDrawable(ResourcesCompat.getDrawable(mContext.resources, R.drawable.intervals, null))
            }
            29 -> {
                syncDestinationViewHolder.nameView.text = mContext.getString(R.string.survon)
                syncDestinationViewHolder.iconView.setImageDrawable(ResourcesCompat.getDrawable(mContext.resources, R.drawable.survon_logo_square, null))
            }
            30 -> {
                syncDestinationViewHolder.nameView.text = mContext.getString(R.string.selfloops)
                syncDestinationViewHolder.iconView.setImageDrawable(ResourcesCompat.getDrawable(mContext.resources, R.drawable.selfloops_icon_logo, null))
            }
            31 -> {
                syncDestinationViewHolder.nameView.text = mContext.getString(R.string.coachwatts)
                syncDestinationViewHolder.iconView.setImageDrawable(ResourcesCompat.getDrawable(mContext.resources, R.drawable.coachwatts, null))
            }
            32 -> {
                syncDestinationViewHolder.nameView.text = mContext.getString(R.string.trainitall)
                syncDestinationViewHolder.iconView.setImageDrawable(ResourcesCompat.getDrawable(mContext.resources, R.drawable.trainitall, null))
            }

        }
    }


    /**
     * Inflates with attachToRoot false because the RecyclerView attaches the row itself. viewType
     * is not read, so every row shares one layout. The narrower DestinationViewHolder return type
     * is what the cast in onBindViewHolder depends on.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):DestinationViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.sync_destination_selection_row, parent, false)
        return DestinationViewHolder(v)
    }

    /**
     * One row per code: a code listed twice gives two rows, each with its own position and its own
     * tick state.
     */
    override fun getItemCount(): Int = mDataset.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast succeeds because onCreateViewHolder is the only place holders are made, and it
        // always returns a DestinationViewHolder.
        bindDestination(holder as DestinationViewHolder, position)
    }

}
