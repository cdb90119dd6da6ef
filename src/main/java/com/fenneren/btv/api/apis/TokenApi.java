/*
 * Exchanges an authorization code for an AuthToken through a form-encoded POST to oauth2/token.
 * createToken goes through DefaultImpls.accessToken, which fills the omitted form fields and call
 * tag before calling the Retrofit method. The code travels as its own field next to the map.
 */
package com.fenneren.btv.api.apis;

import com.fenneren.btv.api.model.AuthToken;

import java.util.Map;

import app.auth.AuthManager;

import kotlin.collections.MapsKt;

import kotlin.TuplesKt;

import network.CallTag;

import retrofit2.Call;

import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Tag;

public interface TokenApi {

    /**
     * With encoded = false, Retrofit URL-encodes every field name and value itself, so callers
     * pass raw strings.
     */
    @FormUrlEncoded
    @POST("oauth2/token")
    Call<AuthToken> accessToken(
            @Field(value = "code", encoded = false) String code,
            @FieldMap(encoded = false) Map<String, String> params,
            @Tag CallTag callTag
    );

    /** The code exchange with the default form fields, made without the user's token. */
    default Call<AuthToken> createToken(String code) {
        // Mask 6 is 2|4: params gets the three default form fields and callTag becomes
        // CallTag.DEFAULT, so the null arguments are overwritten before use.
        return DefaultImpls.accessToken(this, code, null, null, 6, null);
    }


    // Default implementations (Kotlin default param is mapped to DefaultImpls: arg + mask + marker)
    abstract class DefaultImpls {
        public static Call accessToken(
                TokenApi api,
                String code,
                Map<String, String> params,
                CallTag callTag,
                int mask,
                Object marker
        ) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: accessToken");
            }
            // The map is built anew on each call, so the client id is read from AuthManager at
            // request time.
            if ((mask & 0x2) != 0) {
                params = MapsKt.mapOf(
                        TuplesKt.to("grant_type", "authorization_code"),
                        TuplesKt.to("client_id", AuthManager.INSTANCE.getClientId()),
                        TuplesKt.to("redirect_uri", "localbtv://cognito_signup")
                );
            }
            if ((mask & 0x4) != 0) {
                callTag = CallTag.DEFAULT;
            }
            return api.accessToken(code, params, callTag);
        }
    }

}
