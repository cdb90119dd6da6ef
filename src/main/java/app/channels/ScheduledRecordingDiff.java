package app.channels;

import androidx.recyclerview.widget.DiffUtil;

import com.fenneren.btv.api.model.ScheduledRecording;

import kotlin.jvm.internal.Intrinsics;

/**
 * Shared DiffUtil callback for scheduled recording lists.
 */
public abstract class ScheduledRecordingDiff {
    private static final DiffUtil.ItemCallback<ScheduledRecording> diffCallback = new DiffUtil.ItemCallback<ScheduledRecording>() {
        // Two entries show the same contents when both recording type and library match. The values
        // are compared with ==, so for objects this is identity, not equals.
        public boolean hasSameContents(ScheduledRecording oldItem, ScheduledRecording newItem) {
            Intrinsics.checkNotNullParameter(oldItem, "oldItem");
            Intrinsics.checkNotNullParameter(newItem, "newItem");
            return oldItem.getRecordingType() == newItem.getRecordingType() && oldItem.getLibrary() == newItem.getLibrary();
        }

        // The same row when the whole objects are equal, which compares the id only.
        public boolean isSameRecording(ScheduledRecording oldItem, ScheduledRecording newItem) {
            Intrinsics.checkNotNullParameter(oldItem, "oldItem");
            Intrinsics.checkNotNullParameter(newItem, "newItem");
            return Intrinsics.areEqual(oldItem, newItem);
        }

        @Override
        public boolean areContentsTheSame(ScheduledRecording oldItem, ScheduledRecording newItem) {
            return hasSameContents(oldItem, newItem);
        }

        @Override
        public boolean areItemsTheSame(ScheduledRecording oldItem, ScheduledRecording newItem) {
            return isSameRecording(oldItem, newItem);
        }
    };

    public static final DiffUtil.ItemCallback<ScheduledRecording> getDiffCallback() {
        return diffCallback;
    }
}
