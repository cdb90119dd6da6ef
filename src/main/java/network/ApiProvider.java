package network;

import app.auth.AuthManager;
import app.net.EventRegistry;

import com.fenneren.btv.api.apis.AuthApi;
import com.fenneren.btv.api.apis.LineupApi;
import com.fenneren.btv.api.apis.RecordingsApi;
import com.fenneren.btv.api.apis.ScheduledRecordingsApi;
import com.fenneren.btv.api.apis.SystemApi;
import com.fenneren.btv.api.apis.TokenApi;
import com.fenneren.btv.api.apis.UserApi;

/**
 * The app's REST services, built on the one Retrofit setup of {@link EventRegistry}. The token
 * service lives on the sign-in domain.
 */
public final class ApiProvider {

    private ApiProvider() {
    }

    public static SystemApi systemApi() {
        return (SystemApi) EventRegistry.instance.createService(SystemApi.class);
    }

    public static AuthApi authApi() {
        return (AuthApi) EventRegistry.instance.createService(AuthApi.class);
    }

    public static UserApi userApi() {
        return (UserApi) EventRegistry.instance.createService(UserApi.class);
    }

    public static TokenApi tokenApi() {
        return (TokenApi) EventRegistry.instance.createServiceAt(AuthManager.INSTANCE.getBaseUrl() + "/", TokenApi.class);
    }

    public static LineupApi lineupApi() {
        return (LineupApi) EventRegistry.instance.createService(LineupApi.class);
    }

    public static RecordingsApi recordingsApi() {
        return (RecordingsApi) EventRegistry.instance.createService(RecordingsApi.class);
    }

    public static ScheduledRecordingsApi scheduledRecordingsApi() {
        return (ScheduledRecordingsApi) EventRegistry.instance.createService(ScheduledRecordingsApi.class);
    }
}
