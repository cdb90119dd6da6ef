package com.fenneren.btv.api.apis;

import com.fenneren.btv.api.body.CreateUserRequestBody;
import com.fenneren.btv.api.body.ZipCodeAuthorizationRequestBody;
import com.fenneren.btv.api.model.User;
import com.fenneren.btv.api.model.UserStatus;
import com.fenneren.btv.api.model.ZipcodeAuthorization;

import network.CallTag;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Tag;

/**
 * User creation, status and zip authorization endpoints. Both create calls post to the same users
 * path.
 */
public interface UserApi {

    /**
     * Create an email user.
     *
     * @param body {@link CreateUserRequestBody} request body.
     * @return A {@link Call} request with a {@link User} object.
     */
    @POST("users")
    Call<User> createEmailUser(
            @Body CreateUserRequestBody body,
            @Tag Object tag,
            @Tag CallTag callTag);

    /**
     * Create a user with OpenID Connect.
     *
     * @param body {@link CreateUserRequestBody} request body.
     * @return A {@link Call} request with a {@link User} object.
     */
    @POST("users")
    Call<User> createOidcUser(
            @Body CreateUserRequestBody body,
            @Tag Object tag);
    /**
     * Get the status of the current user.
     *
     * @return A {@link Call} request with no body.
     */
    @GET("status")
    Call<UserStatus> userStatus(@Tag Object tag);

    /**
     * Get the current user.
     *
     * @return A {@link Call} request with no body.
     */
    @GET("users/current")
    Call<User> currentUser(@Tag Object tag);

    default Call<User> getUser() {
        return currentUser(null);
    }

    default Call<User> createEmailUser(CreateUserRequestBody body) {
        return DefaultImpls.createEmailUser(this, body, null, null, 6, null);
    }

    default Call<User> createOidcUser(CreateUserRequestBody body) {
        return createOidcUser(body, null);
    }

    /**
     * Authorize a user for a given zipcode.
     *
     * @param body {@link ZipCodeAuthorizationRequestBody} request body.
     * @return A {@link Call} request with a {@link ZipcodeAuthorization} object.
     */
    @POST("users/authorizations")
    Call<ZipcodeAuthorization> authorizeZipCode(
            @Body ZipCodeAuthorizationRequestBody body,
            @Tag Object tag);

    // Default implementations (Kotlin default param is mapped to DefaultImpls: arg + mask + marker)
    abstract class DefaultImpls {
        /**
         * Bit 2 nulls the tag and bit 4 selects CallTag.DEFAULT. For example, mask 6 sends the
         * body with both defaults.
         */
        public static Call createEmailUser(
                UserApi api,
                CreateUserRequestBody body,
                Object tag,
                CallTag callTag,
                int mask,
                Object marker
        ) {
            // A non-null marker means a super call, which this helper cannot serve.
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: createEmailUser");
            }
            // mask & 2 => default tag when not provided
            if ((mask & 2) != 0) {
                tag = null;
            }
            // mask & 4 => default call tag when not provided
            CallTag tagValue;
            if ((mask & 4) != 0) {
                tagValue = CallTag.DEFAULT;
            } else {
                tagValue = callTag;
            }
            return api.createEmailUser(body, tag, tagValue);
        }

        /**
         * Bit 1 is body, passed through unchanged. Bit 2 clears the tag.
         */
        public static Call authorizeZipCode(
                UserApi api,
                ZipCodeAuthorizationRequestBody body,
                Object tag,
                int mask,
                Object marker
        ) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: authorizeZipCode");
            }
            return api.authorizeZipCode(body, (mask & 2) != 0 ? null : tag);
        }

        /**
         * Bit 1 is body, passed through unchanged. Bit 2 clears the tag.
         */
        public static Call createOidcUser(
                UserApi api,
                CreateUserRequestBody body,
                Object tag,
                int mask,
                Object marker
        ) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: createOidcUser");
            }
            return api.createOidcUser(body, (mask & 2) != 0 ? null : tag);
        }

        /**
         * Tag is the only argument, so it uses bit 1.
         */
        public static Call currentUser(
                UserApi api,
                Object tag,
                int mask,
                Object marker
        ) {
            // A non-null marker means a super call, which this helper cannot serve.
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: currentUser");
            }
            return api.currentUser((mask & 1) != 0 ? null : tag);
        }
    }

}
