package com.fenneren.btv.api.apis;

import com.fenneren.btv.api.model.SystemStatus;

import network.CallTag;

import retrofit2.Call;

import retrofit2.http.GET;
import retrofit2.http.Tag;

/**
 * A single status call on the API root.
 */
public interface SystemApi {

    /**
     * Get the system status.
     *
     * @return A {@link Call} request with no body.
     */
    @GET("/")
    Call<SystemStatus> systemStatus(@Tag Object tag, @Tag CallTag callTag);

    // Default implementations (Kotlin default param is mapped to DefaultImpls: arg + mask + marker)
    abstract class DefaultImpls {
        /**
         * Here tag is the first parameter, so it uses bit 1, not bit 2. CallTag uses bit 2.
         */
        public static Call systemStatus(
                SystemApi api,
                Object tag,
                CallTag callTag,
                int mask,
                Object marker
        ) {
            // A non-null marker means a super call, which this helper cannot serve.
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: systemStatus");
            }
            return api.systemStatus(
                    (mask & 1) != 0 ? null : tag,
                    (mask & 2) != 0 ? CallTag.DEFAULT : callTag
            );
        }
    }
}
