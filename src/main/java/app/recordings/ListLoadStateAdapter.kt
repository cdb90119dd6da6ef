/*
 * Shows one status row above a paged list's items and keeps the surrounding ConcatAdapter's
 * positions consistent. The row's visibility depends on two inputs: loadState, set from outside,
 * and the wrapped adapter's data-change callbacks. Both inputs go through update, which compares
 * the wanted visibility with shown. It then sends an insert, remove or change notice for position
 * 0. getItemCount reads only shown, so the count changes only together with a notification.
 */
package app.recordings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.paging.LoadState
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.RecyclerView
import com.fenneren.btv.R
import java.io.IOException

/**
 * One row while the list loads or failed, or while it is loaded and empty (emptyText gives the
 * message); no row otherwise. Meant to sit before [adapter] in a ConcatAdapter.
 */
class ListLoadStateAdapter(
    private val adapter: PagingDataAdapter<*, *>,
    private val emptyText: () -> Int,
) : RecyclerView.Adapter<ListLoadStateAdapter.StateViewHolder>() {
    /** Starts as Loading: the list loads as soon as it is shown. */
    var loadState: LoadState = LoadState.Loading
        set(value) {
            // Assigning an equal state does nothing, so the shown row is not rebound for no
            // reason.
            if (field != value) {
                field = value
                update(true)
            }
        }

    /**
     * Starts true to match the initial Loading state, so the first count of 1 needs no
     * notification.
     */
    private var shown = true

    init {
        // A change in the item count can show or hide the row while loadState stays NotLoading;
        // for example, removing the last item brings up the empty message.
        adapter.registerAdapterDataObserver(
            object : RecyclerView.AdapterDataObserver() {
                override fun onChanged() = update(false)

                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = update(false)

                override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = update(false)
            },
        )
    }

    /**
     * stateChanged is true only when called from the loadState setter; data changes never rebind a
     * visible row, since its content depends only on loadState and emptyText.
     */
    private fun update(stateChanged: Boolean) {
        // Example: NotLoading with 0 items shows the row, NotLoading with 5 items hides it, and
        // Loading or Error shows it whatever the count.
        val show = loadState !is LoadState.NotLoading || adapter.itemCount == 0
        if (show != shown) {
            shown = show
            if (show) notifyItemInserted(0) else notifyItemRemoved(0)
        } else if (show && stateChanged) {
            // Visible before and after, but the state differs, so the row is rebound for the new
            // text and spinner.
            notifyItemChanged(0)
        }
    }

    override fun getItemCount(): Int = if (shown) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StateViewHolder =
        StateViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_list_load_state, parent, false))

    /**
     * The position is always 0, as there is at most one row.
     */
    override fun onBindViewHolder(holder: StateViewHolder, position: Int) = holder.bind(loadState)

    inner class StateViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val textView: TextView = view.findViewById(R.id.text_load_state)
        private val progressBar: ProgressBar = view.findViewById(R.id.progress_load_state)

        fun bind(state: LoadState) {
            progressBar.visibility = if (state is LoadState.Loading) View.VISIBLE else View.GONE
            // An IOException cause gives the connection message and any other error the generic
            // one; emptyText is read at each bind, so it may return a different resource each
            // time.
            textView.setText(
                when (state) {
                    is LoadState.Loading -> R.string.loading
                    is LoadState.Error -> if (state.error is IOException) R.string.error_connection else R.string.generic_error
                    is LoadState.NotLoading -> emptyText()
                },
            )
        }
    }
}
