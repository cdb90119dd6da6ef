package com.fenneren.btv.api.apis;

import com.fenneren.btv.api.body.CreateActivationCodeRequestBody;
import com.fenneren.btv.api.model.ActivationStatus;
import com.fenneren.btv.api.model.MarketOld;

import network.CallTag;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Tag;

/**
 * Device activation and zip code lookups. Every call carries a plain tag and a CallTag.
 */
public interface AuthApi {

    /**
     * Create a device activation code.
     *
     * @param body {@link CreateActivationCodeRequestBody} request body.
     * @return A {@link Call} request with an {@link ActivationStatus} object.
     */
    @POST("devices/create_code")
    Call<ActivationStatus> createActivationCode(
            @Body CreateActivationCodeRequestBody body,
            @Tag Object tag,
            @Tag CallTag callTag);

    /**
     * Check the status of a device activation code.
     *
     * @param id Id to check.
     * @param code Code to check.
     * @return A {@link Call} request with no body.
     */
    @GET("devices/check_code")
    Call<ActivationStatus> checkActivationCode(
            @Query("id") String id,
            @Query("code") String code,
            @Tag Object tag,
            @Tag CallTag callTag);

    /**
     * Validate a Zip Code.
     *
     * @param zipCode The Zip Code to validate.
     * @return A {@link Call} object.
     */
    @GET("markets")
    Call<MarketOld> validateZipCode(
            @Query("zipcode") String zipCode,
            @Tag Object tag,
            @Tag CallTag callTag);

    // Default implementations (Kotlin default param is mapped to DefaultImpls: arg + mask + marker)
    abstract class DefaultImpls {
        /**
         * Validate a Zip Code.
         *
         * @param zipCode The Zip Code to validate.
         * @return A {@link Call} object.
         */
        public static Call validateZipCode(
                AuthApi api,
                String zipCode,
                Object tag,
                CallTag callTag,
                int mask,
                Object marker
        ) {
            // A non-null marker means a super call, which this helper cannot serve.
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: validateZipCode");
            }
            // Mask bits follow parameter order: 1 is zipCode, 2 is tag, 4 is callTag. For example,
            // mask 6 sends a null tag and CallTag.DEFAULT. The zip code is always passed as given.
            return api.validateZipCode(zipCode,
                    (mask & 2) != 0 ? null : tag,
                    (mask & 4) != 0 ? CallTag.DEFAULT : callTag);
        }
    }

}
