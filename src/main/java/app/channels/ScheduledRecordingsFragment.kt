/*
 * Shows the user's scheduled recordings as a paged, swipe-to-delete list with pull-to-refresh, a
 * load-state row and a detail dialog. The view model supplies PagingData, which RecordingAdapter
 * renders through RecordingViewHolder; a ConcatAdapter puts ListLoadStateAdapter's row before the
 * items. A swipe asks the view model to delete, then a Snackbar's dismiss event decides between
 * undoDelete and commitDelete. Load states drive the refresh spinner, the error row and the
 * `refreshing` retry flag. The list reloads when the fragment is shown or resumed, on swipe-down,
 * and on two EventBus recording events while `active`.
 */
package app.channels

import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.paging.LoadState
import androidx.paging.PagingData
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.solrarel.AiringManager
import app.solrarel.DialogState
import app.recordings.ListLoadStateAdapter
import app.recordings.ScheduledRecordingsViewModel
import app.widget.SwipeToDeleteCallback
import com.fenneren.btv.R
import com.fenneren.btv.activity.MainActivity
import com.fenneren.btv.api.model.ScheduledRecording
import com.fenneren.btv.util.AppUtils
import com.fenneren.btv.util.EventBusConfig
import com.fenneren.btv.view.ProgramInfoDialog
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe

class ScheduledRecordingsFragment : BaseFragment() {
    private lateinit var closeImage: ImageView
    private lateinit var containerLayout: CoordinatorLayout
    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    /**
     * Set by the load-state collector when an append or prepend page failed; read and cleared in
     * bind so one placeholder row coming into view triggers a single adapter.retry().
     */
    private var refreshing = false
    /**
     * Created on first access in onViewCreated and kept for the fragment's lifetime.
     */
    private val layoutManager by lazy {
        LinearLayoutManager(activity)
    }

    private val viewModel by viewModels<ScheduledRecordingsViewModel>()

    /**
     * Swipe handling for the list: only loaded recording rows can be swiped, and only toward END;
     * dragging is turned off.
     */
    private inner class RecordingSwipeCallback(context: Context) :
        SwipeToDeleteCallback(context) {
        override fun onSwiped(
            viewHolder: RecyclerView.ViewHolder,
            direction: Int,
        ) {
            // bindingAdapterPosition is the row's index inside RecordingAdapter, not inside the
            // ConcatAdapter, so the load-state row in front does not shift it. peek reads the item
            // without triggering a page load and returns null for a placeholder.
            val recording = adapter.peek(viewHolder.bindingAdapterPosition)
            if (recording != null) {
                showDeleteSnackbar(recording)
            }
        }

        override fun getMovementFlags(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
        ): Int =
            makeMovementFlags(
                0,
                if ((viewHolder is RecordingViewHolder) && (adapter.peek(viewHolder.bindingAdapterPosition) != null)
                ) {
                    ItemTouchHelper.END
                } else {
                    0
                },
            )

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder,
        ): Boolean = false
    }

    /**
     * The delete Snackbar currently on screen, or null; the dismiss callback compares against it
     * by identity.
     */
    private var snackbar: Snackbar? = null

    /**
     * Dismissing the Snackbar makes its callback fire with a non-action event, which commits the
     * pending delete.
     */
    private fun clearSnackbar() {
        snackbar?.let {
            it.dismiss()
            snackbar = null
        }
    }

    private inner class RecordingSnackbarCallback : Snackbar.Callback(), View.OnClickListener {
        /**
         * Turns the way the Snackbar closed into the view model's decision: the action button
         * means undo, and being replaced by a newer Snackbar is ignored. A timeout, a swipe-away
         * or a manual dismiss all commit the delete.
         */
        fun onSnackbarDismissed(
            snackbar: Snackbar,
            event: Int,
        ) = when {
            // Only when this is still the tracked Snackbar is the field cleared, so a later
            // Snackbar already stored there is not lost.
            snackbar === this@ScheduledRecordingsFragment.snackbar -> {
                this@ScheduledRecordingsFragment.snackbar = null
                when (event) {
                    Snackbar.Callback.DISMISS_EVENT_ACTION -> viewModel.undoDelete()
                    // DISMISS_EVENT_CONSECUTIVE arrives when a newer Snackbar is shown over this
                    // one, as happens on a second swipe; neither undo nor commit is called for it
                    // here.
                    Snackbar.Callback.DISMISS_EVENT_CONSECUTIVE -> {
                        /* ignore */
                    }
                    else -> viewModel.commitDelete()
                }
            }
            else -> {
                // A Snackbar that is no longer tracked, for example one already cleared by
                // clearSnackbar, still settles its delete the same way.
                when (event) {
                    Snackbar.Callback.DISMISS_EVENT_ACTION -> viewModel.undoDelete()
                    Snackbar.Callback.DISMISS_EVENT_CONSECUTIVE -> {
                        /* ignore */
                    }
                    else -> viewModel.commitDelete()
                }
            }
        }

        override fun onDismissed(
            transientBottomBar: Snackbar,
            event: Int,
        ) = onSnackbarDismissed(transientBottomBar, event)

        /**
         * Required so setAction shows a button; tapping it closes the Snackbar with
         * DISMISS_EVENT_ACTION, which onDismissed handles.
         */
        override fun onClick(v: View) {
            // The undo action is handled through the dismiss event
        }
    }

    /**
     * Called from onSwiped. The view model receives the recording together with a snapshot of the
     * items the adapter has loaded, and the Snackbar then lets the user undo within LENGTH_LONG.
     */
    private fun showDeleteSnackbar(recording: ScheduledRecording) {
        viewModel.deleteRecording(recording, adapter.snapshot())
        val callback = RecordingSnackbarCallback()
        // show() runs before the field is assigned, so any earlier Snackbar is dismissed as
        // consecutive while the field still points to it.
        snackbar =
            Snackbar
                .make(
                    containerLayout,
                    getString(R.string.recording_deleted, recording.title),
                    Snackbar.LENGTH_LONG,
                ).apply {
                    // The same object serves as the action's click listener and as the dismiss
                    // callback.
                    setAction(R.string.undo, callback)
                    addCallback(callback)
                }.also {
                    it.show()
                }
    }

    private val adapter: RecordingAdapter = RecordingAdapter()
    /**
     * The lambda supplies the text resource for the empty-list case.
     */
    private val loadStateAdapter =
        ListLoadStateAdapter(adapter) {
            R.string.no_recordings
        }
    /**
     * The load-state row comes first and the recordings follow, so that row sits above the list.
     */
    private val concatAdapter =
        ConcatAdapter(loadStateAdapter, adapter)

    inner class RecordingViewHolder(
        view: View,
    ) : RecyclerView.ViewHolder(view) {
        private val titleView: TextView = itemView.findViewById(R.id.text_title)
        private val attributesView: TextView = itemView.findViewById(R.id.text_attributes)
        private val progressBar: ProgressBar = itemView.findViewById(R.id.progress_item)
        private var recording: ScheduledRecording? = null

        init {
            itemView.setOnClickListener {
                onItemClick(
                    this,
                    this@ScheduledRecordingsFragment,
                    it,
                )
            }
        }

        private fun onItemClick(
            holder: RecordingViewHolder,
            fragment: ScheduledRecordingsFragment,
            view: View,
        ) {
            // holder.recording is null while the row shows a placeholder, so taps on placeholders
            // open nothing.
            val recording = holder.recording
            if (recording != null) {
                fragment.showDetailDialog(recording)
            }
        }

        // A null item is a Paging placeholder and shows a loading title with a spinner. A loaded
        // item shows its title, a library icon at the end when `library` is set, and an attributes
        // line.
        fun bind(rec: ScheduledRecording?) {
            recording = rec
            if (rec == null) {
                titleView.setText(R.string.loading)
                titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                attributesView.visibility = View.GONE
                progressBar.visibility = View.VISIBLE
                // A placeholder came into view after a failed page load: try loading it again
                if (refreshing) {
                    // Clearing the flag first keeps several placeholders bound in one pass from
                    // each calling retry.
                    refreshing = false
                    adapter.retry()
                }
            } else {
                // The separator placed between the parts of the attributes line.
                val dot = getString(R.string.slash)
                titleView.text = rec.title
                titleView.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    if (rec.library) {
                        R.drawable.ic_library_bookmark
                    } else {
                        0
                    },
                    0,
                )
                // Builds the attributes line. Worked example for a single recording with subtitle
                // "A" and episode title "B": the series_title and episode_title texts joined by a
                // space are coloured, then come the separator, the station callsign in upper case,
                // the separator again and the formatted start time. A series recording instead
                // gives its label, the callsign and the plural airing count.
                val desc =
                    SpannableStringBuilder().apply {
                        if (rec.recordingSeries) {
                            append(getString(R.string.series_recording))
                        } else {
                            // Takes the sixth and seventh components of program, the subtitle and
                            // the episode title.
                            val (_, _, _, _, _, subtitle, episodeTitle) = rec.program
                            if (subtitle.isNullOrEmpty().not()) {
                                append(
                                    getString(R.string.series_title, subtitle),
                                )
                            }
                            if (episodeTitle.isNullOrEmpty().not()) {
                                // A space is added only when a subtitle is already there, so an
                                // episode title alone has no leading space.
                                if (length > 0) {
                                    append(" ")
                                }
                                append(
                                    getString(R.string.episode_title, episodeTitle),
                                )
                            }
                        }
                        if (isNotEmpty()) {
                            // The span covers only the text added so far; the separator and
                            // callsign appended after it keep the default colour.
                            setSpan(
                                ForegroundColorSpan(
                                    ContextCompat.getColor(
                                        requireContext(),
                                        R.color.prefTextColorLite,
                                    ),
                                ),
                                0,
                                length,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                            )
                            append(dot)
                        }
                        append(rec.station.callsign.uppercase())
                        if (rec.recordingSeries) {
                            append(dot)
                                .append(
                                    resources.getQuantityString(
                                        R.plurals.airing_series_count,
                                        rec.airingCount,
                                        rec.airingCount,
                                    ),
                                )
                        } else {
                            append(dot)
                            // Non-series recordings must have a startTime, since the `!!` throws
                            // on null.
                            append(
                                AppUtils.formatStartTime(rec.startTime!!),
                            )
                        }
                    }
                attributesView.text = desc
                attributesView.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            }
        }
    }

    inner class RecordingAdapter :
        PagingDataAdapter<ScheduledRecording, RecordingViewHolder>(
            ScheduledRecordingDiff.getDiffCallback(),
        ) {
        override fun onBindViewHolder(
            holder: RecordingViewHolder,
            position: Int,
        ) {
            holder.bind(getItem(position))
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int,
        ): RecordingViewHolder =
            RecordingViewHolder(
                LayoutInflater
                    .from(
                        parent.context,
                    ).inflate(
                        R.layout.item_scheduled_recording,
                        parent,
                        false,
                    ),
            )
    }

    /**
     * The open detail dialog, or null; at most one is shown at a time.
     */
    private var detailDialog: ProgramInfoDialog? = null

    private fun closeActivity(
        activity: MainActivity,
        view: View,
    ) {
        activity.reloadRecordings()
    }

    /**
     * Does nothing while a dialog is already open, which keeps repeated taps from stacking
     * dialogs.
     */
    private fun showDetailDialog(dialogState: DialogState) {
        if (detailDialog == null) {
            detailDialog =
                ProgramInfoDialog(requireContext(), dialogState).apply {
                    setOnDismissListener { di -> onDialogDismissed(di) }
                    show()
                }
        }
    }

    private var active = true

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Hidden fragments stop reacting to EventBus refresh events through this flag.
        active = hidden.not()
        if (active) {
            scrollToTop()
            if (loadStateAdapter.loadState != LoadState.Loading) {
                // Skipped while a load is already running. Posting the refresh to the view's queue
                // runs it after the current message, so it follows the scroll to the top.
                recyclerView.post {
                    refreshOnShown()
                }
            }
        } else {
            // Leaving the screen settles a pending delete through the Snackbar's dismiss callback.
            clearSnackbar()
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered here and unregistered in onPause, so the @Subscribe methods receive events
        // only while resumed.
        EventBusConfig.getConfig().register(this)
        if (active) {
            scrollToTop()
            if (loadStateAdapter.loadState != LoadState.Loading) {
                recyclerView.post {
                    refreshOnResume()
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        EventBusConfig.getConfig().unregister(this)
        // The dialog's dismiss listener clears detailDialog; clearSnackbar commits any pending
        // delete.
        detailDialog?.dismiss()
        clearSnackbar()
    }

    private fun onDialogDismissed(di: DialogInterface) {
        // The identity check stops a late dismiss from an old dialog from clearing a newer one, as
        // can happen when the dialog is rebuilt in onConfigurationChanged.
        if (di === detailDialog) detailDialog = null
    }

    private fun ignoreClick(view: View) {
        /* Ignore this click event */
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        val activity = requireActivity() as MainActivity
        // Requires the host to be MainActivity; the cast throws otherwise.
        closeImage.setOnClickListener { v ->
            closeActivity(activity, v)
        }
        recyclerView.run {
            setHasFixedSize(true)
            // The ConcatAdapter is what gets attached, so positions in the RecyclerView include
            // the load-state row.
            adapter = concatAdapter
            layoutManager = this@ScheduledRecordingsFragment.layoutManager
            addItemDecoration(
                DividerItemDecoration(
                    activity,
                    DividerItemDecoration.VERTICAL,
                ).apply {
                    val ld = ContextCompat.getDrawable(activity, R.drawable.divider)!!
                    setDrawable(ld)
                },
            )
        }
        refreshLayout.setOnRefreshListener {
            refreshOnSwipe()
        }
        // Attaches the swipe callback above to this list.
        ItemTouchHelper(RecordingSwipeCallback(activity))
            .attachToRecyclerView(recyclerView)
        // collectLatest cancels the previous submitData when the view model emits new PagingData,
        // and the scope ends with the view.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.pagingData.collectLatest { pagingData ->
                adapter.submitData(pagingData)
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // Maps Paging load states onto the UI: the spinner stops once refresh is no longer
            // Loading, `refreshing` is set for append or prepend failures, and refresh failures go
            // to the load-state row.
            adapter.loadStateFlow.collectLatest { loadStates ->
                if (refreshLayout.isRefreshing &&
                    loadStates.refresh != LoadState.Loading
                ) {
                    refreshLayout.isRefreshing = false
                }
                refreshing =
                    loadStates.append is LoadState.Error ||
                    loadStates.prepend is LoadState.Error
                // On a refresh error the list is replaced by empty data so stale rows disappear,
                // and the error is passed to the load-state row.
                when (loadStates.refresh) {
                    is LoadState.Error -> adapter.submitData(PagingData.empty())
                    is LoadState.NotLoading -> if (loadStateAdapter.loadState is LoadState.Error) {
                        // The empty data submitted on error reports NotLoading next; returning
                        // here keeps the error row from being overwritten by that state.
                        return@collectLatest
                    }
                    is LoadState.Loading -> {}
                }
                loadStateAdapter.loadState = loadStates.refresh
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only acts when a detail dialog is open.
        detailDialog?.let { dialog ->
            val activity = activity as MainActivity?
            if (activity == null || activity.expanded) {
                // The current item is read before dismissing. The field is cleared because
                // showDetailDialog only builds a new dialog when it is null, so the dialog is
                // rebuilt under the new configuration.
                val item = dialog.currentItem
                dialog.dismiss()
                detailDialog = null
                showDetailDialog(item)
            } else {
                // The dismiss listener clears detailDialog here.
                dialog.dismiss()
            }
        }
    }

    @Subscribe
    fun onScheduledRecordingDeleted(event: AiringManager.RecordingAddedEvent) {
        // Refreshes only while the fragment is visible; onHiddenChanged refreshes again when it is
        // shown.
        if (active) refreshRecordings()
    }

    @Subscribe
    fun onScheduledRecordingUpdated(event: AiringManager.RecordingRemovedEvent) {
        // Same rule as the handler above, for the other AiringManager event.
        if (active) refreshRecordings()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view =
            inflater.inflate(
                R.layout.scheduled_recordings,
                container,
                false,
            )
        with(view) {
            closeImage = findViewById(R.id.image_close)
            containerLayout = findViewById(R.id.layout_container)
            refreshLayout = findViewById(R.id.layout_refresh)
            recyclerView = findViewById(R.id.recycler_view_recording)
            // Setting a listener makes the pane clickable, so taps on it are consumed and go
            // nowhere.
            findViewById<View>(R.id.content_pane).setOnClickListener {
                ignoreClick(
                    it,
                )
            }
        }
        return view
    }

    private fun refreshOnShown() {
        refreshRecordings()
    }

    private fun refreshOnResume() {
        refreshRecordings()
    }

    private fun refreshOnSwipe() {
        refreshRecordings()
    }

    private fun refreshRecordings() {
        // After a refresh error the adapter holds the empty PagingData submitted by the collector,
        // so the view model is asked to reload rather than the adapter.
        if (loadStateAdapter.loadState is LoadState.Error) {
            viewModel.refresh()
        } else {
            adapter.refresh()
        }
    }

    /**
     * Public so callers outside the fragment can reset the list's position; it is also called each
     * time the fragment is shown or resumed while active.
     */
    fun scrollToTop() {
        recyclerView.scrollToPosition(0)
    }
}
