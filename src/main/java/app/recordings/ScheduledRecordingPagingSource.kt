package app.recordings

import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.fenneren.btv.api.model.ScheduledRecording
import com.fenneren.btv.api.response.ScheduledRecordingListResponse
import kotlinx.coroutines.CancellationException
import network.ApiProvider
import retrofit2.Call
import retrofit2.await

/**
 * Pages of GET recordings/scheduled by start_index and count. Keys are item indexes: a refresh or
 * append key is the index a page starts at, a prepend key the index the page must end at.
 * Placeholders stand for the items the server counts but has not sent.
 */
class ScheduledRecordingPagingSource(private val tag: Any) : PagingSource<Int, ScheduledRecording>() {
    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, ScheduledRecording> {
        val key = params.key ?: 0
        // With prepend key 40 and loadSize 20, start is 20 and count 20. With key 10, start is 0
        // and count 10, so pages never overlap.
        val start = if (params is LoadParams.Prepend) maxOf(0, key - params.loadSize) else key
        val count = if (params is LoadParams.Prepend) key - start else params.loadSize
        return try {
            val call: Call<ScheduledRecordingListResponse> = ApiProvider.scheduledRecordingsApi().scheduledRecordingList(start, count, tag)
            val response = call.await()
            val items = response.items
            val end = start + items.size
            // prevKey is start because a prepend key is an end index. An empty page ends appending
            // even if totalItems counts more, and itemsAfter is clamped at 0.
            LoadResult.Page(
                data = items,
                prevKey = if (start > 0) start else null,
                nextKey = if (items.isNotEmpty() && end < response.totalItems) end else null,
                itemsBefore = start,
                itemsAfter = maxOf(0, response.totalItems - end),
            )
        } catch (e: CancellationException) {
            // Rethrown so cancellation isn't reported as a load error.
            throw e
        } catch (e: Exception) {
            LoadResult.Error(e)
        }
    }

    /** A refresh starts half a page before the position last read, so the rows in view reload. */
    override fun getRefreshKey(state: PagingState<Int, ScheduledRecording>): Int? =
        state.anchorPosition?.let { maxOf(0, it - state.config.initialLoadSize / 2) }
}
