package com.fenneren.btv.util;

/**
 * Null-tolerant comparison helpers.
 */
public abstract class ComparableUtils {

    // True only when both values are non-null and the first is greater than the second.
    public static final boolean isGreaterThan(Comparable value, Comparable other) {
        // A null on either side yields false, never an exception.
        return (value != null) && (other != null) && value.compareTo(other) > 0;
    }
}
