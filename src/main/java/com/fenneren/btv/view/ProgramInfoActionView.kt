/*
 * Shows a vertical panel of buttons for the program in a dialog, with actions to watch it,
 * schedule or change a recording, cancel or delete one, and toggle its library flag. setItem
 * stores the DialogState and picks one of two binders: bindRecordedButtons for items that are
 * already recorded, and bindRecordingButtons for stations and scheduled airings. Server work goes
 * through scheduledRecordingsApi or recordingsApi, and the call in flight is kept in pendingCall
 * so that a second record, cancel, library or delete action is refused with a toast. Successful
 * responses rebuild item, pass it to the OnUpdateListener and notify AiringManager or the event
 * bus. Failures rebind the buttons from the unchanged item and show a toast. setItem must run
 * before any click or refresh binding, because item is lateinit.
 */
package com.fenneren.btv.view

import app.solrarel.AiringManager
import app.solrarel.DialogState
import app.solrarel.MediaPlaybackController
import app.solrarel.airing
import app.solrarel.isRecordedItem
import app.solrarel.isScheduledItem
import app.solrarel.isStationItem
import app.solrarel.recordedSchedule
import android.content.Context
import android.content.DialogInterface
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.auth.AuthManager
import network.ApiProvider.recordingsApi
import network.ApiProvider.scheduledRecordingsApi
import com.fenneren.btv.R
import com.fenneren.btv.api.body.RecordingRequestBody
import com.fenneren.btv.api.body.ScheduledRecordingRequestBody
import com.fenneren.btv.api.model.Recording
import com.fenneren.btv.api.model.ScheduledRecording
import com.fenneren.btv.api.response.CallException
import com.fenneren.btv.api.response.ResponseHandler
import com.fenneren.btv.api.response.ScheduledRecordingAiringListResponse
import com.fenneren.btv.util.AppUtils
import com.fenneren.btv.util.EventBusConfig
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flags.RecordingFlags
import retrofit2.Call

class ProgramInfoActionView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
    /**
     * Set by setItem and replaced only after a successful response, so until a call succeeds it
     * still describes the server's last known state. Failure handlers rely on this to undo changes
     * made to the buttons ahead of the response.
     */
    private lateinit var item: DialogState
    private val watchButton: TextView
    private val recordButton: TextView
    private val recordEpisodeButton: TextView
    private val recordSeriesButton: TextView
    private val cancelRecordButton: TextView
    private val libraryButton: TextView
    /**
     * Holds the delete confirmation while it is shown, so dismissDialog can close it. The dismiss
     * listener sets it back to null.
     */
    private var dialog: AlertDialog? = null

    /**
     * The single request in flight. While it is non-null, new record, cancel, library and delete
     * requests are refused. Every response handler clears it on both success and failure.
     */
    private var pendingCall: Call<*>? = null

    private var updateListener: OnUpdateListener? = null



    init {
        orientation = VERTICAL
        // Attaches the layout to this view, so it must run before the findViewById lookups below.
        inflate(context, R.layout.view_program_info_action, this)
        watchButton = findViewById(R.id.button_watch)
        recordButton = findViewById(R.id.button_record)
        recordEpisodeButton = findViewById(R.id.button_record_episode)
        recordSeriesButton = findViewById(R.id.button_record_series)
        cancelRecordButton = findViewById(R.id.button_record_cancel)
        libraryButton = findViewById(R.id.button_library)
        watchButton.setOnClickListener { view: View -> onWatchClick(view) }
        recordButton.setOnClickListener { view: View -> onRecordClick(view) }
        recordEpisodeButton.setOnClickListener { view: View -> onRecordEpisodeClick(view) }
        recordSeriesButton.setOnClickListener { view: View -> onRecordSeriesClick(view) }
        cancelRecordButton.setOnClickListener { view: View -> onCancelClick(view) }
        libraryButton.setOnClickListener { view: View -> onLibraryClick(view) }
    }

    /**
     * Deletes the scheduled recording by item.recordingId. On success it builds a
     * ScheduledRecording from the current item, with the type taken from recordingSeries, an
     * airing count of 0 and no solrarel. It passes deleted=true, so replaceRecordingInfo clears
     * the recording instead of keeping its id.
     */
    private fun cancelRecording() {
        val call = scheduledRecordingsApi().deleteScheduledRecording(item.recordingId)
        pendingCall = call
        call.enqueue(object : ResponseHandler<ScheduledRecordingAiringListResponse> {
            override fun onFailure(e: CallException) {
                Log.e(RecordingFlags.getTag(), "Error canceling recording", e)
                pendingCall = null
                // Called with its defaults, this reads the flags of the unchanged item, which
                // reverts the "not recording" state that onCancelClick showed before the response.
                bindRecordingButtons()

                // Display an error
                AppUtils.showToastRes(R.string.error_cancel_recording)
            }

            override fun onResponse(response: ScheduledRecordingAiringListResponse) {
                pendingCall = null
                // Example: cancelling a series recording gives recording type 1 and the response's
                // updatedSolrarel. replaceRecordingInfo then stores id 0 for a scheduled item, or
                // removes the recording from an airing.
                replaceRecordingInfo(ScheduledRecording(item.recordingId, if (item.recordingSeries) 1 else 0, item.startTime, item.endTime, 0, item.library, item.title, item.seriesId, item.station, item.program, null, response.updatedSolrarel), true)
            }
        })
    }

    private fun changeLibrary() {
        // Flips only the library flag of an existing recording and resends the current playback
        // progress unchanged. recordedSchedule()!! requires a recorded item, and onLibraryClick
        // calls this only for one.
        val call = recordingsApi().updateRecording(item.recordingId, RecordingRequestBody(!item.library, item.recordedSchedule()!!.recording.playbackProgress))
        pendingCall = call
        call.enqueue(object : ResponseHandler<Recording> {
            override fun onFailure(e: CallException) {
                Log.e(RecordingFlags.getTag(), "Error changing library", e)
                pendingCall = null
                // Puts the button selection back to item.library, undoing the toggle that
                // onLibraryClick made before the call.
                libraryButton.isSelected = item.library

                // Display an error
                AppUtils.showToastRes(R.string.error_update_recording)
            }

            override fun onResponse(response: Recording) {
                pendingCall = null
                // The returned Recording replaces the one in the recorded schedule. item is
                // updated first, so the listener and the RecordingUpdatedEvent both see the new
                // library state.
                val newSchedule = item.recordedSchedule()!!.setRecording(response)
                item = newSchedule
                updateListener?.onItemChanged(newSchedule)
                EventBusConfig.getConfig().post(MediaPlaybackController.RecordingUpdatedEvent(item.recordedSchedule()!!))
            }
        })
    }

    private fun changeScheduledLibrary() {
        // Scheduled-recording version of the library toggle, sent as an episode request. It needs
        // non-null start and end times on the item, because the !! operators throw otherwise.
        val call = scheduledRecordingsApi().updateScheduledRecording(item.recordingId, ScheduledRecordingRequestBody.episode(item.program.id, item.stationId, item.startTime!!, item.endTime!!, !item.library))
        pendingCall = call
        call.enqueue(object : ResponseHandler<ScheduledRecording> {
            override fun onFailure(e: CallException) {
                Log.e(RecordingFlags.getTag(), "Error changing library", e)
                pendingCall = null
                bindRecordingButtons()

                // Display an error
                AppUtils.showToastRes(R.string.error_update_scheduled_recording)
            }

            override fun onResponse(response: ScheduledRecording) {
                pendingCall = null
                replaceRecordingInfo(response, false)
            }
        })
    }

    private fun bindRecordedButtons() {
        // Only reached for recorded items, where recordedSchedule() is expected to be non-null.
        val schedule = item.recordedSchedule()!!

        // Check if the recording can be watched
        if (!MediaPlaybackController.isCurrentMedia(schedule) && !schedule.isCancelled) {
            // Display the watch button
            watchButton.visibility = VISIBLE
            watchButton.setText(R.string.watch_recording)
        } else {
            watchButton.visibility = GONE
        }
        // The top margin is cleared because here the cancel button sits directly under the watch
        // button, without the record button between them.
        var layoutParams = cancelRecordButton.layoutParams as LinearLayout.LayoutParams
        layoutParams.topMargin = 0
        cancelRecordButton.layoutParams = layoutParams

        // Setup the delete button
        cancelRecordButton.setText(R.string.delete_recording)
        // The cancel button is reused as the delete button, with the delete icon and label.
        cancelRecordButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_delete, 0, 0, 0)
        cancelRecordButton.visibility = VISIBLE

        // Check if the library is editable
        if (!schedule.isCancelled) {
            // Setup the library button
            libraryButton.isSelected = item.library
            libraryButton.visibility = VISIBLE
        } else {
            libraryButton.visibility = GONE
        }

        // Hide other buttons
        recordButton.visibility = GONE
        recordEpisodeButton.visibility = GONE
        recordSeriesButton.visibility = GONE
    }

    /**
     * Each parameter defaults to the matching flag on item. Click handlers pass explicit values to
     * show the expected state before the server answers. Example: onRecordSeriesClick passes
     * (true, true, false, false), so the record button shows "recording series" and is selected,
     * and the library button is hidden because episode is false.
     */
    private fun bindRecordingButtons(recording: Boolean = item.recordingScheduled, series: Boolean = item.recordingSeries, episode: Boolean = item.recordingEpisode, library: Boolean = item.library) {
        // Check if the current station can be watched
        if (item.isStationItem()) {
            // Check if the airing is on air
            if (AiringManager.isOnAir(item.airing())) {
                // Check if the station is already being watched
                if (!MediaPlaybackController.isCurrentStation(item.stationId)) {
                    val layoutParams = watchButton.layoutParams as LinearLayout.LayoutParams
                    // The spacing is added only when the margin is 0. The no-DVR branch below sets
                    // it back to 0 when the watch button stands alone.
                    if (layoutParams.bottomMargin == 0) {
                        layoutParams.bottomMargin = resources.getDimensionPixelSize(R.dimen.program_info_action_spacing)
                        watchButton.layoutParams = layoutParams
                    }
                    watchButton.setText(R.string.watch_live)

                    // Display the watch button
                    watchButton.visibility = VISIBLE
                } else {
                    watchButton.visibility = GONE
                }
            } else {
                watchButton.visibility = GONE
            }
        } else {
            watchButton.visibility = GONE
        }

        // Check if DVR is enabled
        if (item.dvrEnabled && ((AuthManager.currentUser?.scheduleRecordings) == true)) {
            // Update the record button
            val selected = if (recording) {
                // Check if this is a series recording
                recordButton.apply {
                    if (series) {
                        setText(R.string.recording_series)
                        setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_record_series, 0, 0, 0)
                    } else {
                        // A single-airing recording is labelled as an episode for series items and
                        // as a program otherwise. Both use the episode icon.
                        if (item.isSeries) {
                            setText(R.string.recording_episode)
                            setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_record_episode, 0, 0, 0)
                        } else {
                            setText(R.string.recording_program)
                            setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_record_episode, 0, 0, 0)
                        }
                    }
                }

                // Enable the button
                recordButton.isEnabled = true
                true
            } else {
                recordButton.apply {
                    setText(R.string.record)
                    setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_record, 0, 0, 0)
                }
                recordButton.isEnabled = true
                false
            }
            recordButton.isSelected = selected
            recordButton.visibility = VISIBLE

            // Update the episode button
            var recordEpisodeSelected = selected
            recordEpisodeButton.apply {
                if (item.isSeries) {
                    if (episode) {
                        setText(R.string.recording_episode)
                        recordEpisodeSelected = true
                    } else {
                        setText(R.string.record_episode)
                        recordEpisodeSelected = false
                    }
                } else {
                    setText(if (selected) R.string.recording_program else R.string.record_program)
                }
            }
            recordEpisodeButton.isSelected = recordEpisodeSelected
            // The episode, series and cancel buttons are bound here but stay hidden. onRecordClick
            // reveals them as a submenu.
            recordEpisodeButton.visibility = GONE

            // Update the series button
            if (item.isSeries) {
                recordSeriesButton.apply {
                    if (series) {
                        setText(R.string.recording_series)
                        isSelected = true
                    } else {
                        setText(R.string.record_series)
                        isSelected = false
                    }
                }
            }
            recordSeriesButton.visibility = GONE
            // Update the cancel record button
            val cancelSelected : Boolean
            val cancelDrawableRes: Int
            // When no recording is scheduled, the cancel button still appears in the submenu.
            // There it only closes the menu, as onCancelClick shows.
            if (recording) {
                cancelRecordButton.setText(R.string.cancel_recording)
                cancelSelected = false
                cancelDrawableRes = R.drawable.ic_record
            } else {
                cancelRecordButton.setText(R.string.record_cancel)
                cancelSelected = true
                cancelDrawableRes = R.drawable.ic_record_episode
            }
            cancelRecordButton.setCompoundDrawablesWithIntrinsicBounds(cancelDrawableRes, 0, 0, 0)
            cancelRecordButton.isSelected = cancelSelected
            cancelRecordButton.visibility = GONE

            // Check if the library button should be displayed
            if (recording && episode) {
                // Update the library button
                libraryButton.isSelected =library
                libraryButton.visibility = VISIBLE
            } else {
                libraryButton.visibility = GONE
            }
        } else if (watchButton.visibility == VISIBLE) {
            // Remove the margin
            val layoutParams = watchButton.layoutParams as LinearLayout.LayoutParams
            layoutParams.bottomMargin = 0
            watchButton.layoutParams = layoutParams

            // Hide the record buttons
            recordButton.visibility = GONE
            recordEpisodeButton.visibility = GONE
            recordSeriesButton.visibility = GONE
            cancelRecordButton.visibility = GONE
            libraryButton.visibility = GONE
        } else {
            // Neither watching nor recording is possible, so the whole panel is hidden.
            visibility = GONE
        }
    }

    private fun replaceRecordingInfo(recording: ScheduledRecording, deleted: Boolean) {
        // A scheduled item becomes a new ScheduledRecording that takes type, library, title,
        // series and station from the response and keeps the item's times and program. Its id
        // becomes 0 when deleted.
        val newItem: DialogState = if (item.isScheduledItem()) {
            ScheduledRecording(if (deleted) 0 else recording.id,
                    recording.recordingType,
                    item.startTime,
                    item.endTime,
                    recording.airingCount,
                    recording.library,
                    recording.title,
                    recording.seriesId,
                    recording.station,
                    item.program,
                    recording.solrarel,
                    recording.updatedSolrarel)
        } else {
            // Any other item must have an airing. The airing gets a Recording with the response's
            // id, type and library, or null when deleted.
            item.airing()!!.setRecording(if (deleted) null else Recording(recording.id,
                    recording.recordingType,
                    0,
                    recording.library,
                    false,
                    null))
        }
        item = newItem
        updateListener?.onItemChanged(newItem)
        // AiringManager is told after the listener, using the server's record even when deleted is
        // true.
        AiringManager.onRecordingChanged(recording, deleted)
    }

    private fun updateRecordingType(series: Boolean) {
        // Changes an existing scheduled recording's type in place under the same id. Series mode
        // needs seriesId. Episode mode needs the program id and non-null start and end times. Both
        // send library=false.
        val call = if (series) scheduledRecordingsApi().updateScheduledRecording(item.recordingId, ScheduledRecordingRequestBody.series(item.seriesId!!, item.stationId, false)) else scheduledRecordingsApi().updateScheduledRecording(item.recordingId, ScheduledRecordingRequestBody.episode(item.program.id, item.stationId, item.startTime!!, item.endTime!!, false))
        pendingCall = call
        call.enqueue(object : ResponseHandler<ScheduledRecording> {
            override fun onFailure(e: CallException) {
                Log.e(RecordingFlags.getTag(), "Error updating recording type", e)
                pendingCall = null
                bindRecordingButtons()

                // Display an error
                AppUtils.showToastRes(R.string.error_update_scheduled_recording)
            }

            override fun onResponse(response: ScheduledRecording) {
                pendingCall = null
                replaceRecordingInfo(response, false)
            }
        })
    }

    private fun onWatchClick(view: View) {
        if (item.isStationItem()) {
            // Plays the live station for station items, or the recorded schedule for recorded
            // items. The watch button is hidden in both cases, because that media is now current.
            MediaPlaybackController.watchMedia(item.station)
        } else if (item.isRecordedItem()) {
            MediaPlaybackController.watchMedia(item.recordedSchedule())
        }
        watchButton.visibility = GONE
        updateListener?.onWatchRequested()
    }

    private fun onRecordClick(view: View) {
        // Does not call the server. It swaps the record button for a submenu: episode if the item
        // allows episode recording, series if it is a series, and always cancel. It reports
        // loading as true, and the submenu handlers later set it back to false.
        watchButton.visibility = GONE
        recordButton.visibility = GONE
        recordEpisodeButton.visibility = if (item.canRecordEpisode) VISIBLE else GONE
        recordSeriesButton.visibility = if (item.isSeries) VISIBLE else GONE
        cancelRecordButton.visibility = VISIBLE
        libraryButton.visibility = GONE
        updateListener?.onLoadingChanged(true)
    }

    private fun onRecordEpisodeClick(view: View) {
        // Check if we are already recording this episode
        if (item.recordingScheduled && item.recordingEpisode) {
            bindRecordingButtons()
            updateListener?.onLoadingChanged(false)
            return
        }

        // Check if there is a network request in progress
        if (pendingCall == null) {
            // Check if we need to create the recording or change the type
            if (!item.recordingScheduled) {
                // Create an episode recording
                createRecording(false)
            } else {
                // Check if this is a series recording
                if (!item.recordingEpisode) {
                    // Change the recording type to episode
                    updateRecordingType(false)
                }
            }
            // Shows a scheduled episode with library off right away. If the request fails, the
            // failure handler rebinds from the unchanged item.
            bindRecordingButtons(true, false, true, false)
            updateListener?.onLoadingChanged(false)
        } else {
            // Display an error
            AppUtils.showToastRes(R.string.error_update_scheduled_recording)
        }
    }

    private fun onRecordSeriesClick(view: View) {
        // Check if we are already recording this series
        if (item.recordingScheduled && item.recordingSeries) {
            bindRecordingButtons()
            updateListener?.onLoadingChanged(false)
            return
        }

        // Check if there is a network request in progress
        if (pendingCall == null) {
            // Check if we need to create the recording or change the type
            if (!item.recordingScheduled) {
                // Create a series recording
                createRecording(true)
            } else {
                // Check if this is an episode recording
                if (!item.recordingSeries) {
                    // Change the recording type to series
                    updateRecordingType(true)
                }
            }
            // Shows a scheduled series right away, with episode and library off. A failed request
            // rebinds from the unchanged item.
            bindRecordingButtons(true, true, false, false)
            updateListener?.onLoadingChanged(false)
        } else {
            // Display an error
            AppUtils.showToastRes(R.string.error_update_scheduled_recording)
        }
    }

    private fun onCancelClick(view: View) {
        // Check if this is a recorded item
        if (item.isRecordedItem()) {
            // Check if there is a pending API call
            if (pendingCall == null) {
                showDeleteConfirmation()
            } else {
                // Display an error
                AppUtils.showToastRes(R.string.error_update_recording)
            }
        } else {
            // For a scheduled item, the recording is cancelled and the buttons are shown as not
            // recording at once. For an unscheduled item, this only closes the submenu.
            if (item.recordingScheduled) {
                // Check if there is a pending API call
                if (pendingCall == null) {
                    // Delete the scheduled recording
                    cancelRecording()
                    bindRecordingButtons(false, false, false, false)
                    updateListener?.onLoadingChanged(false)
                } else {
                    // Display an error
                    AppUtils.showToastRes(R.string.error_cancel_recording)
                }
            } else {
                bindRecordingButtons()
                updateListener?.onLoadingChanged(false)
            }
        }
    }

    private fun onLibraryClick(view: View) {
        // Check if there is a pending API call
        if (pendingCall == null) {
            // The request runs before the selection changes. The new state is derived from
            // item.library, which is not changed until a success response.
            if (item.isRecordedItem()) {
                // Update the recording
                changeLibrary()
            } else {
                changeScheduledLibrary()
            }

            // Toggle the library button immediately
            libraryButton.isSelected =!item.library
        } else {
            // Display an error
            AppUtils.showToastRes(if (item.isRecordedItem()) R.string.error_update_recording else R.string.error_update_scheduled_recording)
        }
    }

    private fun createRecording(series: Boolean) {
        // Series mode needs seriesId. Episode mode needs the program id and non-null start and end
        // times. New recordings are always created with library=false.
        val call = if (series) scheduledRecordingsApi().createScheduledRecording(ScheduledRecordingRequestBody.series(item.seriesId!!, item.stationId, false)) else scheduledRecordingsApi().createScheduledRecording(ScheduledRecordingRequestBody.episode(item.program.id, item.stationId, item.startTime!!, item.endTime!!, false))
        pendingCall = call
        call.enqueue(object : ResponseHandler<ScheduledRecording> {
            override fun onFailure(e: CallException) {
                Log.e(RecordingFlags.getTag(), "Error creating recording", e)
                pendingCall = null
                bindRecordingButtons()

                // Display an error
                AppUtils.showToastRes(R.string.error_create_recording)
            }

            override fun onResponse(response: ScheduledRecording) {
                pendingCall = null
                replaceRecordingInfo(response, false)
            }
        })
    }

    private fun showDeleteConfirmation() {
        // Show a delete confirmation for the recording
        dialog = MaterialAlertDialogBuilder(context)
                .setTitle(R.string.delete_recording_confirmation)
                .setPositiveButton(R.string.delete) { dialogInterface: DialogInterface, which: Int -> deleteRecording(dialogInterface, which) }
                .setNegativeButton(R.string.cancel, null)
                .setOnDismissListener { dialogInterface: DialogInterface -> onDeleteDialogDismissed(dialogInterface) }
                .show()
    }

    private fun deleteRecording(dialog: DialogInterface, which: Int) {
        // The delete is sent by item.recordingId. The response is handled by
        // DeleteRecordingHandler, which reaches back into this view's fields.
        val call = recordingsApi().deleteRecording(item.recordingId)
        pendingCall = call
        call.enqueue(DeleteRecordingHandler(this))
    }

    private fun onDeleteDialogDismissed(dialog: DialogInterface) {
        this.dialog = null
    }

    /**
     * Dismissing after a delete sets the delete-confirmation flag, so the next setItem reopens the
     * confirmation for a recorded item if no call is pending.
     */
    fun dismissDialog(deleted: Boolean) {
        // Without an open confirmation, this call does nothing, so the pending flag is set only
        // when a confirmation was actually showing.
        if (dialog != null) {
            if (deleted) {
                RecordingFlags.setDeleteConfirmationPending(true)
            }
            dialog?.dismiss()
        }
    }

    fun setItem(item: DialogState) {
        this.item = item
        // Blackout items hide the whole panel, but the delete-confirmation check below still runs.
        if (!this.item.blackout) {
            visibility = VISIBLE
            if (this.item.isRecordedItem()) {
                bindRecordedButtons()
            } else {
                bindRecordingButtons()
            }
        } else {
            visibility = GONE
        }
        // The flag is read once and cleared even if no confirmation follows, for example when a
        // call is pending or the new item is not recorded.
        if (RecordingFlags.isDeleteConfirmationPending()) {
            RecordingFlags.setDeleteConfirmationPending(false)
            if (pendingCall == null) {
                if (this.item.isRecordedItem()) {
                    // post runs the dialog after setItem returns, on the view's message queue.
                    post { showDeleteConfirmation() }
                }
            }
        }
    }

    fun setOnUpdateListener(listener: OnUpdateListener) {
        this.updateListener = listener
    }

    fun refresh() {
        // Guards against refresh running before setItem. Only items that are not recorded are
        // rebound, which re-evaluates the on-air and current-station checks.
        if (::item.isInitialized) {
            if (!item.isRecordedItem()) {
                bindRecordingButtons()
            }
        }
    }

    /**
     * Only onItemChanged must be implemented. The other callbacks default to doing nothing.
     */
    interface OnUpdateListener {
        fun onWatchRequested() {}
        fun onItemChanged(item: DialogState)
        fun onDeleted() {}
        fun onLoadingChanged(loading: Boolean) {}
    }

    /**
     * Handles the response to deleteRecording. It writes the view's private fields directly,
     * because it is nested inside the view class.
     */
    class DeleteRecordingHandler(private val view: ProgramInfoActionView) : ResponseHandler<Void> {
        override fun onResponse() {
            view.pendingCall = null
            view.updateListener?.onDeleted()

            // Get the recorded schedule for the media recording
            val recordedSchedule = view.item.recordedSchedule()!!
            EventBusConfig.getConfig().post(MediaPlaybackController.RecordingDeletedEvent(recordedSchedule))
        }

        /**
         * The buttons were not changed before the delete, so a failure only clears the pending
         * call and shows a toast.
         */
        override fun onFailure(e: CallException) {
            Log.e(RecordingFlags.getTag(), "Error deleting recording", e)
            view.pendingCall = null

            // Display an error
            AppUtils.showToastRes(R.string.error_delete_recording)
        }

    }
}
