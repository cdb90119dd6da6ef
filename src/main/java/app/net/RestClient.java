/*
 * Holds the app's single OkHttp client and the Retrofit instances built on it, all created in the
 * static initializer along with the API, app and status hosts. Every call passes
 * AuthHeaderInterceptor, which sets Accept and usually a bearer token. A 401 reaches
 * TokenAuthenticator, which asks AuthManager for a new token and resends the request with it. The
 * client is stored in ImageLoaders, and call cancelling, cache clearing and the Retrofit services
 * all use that one shared client. The cache is emptied whenever a lineup reset or sign-out event
 * arrives through the event bus.
 */
package app.net;

import android.util.Log;

import com.fenneren.btv.application.BtvApplication;
import com.fenneren.btv.util.AppUtils;
import com.fenneren.btv.util.EventBusConfig;
import com.fenneren.btv.util.JsonUtils;

import app.solrarel.AiringManager;
import app.auth.AuthManager;

import retrofit2.converter.gson.GsonConverterFactory;

import org.greenrobot.eventbus.Subscribe;

import java.io.IOException;

import network.CallTag;
import java.util.Objects;

import okhttp3.Authenticator;
import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import retrofit2.Retrofit;

public final class RestClient {

    private static final String logTag = AppUtils.instance.tagFor(RestClient.class);

    /**
     * Static initializers run in textual order, so this is built before the static block and the
     * block can register it with the event bus.
     */
    public static final RestClient instance = new RestClient();

    /**
     * Assigned only in the static block; the getters and both Retrofit base URLs are derived from
     * them.
     */
    private static String apiHost;
    private static String appHost;

    private static String statusUrl;
    private static final Retrofit retrofit;
    private static final Retrofit retrofitV3;

    public static final String getTag() {
        return logTag;
    }

    /**
     * Matches on the tag set with Request.Builder.tag(Object). The client is read from
     * ImageLoaders, which holds it once class initialization has finished.
     */
    public final void cancelByTag(final Object tag) {
        // Cancel matching calls in both of the dispatcher's call lists
        final OkHttpClient okHttp = ImageLoaders.getClient();
        for (final Call call : okHttp.dispatcher().runningCalls()) {
            if (Objects.equals(call.request().tag(Object.class), tag)) {
                call.cancel();
            }
        }

        final OkHttpClient okHttp2 = ImageLoaders.getClient();
        for (final Call call : okHttp2.dispatcher().queuedCalls()) {
            if (Objects.equals(call.request().tag(Object.class), tag)) {
                call.cancel();
            }
        }

    }

    /**
     * Copies the shared Retrofit setup (client, Gson converter, main-thread callbacks) onto
     * another base URL, building a new Retrofit on each call. Retrofit rejects a base URL whose
     * path does not end in "/".
     */
    public final Object createServiceAt(final String baseUrl, Class api) {
        return retrofit.newBuilder().baseUrl(baseUrl).build().create(api);
    }

    /**
     * Services use the v2 base URL, and the caller casts the returned proxy to api.
     */
    public final Object createService(Class api) {
        return retrofit.create(api);
    }

    public final Object createV3Service(Class api) {
        return retrofitV3.create(api);
    }

    /**
     * EventBus delivers to priority 1 before default-priority (0) subscribers in the same thread
     * mode, so the cache is emptied before they react.
     */
    @Subscribe(priority = 1)
    public final void onLineupReset(final AiringManager.LineupResetEvent event) throws IOException {
        clearCache();
    }

    @Subscribe(priority = 1)
    public final void onLogout(final AuthManager.SignedOutEvent event) throws IOException {
        clearCache();
    }

    private RestClient() {
    }

    /**
     * evictAll removes every stored response, and the null check covers a client built without a
     * cache.
     */
    private final void clearCache() throws IOException {
        final OkHttpClient okHttp = ImageLoaders.getClient();
        final Cache cache = okHttp.cache();
        if (cache != null) {
            cache.evictAll();
        }
    }

    public final String getAccountUrl() {
        return appHost + "/account";
    }

    public final String getStatusUrl() {
        return statusUrl;
    }

    /**
     * Base URL of the v2 API, the one the Retrofit services use; ends in "/".
     */
    public final String getApiUrl() {
        return apiHost + "/v2/";
    }

    static {
        EventBusConfig.instance.getConfig().register(instance);
        // Hosts depend on the build flavor
        if (Objects.equals("production", "staging")) {
            apiHost = "https://api-stg.service.example";
            appHost = "https://app-stg.service.example";
            statusUrl = "https://system-status-stg.service.example/status.json/";
        } else if (Objects.equals("production", "development")) {
            apiHost = "https://api-dev.service.example";
            appHost = "https://app-dev.service.example";
            statusUrl = "https://system-status-dev.service.example/status.json/";
        } else {
            // Each host can be overridden by a JVM system property, and the second argument is
            // used when that property is unset.
            apiHost = System.getProperty("btv.api_host", "https://api.service.example");
            appHost = System.getProperty("btv.app_host", "https://app.service.example");
            statusUrl = System.getProperty("btv.status_url", "https://system-status.service.example/status.json/");
        }

        // The response cache lives in the app cache directory, capped at 16777216 bytes (16 MiB).
        // The interceptor adds headers to each call, and the authenticator handles 401 responses.
        final OkHttpClient okHttp = new OkHttpClient.Builder()
                .cache(new Cache(BtvApplication.Companion.getContext().getCacheDir(), 16777216L))
                .addInterceptor(new AuthHeaderInterceptor())
                .authenticator(new TokenAuthenticator()).build();
        // Published before any outside code can reach instance, so getClient returns this client
        // in cancelByTag and clearCache.
        ImageLoaders.setClient(okHttp);
        final Retrofit builtRetrofit = (new Retrofit.Builder())
                .baseUrl(apiHost + "/v2/")
                .addConverterFactory(GsonConverterFactory.create(JsonUtils.instance.getGson()))
                .client(okHttp)
                // Replies on the main thread, as Retrofit's Android platform does.
                .callbackExecutor(new android.os.Handler(android.os.Looper.getMainLooper())::post)
                .build();
        retrofit = builtRetrofit;
        // Shares the client, converter and callback executor with retrofit; only the base URL
        // differs (apiHost + "/v3/").
        retrofitV3 = builtRetrofit.newBuilder().baseUrl(apiHost + "/v3/").build();
    }

    /**
     * Added with addInterceptor, so it runs once per call, and follow-up requests built by
     * TokenAuthenticator are sent without passing through it again.
     */
    private static final class AuthHeaderInterceptor implements Interceptor {

        @Override
        public Response intercept(final Interceptor.Chain chain) throws IOException {
            final Request request = chain.request();
            final Request.Builder builder = request.newBuilder();
            builder.header("Accept", "application/json");
            // Accept is set on every request. Authorization is added unless the request carries a
            // CallTag tag.
            if (request.tag(CallTag.class) == null) {
                // header() replaces any Authorization the caller already set, and the call waits
                // until AuthManager returns the token.
                builder.header("Authorization", "Bearer " + AuthManager.INSTANCE.getAccessTokenOffMainThread());
            }

            return chain.proceed(builder.build());
        }
    }

    /**
     * OkHttp calls authenticate on a 401 and sends the returned request in place of the failed
     * one; returning null stops retrying and hands the 401 to the caller.
     */
    private static final class TokenAuthenticator implements Authenticator {

        @Override
        public Request authenticate(final Route route, final Response response) {
            final String tag = RestClient.getTag();
            String rejectedToken = null;
            Log.i(tag, "Re-authenticate");
            // Requests this authenticator has already rebuilt carry NoAuthTag, and for them
            // rejectedToken stays null.
            if (response.request().tag(NoAuthTag.class) == null) {
                final String header = response.request().header("Authorization");
                if (header != null) {
                    // Takes everything after the first space, so "Bearer abc123" gives "abc123".
                    // With no space, indexOf is -1 and the whole header is kept.
                    rejectedToken = header.substring(header.indexOf(" ") + 1);
                }
            }

            final AuthManager instance = AuthManager.INSTANCE;
            final String validAccessToken = instance.getValidAccessToken(rejectedToken);
            // Resends only when AuthManager supplies a token that differs from the rejected one.
            // The resent request is tagged with NoAuthTag, and its header comes from a fresh
            // getAccessTokenOffMainThread call.
            return validAccessToken != null && !Objects.equals(validAccessToken, rejectedToken)
                    ? response.request().newBuilder().tag(NoAuthTag.class, NoAuthTag.instance)
                    .header("Authorization", "Bearer " + instance.getAccessTokenOffMainThread())
                    .build() : null;
        }
    }
}
