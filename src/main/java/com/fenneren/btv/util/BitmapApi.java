/*
 * Declares a Retrofit call that streams an image asset's raw body, its name filling the request
 * path and a CallTag riding along as the request tag; both the one-argument form and the defaults
 * helper fall back to CallTag.DEFAULT.
 */
package com.fenneren.btv.util;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Streaming;
import retrofit2.http.Tag;

import network.CallTag;

public interface BitmapApi {

    /**
     * Fetches the data for an image asset.
     */
    @Streaming
    @GET("{name}")
    Call<ResponseBody> fetchBitmap(@Path("name") String name, @Tag CallTag options);

    default Call<ResponseBody> fetchBitmap(String name) {
        return fetchBitmap(name, CallTag.DEFAULT);
    }


    abstract class BitmapApiDefaults {

        // Calls fetchBitmap, substituting the default options when bit 2 of the mask is set.
        public static Call fetchBitmap$default(BitmapApi api, String name, CallTag options, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: fetchBitmap");
            }
            // Mask 2 means options was omitted; mask 0 keeps the passed value.
            if ((mask & 2) != 0) {
                options = CallTag.DEFAULT;
            }
            return api.fetchBitmap(name, options);
        }
    }
}
