package com.fenneren.btv.util;

import android.os.Build;
import android.os.Parcel;

import java.util.Date;

import kotlin.jvm.internal.Intrinsics;

/**
 * Parcel extension methods to handle special cases.
 */
public abstract class ParcelExtensionsKt {

    /**
     * Read the value of a boolean field in our parcelable.
     * Uses readBoolean on API 29 and later, an int otherwise.
     *
     * @receiver A {@link Parcel} instance to read from.
     * @return The boolean value for the field being read.
     */
    public static final boolean readBooleanCompat(Parcel parcel) {
        // Must pair with writeBooleanCompat on the same API level, since the two wire formats
        // differ.
        Intrinsics.checkNotNullParameter(parcel, "<this>");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return parcel.readBoolean();
        } else {
            // Any value other than 1, including 2, reads as false.
            return parcel.readInt() == 1;
        }
    }

    /**
     * Read the value of a date field in out parcelable.  Dates are represented as epoch numbers in the parcelable.
     * We need special handling because we cannot set a null date using a primitive long; 0 stands for null.
     *
     * @receiver A {@link Parcel} instance to read from.
     * @return The date value for the field being read.
     */
    public static final Date readDate(Parcel parcel) {
        // Must match writeDate: one long per field, with 0 reserved for null.
        Intrinsics.checkNotNullParameter(parcel, "<this>");
        var time = parcel.readLong();
        // A real Date at exactly the epoch (0 ms) is indistinguishable from null and reads back as
        // null.
        return (time == 0L) ? null : new Date(time);
    }

    /**
     * Write the value of a boolean field in our parcelable.
     * Uses writeBoolean on API 29 and later, an int otherwise.
     *
     * @receiver A {@link Parcel} instance to write to.
     * @param flag - The boolean value for the field being written.
     */
    public static final void writeBooleanCompat(Parcel parcel, boolean flag) {
        // Must be read with readBooleanCompat, because the representation depends on the API
        // level.
        Intrinsics.checkNotNullParameter(parcel, "<this>");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            parcel.writeBoolean(flag);
        } else {
            parcel.writeInt(flag ? 1 : 0);
        }
    }

    /**
     * Write the value of a date field in out parcelable.  Dates are represented as epoch numbers in the parcelable.
     * We need special handling because we cannot write a null date using a primitive long; 0 stands for null.
     *
     * @receiver A {@link Parcel} instance to write to.
     * @param date - The date value for the field being written.
     */
    public static final void writeDate(Parcel parcel, Date date) {
        Intrinsics.checkNotNullParameter(parcel, "<this>");
        // Null is written as 0; it still takes one long slot, so field order stays aligned.
        parcel.writeLong((date == null) ? 0 : date.getTime());
    }
}
