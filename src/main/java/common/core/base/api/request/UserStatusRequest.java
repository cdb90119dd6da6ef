/*
 * Builds a Volley GET for the user's status with an Accept header and a bearer token read each
 * time headers are built. The body is decoded as UTF-8 JSON with the shared Gson into a UserStatus
 * and passed to the listener. An empty or malformed body reaches the error listener as a
 * ParseError.
 */
package common.core.base.api.request;

import androidx.annotation.NonNull;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.fenneren.btv.api.model.UserStatus;
import com.fenneren.btv.util.JsonUtils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import app.auth.AuthManager;
import app.net.RestClient;

/**
 * Volley GET of the signed-in user's status, "status" under the API base (as UserApi.userStatus),
 * with the bearer token the REST client sends.
 */
public class UserStatusRequest extends Request<UserStatus> {
    @NonNull
    private final Response.Listener<UserStatus> listener;

    public UserStatusRequest(@NonNull Response.Listener<UserStatus> listener,
                             @NonNull Response.ErrorListener errorListener) {
        // "status" is appended directly, so the API base must end with a slash; a base ending in
        // "v1/" gives "v1/status".
        super(Method.GET, RestClient.instance.getApiUrl() + "status", errorListener);
        this.listener = listener;
    }

    /** Runs on Volley's network thread, so the token may be fetched or refreshed here. */
    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        // The token is read each time headers are built, so a retried request carries the token
        // current at that moment.
        headers.put("Authorization", "Bearer " + AuthManager.INSTANCE.getAccessTokenOffMainThread());
        return headers;
    }

    @Override
    protected Response<UserStatus> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, StandardCharsets.UTF_8);
            UserStatus status = JsonUtils.getGson().fromJson(json, UserStatus.class);
            if (status == null) {
                // An empty body parses to null and is reported as an error rather than delivered.
                return Response.error(new ParseError(response));
            }
            return Response.success(status, HttpHeaderParser.parseCacheHeaders(response));
        } catch (RuntimeException e) {
            // Gson's runtime exceptions for malformed JSON become a ParseError for the error
            // listener.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(UserStatus response) {
        listener.onResponse(response);
    }
}
