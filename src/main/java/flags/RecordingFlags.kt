package flags

import com.fenneren.btv.util.AppUtils
import com.fenneren.btv.view.ProgramInfoActionView

/**
 * The recording actions' log tag and a process-wide flag: a recording delete confirmation that
 * was open when its dialog closed is shown again by the next ProgramInfoActionView.setItem.
 */
object RecordingFlags {
    private val tag: String = AppUtils.tagFor(ProgramInfoActionView::class.java)

    /**
     * Outlives the dialog and its views; it stays true until set false, so each later setItem sees
     * it.
     */
    private var deleteConfirmationPending = false

    fun getTag(): String = tag

    fun isDeleteConfirmationPending(): Boolean = deleteConfirmationPending

    fun setDeleteConfirmationPending(pending: Boolean) {
        deleteConfirmationPending = pending
    }
}
