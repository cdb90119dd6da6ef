/*
 * Turns a failed call into a parsed client error only when the call carries an error body and HTTP
 * status 400; every other case yields null.
 */
package com.fenneren.btv.api.model;

import android.util.Log;

import com.fenneren.btv.api.response.CallException;
import com.fenneren.btv.util.AppUtils;
import com.fenneren.btv.util.JsonUtils;
import com.google.gson.JsonSyntaxException;

import kotlin.jvm.internal.Intrinsics;

public final class PintoClientErrorKt {
    public static final PintoClientError pintoErrorFromCallException(CallException callException) {
        Intrinsics.checkNotNullParameter(callException, "exception");
        String errorBody = callException.getErrorBody();
        if (errorBody == null) {
            return null;
        }
        try {
            Integer code = callException.getCode();
            // A null code, or any status other than 400 such as 404 with a body, returns null
            // without parsing.
            if (code != null && code.intValue() == 400) {
                return JsonUtils.Companion.getGson().fromJson(errorBody, PintoClientError.class);
            }
            return null;
        } catch (JsonSyntaxException e) {
            Log.e(AppUtils.Companion.tagFor(PintoClientError.class), "Error converting client error", e);
            return null;
        }
    }
}
