/*
 * Supplies one shared DiffUtil item callback for lists of RecordedSchedule. Two items count as the
 * same schedule when Objects.equals holds for them. Their contents count as unchanged when
 * library, playback progress and cancellation all match. Both overridden methods cast their Object
 * arguments to RecordedSchedule, so any list using this callback must hold only that type.
 */
package app.channels;

import androidx.recyclerview.widget.DiffUtil;

import com.fenneren.btv.api.model.RecordedSchedule;

import java.util.Objects;

public abstract class RecordedScheduleDiff {
    /**
     * Created once when the class loads; getDiffCallback returns this same instance on every call.
     */
    private static final DiffUtil.ItemCallback DIFF_CALLBACK = new DiffUtil.ItemCallback() {
        // Compares library state, playback progress and cancellation
        public boolean hasSameState(RecordedSchedule oldItem, RecordedSchedule newItem) {
            return oldItem.getLibrary() == newItem.getLibrary() &&
                    oldItem.getRecording().getPlaybackProgress() == newItem.getRecording().getPlaybackProgress() &&
                    oldItem.isCancelled() == newItem.isCancelled();
        }

        public boolean isSameSchedule(RecordedSchedule oldItem, RecordedSchedule newItem) {
            return Objects.equals(oldItem, newItem);
        }

        @Override
        public boolean areContentsTheSame(Object oldItem, Object newItem) {
            return hasSameState((RecordedSchedule) oldItem, (RecordedSchedule) newItem);
        }

        @Override
        public boolean areItemsTheSame(Object oldItem, Object newItem) {
            return isSameSchedule((RecordedSchedule) oldItem, (RecordedSchedule) newItem);
        }
    };

    public static final DiffUtil.ItemCallback getDiffCallback() {
        return DIFF_CALLBACK;
    }
}
