/*
 * Builds a Volley GET for the status URL that RestClient gives at construction time. The response
 * body is decoded as UTF-8 JSON with the shared Gson into a SystemStatus and delivered to the
 * listener. A null or unparseable result goes to the error listener instead.
 */
package common.core.base.api.request;

import androidx.annotation.NonNull;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.fenneren.btv.api.model.SystemStatus;
import com.fenneren.btv.util.JsonUtils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import app.net.RestClient;

/**
 * Volley GET of the system status document at the status URL (no authorization, like SystemApi).
 */
public class SystemStatusRequest extends Request<SystemStatus> {
    @NonNull
    private final Response.Listener<SystemStatus> listener;

    public SystemStatusRequest(@NonNull Response.Listener<SystemStatus> listener,
                               @NonNull Response.ErrorListener errorListener) {
        super(Method.GET, RestClient.instance.getStatusUrl(), errorListener);
        this.listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        return headers;
    }

    @Override
    protected Response<SystemStatus> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, StandardCharsets.UTF_8);
            SystemStatus status = JsonUtils.getGson().fromJson(json, SystemStatus.class);
            if (status == null) {
                // Gson returns null for an empty body, which is reported as a parse error rather
                // than delivered.
                return Response.error(new ParseError(response));
            }
            // The cache entry is built from the response's HTTP headers.
            return Response.success(status, HttpHeaderParser.parseCacheHeaders(response));
        } catch (RuntimeException e) {
            // Malformed JSON throws Gson's runtime exceptions, which become a ParseError instead
            // of escaping the network thread.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(SystemStatus response) {
        listener.onResponse(response);
    }
}
