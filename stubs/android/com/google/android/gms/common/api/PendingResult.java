// Stand-in for Google Play services' PendingResult (not the real library): a result delivered later
// to its callback. Only the member the app calls.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
