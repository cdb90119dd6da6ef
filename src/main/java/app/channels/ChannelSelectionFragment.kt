/*
 * Lets the user choose which stations from the full local lineup stay visible by keeping a mutable
 * list of excluded stations. The adapter draws one row per station in fullStations, and tapping a
 * row moves that station into or out of excludedStations, sets needsUpdate and refreshes whether
 * saving is allowed. The excluded list and the flag are kept across recreation through the
 * instance-state bundle. Saving writes the list to AiringManager and pops the back stack, first
 * asking for confirmation when the station now playing on an active lineup would be hidden.
 */
package app.channels

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.DividerItemDecoration
import app.solrarel.AiringManager
import app.solrarel.MediaPlaybackController
import app.solrarel.hasStation
import app.solrarel.station
import app.net.ImageLoaders
import app.resids.DimenIds
import app.resids.DrawableIds
import app.resids.LayoutIds
import app.resids.MenuIds
import app.resids.StringIds
import app.resids.ViewIds
import com.fenneren.btv.activity.MainActivity as AbstractActivity
import com.fenneren.btv.api.model.Station
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class ChannelSelectionFragment : BaseFragment() {
    /**
     * Filled in onViewCreated, from AiringManager on a fresh start or from the saved bundle; the
     * adapter and every view holder read and change this one list, and contains/remove rely on
     * Station equality.
     */
    private lateinit var excludedStations: ArrayList<Station>
      /**
       * Set on any tap, so toggling a row twice still counts as a change.
       */
      private var needsUpdate = false

    private lateinit var recyclerView: RecyclerView
      private lateinit var fullStations: List<Station>

    /**
     * Assigned in onCreateOptionsMenu and enabled or disabled from onClick.
     */
    private lateinit var saveMenu: MenuItem

    private fun saveSelection() {
        // With no taps since opening, nothing is written and the screen just closes.
        if (!needsUpdate) {
            parentFragmentManager.popBackStack()
            return
        }

        // Ask for confirmation before hiding the station that is currently playing.
        val currentMedia = MediaPlaybackController.instance.currentMedia
        // All three must hold: something with a station is playing, its lineup is active, and that
        // station is now in the excluded list.
        if (currentMedia.hasStation() && AiringManager.instance.getLineupFor(currentMedia.station()).isActive &&
            excludedStations.contains(currentMedia.station())) {
            MaterialAlertDialogBuilder(requireContext())
                    .setMessage(StringIds.watching_station_excluded)
                    .setPositiveButton(StringIds.confirm) { _, _ -> saveAndClose() }
                    .setNegativeButton(StringIds.cancel, null)
                    .show()
            // Returning here leaves saving to the dialog's confirm button; cancel keeps the screen
            // open with the selection unchanged.
            return
        }

        saveAndClose()
    }

    private fun saveAndClose() {
        // Stores the edited list before leaving, so the previous screen sees the new exclusions.
        AiringManager.setExcludedStations(excludedStations)
        parentFragmentManager.popBackStack()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            ViewIds.menu_save -> {
                saveSelection()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // These keys must match the ones read back in onViewCreated.
        outState.putParcelableArrayList("stations", excludedStations)
        outState.putBoolean("update", needsUpdate)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = requireActivity() as AbstractActivity

        recyclerView.setHasFixedSize(true)
        recyclerView.setAdapter(StationAdapter())
        recyclerView.setLayoutManager(LinearLayoutManager(activity))

        // Must be set before any row binds, because the adapter indexes into it and takes its size
        // from it.
        fullStations = AiringManager.getFullLocalLineup()!!.stations

        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        activity.setHomeAsUpEnabled(true)
        activity.setTitle(StringIds.channel_selection_title)
        activity.setSubtitleText(null)

        setHasOptionsMenu(true)

        // A saved bundle takes precedence, so edits made before rotation or recreation are not
        // replaced by the stored exclusions.
        if (savedInstanceState == null) {
            excludedStations = AiringManager.getExcludedStations()
        } else {
            excludedStations = savedInstanceState.getParcelableArrayList<Station>("stations")!!
            needsUpdate = savedInstanceState.getBoolean("update")
        }

        // The 1 selects vertical orientation, giving a divider between stacked rows.
        recyclerView.addItemDecoration(DividerItemDecoration(activity, 1).apply {
            setDrawable(ContextCompat.getDrawable(activity, DrawableIds.list_divider)!!)
        })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first leaves the save item as the only entry in the menu.
        menu.clear()
        inflater.inflate(MenuIds.save, menu)
        saveMenu = menu.findItem(ViewIds.menu_save)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        recyclerView = inflater.inflate(LayoutIds.fragment_channel_selection, container, false) as RecyclerView
        ViewCompat.setElevation(recyclerView, resources.getDimensionPixelSize(DimenIds.list_elevation).toFloat())
        return recyclerView
    }

    private inner class StationAdapter : RecyclerView.Adapter<StationViewHolder>() {
        fun bindStation(holder: StationViewHolder, index: Int) {
            val station = fullStations[index]
            holder.bind(station, MediaPlaybackController.instance.isCurrentMedia(station))
            // A row shows as selected exactly when its station is not excluded.
            holder.setSelectedState(!excludedStations.contains(station))
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StationViewHolder {
            return StationViewHolder(
                    LayoutInflater.from(parent.context).inflate(LayoutIds.item_channel_selection, parent, false)
            )
        }

        override fun onBindViewHolder(holder: StationViewHolder, position: Int) {
            bindStation(holder, position)
        }

        override fun getItemCount(): Int {
            return fullStations.size
        }
    }

    private inner class StationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val watchingIndicator: View = itemView.findViewById(ViewIds.view_watching_indicator)
        private val selectImage: ImageView = itemView.findViewById(ViewIds.image_select)
        private val channelText: TextView = itemView.findViewById(ViewIds.text_channel)
        private val callsignText: TextView = itemView.findViewById(ViewIds.text_callsign)
        private val logoImage: ImageView = itemView.findViewById(ViewIds.image_logo)

        private lateinit var station: Station

        private var selected = false

        init {
            itemView.setOnClickListener(this)
        }

        fun setSelectedState(state: Boolean) {
            selected = state
            // Resource 0 clears the check mark for an excluded station.
            selectImage.setImageResource(if (state) DrawableIds.selected_check else 0)
        }

        fun bind(station: Station, watching: Boolean) {
            this.station = station
            channelText.text = station.channel
            callsignText.text = station.callsign
            // INVISIBLE rather than GONE keeps the row layout the same whether or not the station
            // is playing.
            watchingIndicator.visibility = if (watching) View.VISIBLE else View.INVISIBLE
            ImageLoaders.loadImage(logoImage, station.logoImage)
        }

        override fun onClick(view: View) {
            // A selected station becomes excluded when tapped, and vice versa.
            if (selected) {
                excludedStations.add(station)
            } else {
                excludedStations.remove(station)
            }
            // Saving is disabled once every station is excluded; for example, with 3 stations and
            // 2 excluded, tapping the last checked row makes the size 3, equal to 3, so save turns
            // off.
            saveMenu.isEnabled = excludedStations.size != fullStations.size
            // Flipped only after the list is updated, since the branch above depends on the old
            // value.
            setSelectedState(!selected)
            needsUpdate = true
        }
    }
}
