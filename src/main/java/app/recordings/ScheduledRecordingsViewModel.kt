package app.recordings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.ItemSnapshotList
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.cachedIn
import androidx.paging.filter
import app.solrarel.AiringManager
import com.fenneren.btv.R
import com.fenneren.btv.api.model.ScheduledRecording
import com.fenneren.btv.api.response.CallException
import com.fenneren.btv.api.response.ResponseHandler
import com.fenneren.btv.api.response.ScheduledRecordingAiringListResponse
import com.fenneren.btv.util.AppUtils
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import network.ApiProvider

/** The paged list and the swipe delete with undo. */
class ScheduledRecordingsViewModel : ViewModel() {
    private var source: ScheduledRecordingPagingSource? = null

    /** Ids of recordings deleted in the list (pending or sent); their rows are not shown. */
    private val deletedIds = MutableStateFlow<Set<Int>>(emptySet())

    /** The recording whose delete can still be undone. */
    private var pendingDelete: ScheduledRecording? = null

    /**
     * Filtering after cachedIn keeps the cache unfiltered, so hiding or restoring a row needs no
     * reload.
     */
    val pagingData: Flow<PagingData<ScheduledRecording>> =
        Pager(PagingConfig(pageSize = PAGE_SIZE)) {
            // Pager builds a new source on each invalidation. Keeping the latest one lets refresh
            // invalidate the current source.
            ScheduledRecordingPagingSource(this).also { source = it }
        }.flow
            .cachedIn(viewModelScope)
            .combine(deletedIds) { data, deleted -> data.filter { it.id !in deleted } }

    /**
     * Hides the recording at once; the server delete waits for commitDelete. A delete still pending
     * from an earlier swipe is committed first, as its snackbar is replaced without a commit.
     * The snapshot is the list as shown at the swipe; the row is hidden by filtering the live paged
     * list instead, so later pages still load.
     */
    fun deleteRecording(recording: ScheduledRecording, snapshot: ItemSnapshotList<ScheduledRecording>) {
        commitDelete()
        pendingDelete = recording
        deletedIds.value = deletedIds.value + recording.id
    }

    fun undoDelete() {
        // Only the latest swipe can be undone; earlier ones were already committed.
        val recording = pendingDelete ?: return
        pendingDelete = null
        deletedIds.value = deletedIds.value - recording.id
    }

    /** Deletes the pending recording on the server; the guide airings are then unmarked. */
    fun commitDelete() {
        val recording = pendingDelete ?: return
        // Cleared before the request, so a second commit or an undo can't act on it again.
        pendingDelete = null
        ApiProvider.scheduledRecordingsApi().deleteScheduledRecording(recording.id, this)
            .enqueue(object : ResponseHandler<ScheduledRecordingAiringListResponse> {
                override fun onResponse(response: ScheduledRecordingAiringListResponse) {
                    // On success the id stays in deletedIds, so the row stays hidden for this view
                    // model's life.
                    AiringManager.onRecordingChanged(recording.copy(updatedSolrarel = response.updatedSolrarel), true)
                }

                override fun onFailure(error: CallException) {
                    // A failed delete shows the row again.
                    deletedIds.value = deletedIds.value - recording.id
                    AppUtils.showToastRes(R.string.error_cancel_recording)
                }
            })
    }

    /** Loads the list again from a new paging source (the list shown may no longer be paged). */
    fun refresh() {
        source?.invalidate()
    }

    private companion object {
        const val PAGE_SIZE = 20
    }
}
