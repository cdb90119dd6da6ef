/*
 * Each long accessor divides the millisecond key by 1000 and casts to int before delegating to the
 * inherited sparse array, and timestampAt multiplies back, so keys within the same second share
 * one slot and returned timestamps are whole seconds.
 */
package com.fenneren.btv.util;

import android.util.SparseBooleanArray;

/**
 * Boolean array keyed by millisecond timestamps, stored at one-second resolution.
 * The integer-keyed accessors are blocked.
 */
public final class LongKeyedBooleanArray extends SparseBooleanArray {

    public LongKeyedBooleanArray(int initialCapacity) {
        super(initialCapacity);
    }

    public final void removeKey(long key) {
        super.delete((int) (key / 1000));
    }

    public final boolean getFlag(long key) {
        return super.get((int) (key / 1000));
    }

    @Override
    public void delete(int key) {
        throw new IllegalArgumentException("Integer keys not allowed");
    }

    @Override
    public boolean get(int key) {
        throw new IllegalArgumentException("Integer keys not allowed");
    }

    public final int indexOfLongKey(long key) {
        return super.indexOfKey((int) (key / 1000));
    }

    @Override
    public int indexOfKey(int key) {
        throw new IllegalArgumentException("Integer keys not allowed");
    }

    public final long timestampAt(int index) {
        // The 1000L multiplier widens to long before multiplying, so slot values above about 2.1
        // million don't overflow int.
        return super.keyAt(index) * 1000L;
    }

    @Override
    public int keyAt(int index) {
        throw new IllegalArgumentException("Integer keys not allowed");
    }

    public final void putFlag(long key, boolean value) {
        // For example, 5999 and 5000 both land in slot 5, and timestampAt returns 5000 for it.
        super.put((int) (key / 1000), value);
    }

    @Override
    public void put(int key, boolean value) {
        throw new IllegalArgumentException("Integer keys not allowed");
    }

    /**
     * Lists the entries by timestamp, since the inherited form reads the blocked keyAt.
     */
    @Override
    public String toString() {
        // Produces e.g. {5000=true, 9000=false}, entries ascending by key as the inherited array
        // stores them.
        StringBuilder text = new StringBuilder("{");
        for (int i = 0; i < size(); i++) {
            text.append(i > 0 ? ", " : "").append(timestampAt(i)).append('=').append(valueAt(i));
        }
        return text.append('}').toString();
    }
}
