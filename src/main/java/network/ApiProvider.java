/*
 * Each accessor asks RestClient.instance for the service again and casts the result, so no service
 * is held here. All but the token service use RestClient's base URL. The token service is built at
 * AuthManager's base URL instead.
 */
package network;

import app.auth.AuthManager;
import app.net.RestClient;

import com.fenneren.btv.api.apis.AuthApi;
import com.fenneren.btv.api.apis.LineupApi;
import com.fenneren.btv.api.apis.RecordingsApi;
import com.fenneren.btv.api.apis.ScheduledRecordingsApi;
import com.fenneren.btv.api.apis.SystemApi;
import com.fenneren.btv.api.apis.TokenApi;
import com.fenneren.btv.api.apis.UserApi;

/**
 * The app's REST services, built on the one Retrofit setup of {@link RestClient}. The token
 * service lives on the sign-in domain.
 */
public final class ApiProvider {

    private ApiProvider() {
    }

    public static SystemApi systemApi() {
        return (SystemApi) RestClient.instance.createService(SystemApi.class);
    }

    public static AuthApi authApi() {
        return (AuthApi) RestClient.instance.createService(AuthApi.class);
    }

    public static UserApi userApi() {
        return (UserApi) RestClient.instance.createService(UserApi.class);
    }

    public static TokenApi tokenApi() {
        return (TokenApi) RestClient.instance.createServiceAt(AuthManager.INSTANCE.getBaseUrl() + "/", TokenApi.class);
    }

    public static LineupApi lineupApi() {
        return (LineupApi) RestClient.instance.createService(LineupApi.class);
    }

    public static RecordingsApi recordingsApi() {
        return (RecordingsApi) RestClient.instance.createService(RecordingsApi.class);
    }

    public static ScheduledRecordingsApi scheduledRecordingsApi() {
        return (ScheduledRecordingsApi) RestClient.instance.createService(ScheduledRecordingsApi.class);
    }
}
