/*
 * Shows an array of integer source codes as list rows, each with a name and an icon chosen per
 * code, and keeps a set of ticked codes. A tap on a row asks SourceSelectionListener whether that
 * code may be selected. If it may, the checkbox flips, the set is updated and the listener is
 * notified; otherwise a conflict Snackbar appears. Binding reads the same set back, so ticks
 * follow codes rather than recycled views.
 */
package nl.tornebex.healthsync.util

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar

import androidx.core.content.res.ResourcesCompat

import nl.tornebex.healthsync.R

/**
 * rootView anchors the conflict Snackbar and mDataset's order fixes row order. listener is a var,
 * so it can be replaced or cleared after construction, and while it is null, taps do nothing.
 */
class SyncSourceAdapter(
    private val mContext: Context,
    private val rootView: View,
    private val mDataset: Array<Int>,
    var listener: SourceSelectionListener?,
    private val hideCheckBoxes: Boolean
) : RecyclerView.Adapter<SyncSourceAdapter.SourceViewHolder>() {

    /**
     * Holds codes taken from mDataset, not row indices, so rows with equal codes share one check
     * state. With mDataset [2, 5, 2], ticking row 0 adds 2, and row 2 then binds checked too.
     */
    private val checkedSources = HashSet<Int>()

    /**
     * In this adapter both methods receive a source code read from mDataset, not a row position,
     * despite the parameter name.
     */
    interface SourceSelectionListener {
        // Called only after the checkbox has toggled and checkedSources has been updated.
        fun onSourceSelected(position: Int)
        // Returning false leaves the checkbox and checkedSources unchanged and shows the conflict
        // Snackbar instead.
        fun canSelectSource(position: Int): Boolean
    }

    /**
     * Inner so it can reach the adapter's listener, mDataset and checkedSources; the child views
     * are looked up once per inflated row.
     */
    inner class SourceViewHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        /**
         * These ids must exist in sync_source_selection_row, or construction fails at these
         * non-null properties.
         */
        private val nameView: TextView = v.findViewById(R.id.source_name)
        private val iconView: ImageView = v.findViewById(R.id.source_icon)
        private val checkBox: CheckBox = v.findViewById(R.id.source_selected)

        init {
            // The whole row is the click target, so a tap anywhere on it runs onClick.
            v.setOnClickListener(this)
        }

        val icon: ImageView
            get() = iconView
        val name: TextView
            get() = nameView
        val checkbox: CheckBox
            get() = checkBox

        /**
         * The holder's current adapter position indexes mDataset, so both the permission check and
         * the stored code use the code this row is bound to when tapped.
         */
        override fun onClick(v: View) {
            // With no listener set, the tap is ignored: no toggle, no set change and no Snackbar.
            listener?.let {
                if (it.canSelectSource(mDataset[absoluteAdapterPosition])) {
                    // toggle() runs first, so isChecked below already holds the new value: an
                    // unchecked row becomes checked and its code is added.
                    checkBox.toggle()
                    // HashSet add and remove are no-ops for a code already present or absent, but
                    // unticking one of several rows with the same code clears the shared entry.
                    if (checkBox.isChecked) checkedSources.add(mDataset[absoluteAdapterPosition])
                    else checkedSources.remove(mDataset[absoluteAdapterPosition])
                    listener!!.onSourceSelected(mDataset[adapterPosition])
                } else {
                    showConflictSnackbar()
                }
            }
        }

    }

    /**
     * LENGTH_INDEFINITE never times out, so the message stays until the OK action below dismisses
     * it or it is otherwise removed.
     */
    private fun showConflictSnackbar() {
        // Snackbar.make searches for a suitable parent starting from rootView and throws if it
        // finds none, so rootView must be in an attached hierarchy.
        val snackbar =
            Snackbar.make(
                rootView,
                mContext.getString(R.string.steps_multi_source_conflict),
                Snackbar.LENGTH_INDEFINITE
            )
        snackbar.setTextColor(Color.WHITE)
        snackbar.setAction(mContext.getString(R.string.ok_button_text)) {
            dismissSnackbar(
                snackbar,
                it
            )
        }
        snackbar.setActionTextColor(mContext.resources.getColor(R.color.background_color))
        val view = snackbar.view
        view.setBackgroundColor(mContext.resources.getColor(R.color.colorPrimary))
        // The lookup runs on the Snackbar's own view, so this id must match the message TextView
        // of the Snackbar layout.
        val textView = view.findViewById<TextView>(R.id.snackbar_text)
        textView.maxLines = 20 // to make sure the full message is visible
        snackbar.show()
    }

    /**
     * Runs from the OK action; after dismissal, a later refused tap builds a fresh Snackbar.
     */
    private fun dismissSnackbar(snackbar: Snackbar, view: View) {
        snackbar.dismiss()
    }

    /**
     * Every row uses one layout whatever the viewType, and it is inflated with attachToRoot false
     * because RecyclerView attaches holders itself, while parent still supplies layout params.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SourceViewHolder {
        // create a new view
        val syncSourceRow = LayoutInflater.from(parent.context)
            .inflate(R.layout.sync_source_selection_row, parent, false)
        return SourceViewHolder(syncSourceRow)
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount(): Int = mDataset.size

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(syncSourceViewHolder: SourceViewHolder, position: Int) {
        // Visibility is set in both branches on every bind. Hiding affects display only: taps
        // still toggle the checkbox and update checkedSources.
        if (hideCheckBoxes) {
            syncSourceViewHolder.checkbox.visibility = View.GONE
        } else {
            syncSourceViewHolder.checkbox.visibility = View.VISIBLE
        }
        // Holders are reused for other rows, so the tick is reset from checkedSources on each
        // bind; without this, a recycled row would keep the previous row's tick. Setting isChecked
        // does not call onClick, so binding never notifies the listener.
        syncSourceViewHolder.checkbox.isChecked = checkedSources.contains(mDataset[position])
        // Each code selects a name string and an icon drawable, both loaded by resource id, with a
        // null theme passed to getDrawable. Codes without a branch, such as 12, leave the name and
        // icon as an earlier bind of the same holder set them.
        when (mDataset[position]) {
            1 -> {
                syncSourceViewHolder.name.text = mContext.getString(R.string.samsung_health)
                syncSourceViewHolder.icon.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        mContext.resources,
                        R.drawable.samsung_health,
                        null
                    )
                )
            }

            2 -> {
                syncSourceViewHolder.name.text = mContext.getString(R.string.google_fit)
                syncSourceViewHolder.icon.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        mContext.resources,
                        R.drawable.google_fit,
                        null
                    )
                )
            }

            3 -> {
                syncSourceViewHolder.name.text = mContext.getString(R.string.fitbit)
                syncSourceViewHolder.icon.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        mContext.resources,
                        R.drawable.fitbit,
                        null
                    )
                )
            }

            4 -> {
                syncSourceViewHolder.name.text = mContext.getString(R.string.polar)
                syncSourceViewHolder.icon.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        mContext.resources,
                        R.drawable.polar_flow,
                        null
                    )
                )
            }

            5 -> {
                syncSourceViewHolder.name.text = mContext.getString(R.string.garmin)
                syncSourceViewHolder.icon.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        mContext.resources,
                        R.drawable.garmin_connect,
                        null
                    )
                )
            }

            6 -> {
                syncSourceViewHolder.name.text = mContext.getString(R.string.health_mate)
                syncSourceViewHolder.icon.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        mContext.resources,
                        R.drawable.health_mate,
                        null
                    )
                )
            }

            7 -> {
                syncSourceViewHolder.name.text = mContext.getString(R.string.suunto)
                syncSourceViewHolder.icon.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        mContext.resources,
                        R.drawable.suunto_rectangle,
                        null
                    )
                )
            }

            8 -> {
                syncSourceViewHolder.name.text = mContext.getString(R.string.oura)
                syncSourceViewHolder.icon.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        mContext.resources,
                        R.drawable.oura,
                        null
                    )
                )
            }

            9 -> {
                syncSourceViewHolder.name.text = mContext.getString(R.string.inbody)
                syncSourceViewHolder.icon.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        mContext.resources,
                        R.drawable.inbody,
                        null
                    )
                )
            }

            10 -> {
                syncSourceViewHolder.name.text = mContext.getString(R.string.strava)
                syncSourceViewHolder.icon.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        mContext.resources,
                        R.drawable.strava,
                        null
                    )
                )
            }

            11 -> {
                syncSourceViewHolder.name.text = mContext.getString(R.string.fatsecret)
                syncSourceViewHolder.icon.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        mContext.resources,
                        R.drawable.fatsecret,
                        null
                    )
                )
            }

            // Codes jump from 11 to 13 here; 12 has no branch.
            13 -> {
                syncSourceViewHolder.name.text = mContext.getString(R.string.huawei_health)
                syncSourceViewHolder.icon.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        mContext.resources,
                        R.drawable.huawei_health_kit_icon,
                        null
                    )
                )
            }

            14 -> {
                syncSourceViewHolder.name.text = mContext.getString(R.string.smashrun)
                syncSourceViewHolder.icon.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        mContext.resources,
                        R.drawable.smashrun,
                        null
                    )
                )
            }

            15 -> {
                syncSourceViewHolder.name.text = mContext.getString(R.string.ihealth)
                syncSourceViewHolder.icon.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        mContext.resources,
                        R.drawable.ihealth,
                        null
                    )
                )
            }

            16 -> {
                syncSourceViewHolder.name.text = mContext.getString(R.string.diabetesm)
                syncSourceViewHolder.icon.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        mContext.resources,
                        R.drawable.diabetesm,
                        null
                    )
                )
            }

            17 -> {
                syncSourceViewHolder.name.text = mContext.getString(R.string.runalyze)
                syncSourceViewHolder.icon.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        mContext.resources,
                        R.drawable.runalyze,
                        null
                    )
                )
            }

            18 -> {
                syncSourceViewHolder.name.text = mContext.getString(R.string.google_drive)
                syncSourceViewHolder.icon.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        mContext.resources,
                        R.drawable.google_drive,
                        null
                    )
                )
            }

            19 -> {
                syncSourceViewHolder.name.text = mContext.getString(R.string.huawei_drive)
                syncSourceViewHolder.icon.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        mContext.resources,
                        R.drawable.huawei_drive,
                        null
                    )
                )
            }

            20 -> {
                syncSourceViewHolder.name.text = mContext.getString(R.string.coros)
                syncSourceViewHolder.icon.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        mContext.resources,
                        R.drawable.coros,
                        null
                    )
                )
            }

            21 -> {
                syncSourceViewHolder.name.text = mContext.getString(R.string.schrittmeister)
                syncSourceViewHolder.icon.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        mContext.resources,
                        R.drawable.schrittmeister,
                        null
                    )
                )
            }

            // This is the one code whose name and icon are configurable: both resource ids are
            // read from default SharedPreferences under keys that are themselves string resources.
            22 -> {
                val preferences = PreferenceManager.getDefaultSharedPreferences(mContext)
                // When no int is stored under the key, the map_my_fitness id is used. A stored
                // value is used directly as a string resource id, so it must be valid in this
                // build, or getString throws Resources.NotFoundException.
                val stringId =
                    preferences.getInt(mContext.getString(R.string.use_ua_app), R.string.map_my_fitness)
                syncSourceViewHolder.name.text = mContext.getString(stringId)
                // Same pattern for the icon, which falls back to the mapmyfitness drawable when
                // the key is absent.
                val drawableId = preferences.getInt(
                    mContext.getString(R.string.use_ua_app_icon),
                    R.drawable.mapmyfitness
                )
                syncSourceViewHolder.icon.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        mContext.resources,
                        drawableId,
                        null
                    )
                )
            }

            // This icon is a mipmap rather than a drawable; ResourcesCompat.getDrawable accepts
            // either resource type, so the call is unchanged.
            23 -> {
                syncSourceViewHolder.name.text = mContext.getString(R.string.health_connect)
                syncSourceViewHolder.icon.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        mContext.resources,
                        R.mipmap.health_connect,
                        null
                    )
                )
            }

            24 -> {
                syncSourceViewHolder.name.text = mContext.getString(R.string.moveme)
                syncSourceViewHolder.icon.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        mContext.resources,
                        R.drawable.moveme,
                        null
                    )
                )
            }

            25 -> {
                syncSourceViewHolder.name.text = mContext.getString(R.string.medM)
                syncSourceViewHolder.icon.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        mContext.resources,
                        R.drawable.medm,
                        null
                    )
                )
            }

            26 -> {
                syncSourceViewHolder.name.text = mContext.getString(R.string.wahoo)
                syncSourceViewHolder.icon.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        mContext.resources,
                        R.drawable.wahoo,
                        null
                    )
                )
            }

            // 27 is the highest code handled; any larger value passes through the when without
            // binding a name or an icon.
            27 -> {
                syncSourceViewHolder.name.text = mContext.getString(R.string.dexcom)
                syncSourceViewHolder.icon.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        mContext.resources,
                        R.drawable.dexcom,
                        null
                    )
                )
            }

        }
    }

}
