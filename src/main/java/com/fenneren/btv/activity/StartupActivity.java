/*
 * Runs the startup screen. It either forwards straight to MainActivity or shows the splash layout
 * with zip code and sign-in fragments while authentication and AiringManager initialization
 * proceed. Between onStart and onStop it listens on the event bus, and those events drive the
 * progress bar, the error and retry dialogs and navigation. A two-second timer posted to a
 * main-thread handler and the global StartupDelay flag hold the screen for a minimum time.
 * Navigation happens when both the timer and initialization are done, in whichever finishes last.
 * A single dialog field is shared by the error, retry and system status dialogs, and while it is
 * set, navigation and the logout refresh are held back.
 */
package com.fenneren.btv.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.FragmentTransaction;

import app.auth.AuthManager;

import com.fenneren.btv.api.apis.SystemApi;
import com.fenneren.btv.api.model.PintoClientError;
import com.fenneren.btv.api.model.PintoClientErrorKt;
import com.fenneren.btv.api.model.SystemStatus;
import com.fenneren.btv.api.response.CallException;
import com.fenneren.btv.api.response.ResponseHandler;
import com.fenneren.btv.util.AppUtils;
import com.fenneren.btv.util.EventBusConfig;
import com.fenneren.btv.util.LogoImageUtil;
import com.fenneren.btv.util.PreferencesHelper;
import com.fenneren.btv.util.SplashImageUtil;

import common.StartupDelay;

import app.channels.SignInFragment;
import app.channels.ZipCodeFragment;

import app.net.ImageLoaders;

import app.solrarel.AiringManager;

import network.ApiProvider;

import org.greenrobot.eventbus.Subscribe;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import retrofit2.Call;
import retrofit2.Response;

import app.resids.ColorIds;
import app.resids.DrawableIds;
import app.resids.LayoutIds;
import app.resids.StringIds;
import app.resids.ViewIds;

/**
 * Startup screen. It opens MainActivity only when solrarel are initialized and StartupDelay has
 * elapsed. Otherwise it shows the splash and the zip code or sign-in screens.
 */
public final class StartupActivity extends BaseActivity {
    /**
     * Holds the one dialog on screen, or null when none is showing. Every dismiss listener resets
     * it, and navigateToMain and onLogout check it before acting.
     */
    private AlertDialog dialog;
    private ImageView logoImage;
    private ImageView marketImage;
    private View marketGradient;
    private ProgressBar progress;
    /**
     * The posted two-second runnable. It is non-null only while waiting, which stops
     * applyBackground from posting a second one and lets onStop remove it.
     */
    private Runnable pendingRunnable;
    /**
     * Bound to the main looper, so the delay runnable and the retry action run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Subscribe
    public final void onAuthentication(AuthManager.AuthStartedEvent event) {
        progress.setVisibility(View.VISIBLE);
    }

    /**
     * The message is picked in this order: connection error, authentication error, the exception's
     * own message, then the parsed client error. For example, an empty message with a client error
     * whose message is set but whose code is "ValidationFailed", and whose error list is null,
     * falls back to the generic authentication text.
     */
    @Subscribe
    public final void onAuthenticationFailed(AuthManager.AuthFailedEvent event) {
        String string = null;
        progress.setVisibility(View.GONE);
        CallException error = event.getError();
        if (error.isConnectionError()) {
            string = getString(StringIds.error_connection);
        } else if (error.isAuthError()) {
            string = getString(StringIds.error_authentication);
        } else {
            String errorMessage = error.getMessage();
            if (errorMessage != null && errorMessage.length() != 0) {
                string = errorMessage;
            } else {
                PintoClientError pintoError = PintoClientErrorKt.pintoErrorFromCallException(error);
                if (pintoError == null) {
                    string = getString(StringIds.error_authentication);
                } else {
                    CharSequence pintoMessage = pintoError.getMessage();
                    if (pintoMessage != null && pintoMessage.length() != 0 && !"ValidationFailed".equals(pintoError.getCode())) {
                        string = pintoError.getMessage();
                    } else if (pintoError.getErrors() == null) {
                        string = getString(StringIds.error_authentication);
                    }
                    // An error that carries a list of errors shows no dialog
                }
            }
        }
        // The auth fragment is re-added whether or not a dialog follows.
        showAuthFragment();
        if (string != null) {
            showErrorDialog(string);
        }
    }

    @Subscribe
    public final void onLineupInitializeFailed(AiringManager.ErrorEvent event) {
        progress.setVisibility(View.GONE);
        // Authentication errors get no retry dialog here; only the progress bar is hidden.
        if (event.getError().isConnectionError()) {
            showRetryDialog(StringIds.error_connection);
        } else if (!event.getError().isAuthError()) {
            showRetryDialog(StringIds.error_lineup);
        }
    }

    @Subscribe
    public final void onLineupInitialized(AiringManager.SolrarelInitializedEvent event) {
        // If the delay has not elapsed yet, onDelayElapsed navigates when the timer fires.
        if (StartupDelay.isElapsed()) {
            navigateToMain();
        }
    }

    @Subscribe
    public final void onLogout(AuthManager.SignedOutEvent event) {
        // Skipped while a dialog is showing, so the screen is not rebuilt under it.
        if (dialog == null) {
            progress.setVisibility(View.GONE);
            updateState();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When both conditions hold, the layout is never set and the view fields stay null.
        if (AiringManager.INSTANCE.isInitialized() && StartupDelay.isElapsed()) {
            navigateToMain();
        } else {
            setContentView(LayoutIds.activity_splash);
            marketImage = findViewById(ViewIds.image_market);
            marketGradient = findViewById(ViewIds.view_gradient);
            logoImage = findViewById(ViewIds.image_logo);
            progress = findViewById(ViewIds.progress);
            updateState();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri uri = intent.getData();
        if (uri != null) {
            String localUri = uri.toString();
            // Only redirects starting with this scheme and host are passed to AuthManager; any
            // other URI is ignored.
            if (localUri.startsWith("localbtv://cognito_signup")) {
                AuthManager.INSTANCE.onRedirect(uri);
            }
        }
    }

    private final void updateState() {
        applyBackground();
        showAuthFragment();
    }

    /**
     * The outcome of the refresh arrives later as a SolrarelInitializedEvent or an ErrorEvent.
     */
    private final void showProgress() {
        progress.setVisibility(View.VISIBLE);
        AiringManager.INSTANCE.refresh();
    }

    private final void showAuthFragment() {
        AuthManager authManager = AuthManager.INSTANCE;
        // The zip code screen is added only when the user is signed out, not authenticating, and
        // no fragment has been added yet.
        if (!authManager.isSignedIn() && !authManager.isAuthenticating() && getSupportFragmentManager().getFragments().size() == 0) {
            getSupportFragmentManager().beginTransaction().replace(ViewIds.fragment_container, new ZipCodeFragment(), ZipCodeFragment.class.getSimpleName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
            // A stored "cookie" key is removed and the sign-in fragment is stacked over the zip
            // code fragment on the back stack, so back returns to zip code. Removing the key means
            // this happens only once.
            if (PreferencesHelper.hasKey("cookie")) {
                PreferencesHelper.remove("cookie");
                String fragTag = SignInFragment.class.getSimpleName();
                getSupportFragmentManager().beginTransaction().replace(ViewIds.fragment_container, new SignInFragment(), fragTag).addToBackStack(fragTag).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
            }
        }
    }

    private final void applyBackground() {
        // The splash drawable is looked up only when signed in. When signed out, or when no splash
        // is available, the market image, gradient and logo are shown over the startup background
        // color.
        Drawable drawable = AuthManager.INSTANCE.isSignedIn() ? SplashImageUtil.INSTANCE.getSplashDrawable(this) : null;
        if (drawable != null) {
            marketImage.setVisibility(View.GONE);
            marketGradient.setVisibility(View.GONE);
            logoImage.setVisibility(View.GONE);
            getWindow().setBackgroundDrawable(drawable);
        } else {
            marketImage.setVisibility(View.VISIBLE);
            marketGradient.setVisibility(View.VISIBLE);
            logoImage.setVisibility(View.VISIBLE);
            getWindow().setBackgroundDrawableResource(ColorIds.startup_background);
        }
        // Keep the startup screen up for at least two seconds
        if (!StartupDelay.isElapsed() && this.pendingRunnable == null) {
            Runnable runnable = () -> onDelayElapsed(this);
            this.pendingRunnable = runnable;
            this.handler.postDelayed(runnable, 2000L);
        }
    }

    /**
     * If solrarel are not initialized yet, onLineupInitialized will navigate once they are.
     */
    private static final void onDelayElapsed(StartupActivity activity) {
        // Setting the flag globally makes later isElapsed checks in onLineupInitialized, onCreate
        // and onStart pass.
        StartupDelay.setElapsed(true);
        activity.pendingRunnable = null;
        if (AiringManager.INSTANCE.isInitialized()) {
            activity.navigateToMain();
        }
    }

    private final void showErrorDialog(String message) {
        // Only one dialog is shown at a time. The dismiss listener clears the field so a later
        // error can show again.
        if (dialog == null) {
            dialog = new MaterialAlertDialogBuilder(this).setMessage(message).setPositiveButton(StringIds.ok, null)
                    .setOnDismissListener(dialogInterface -> clearErrorDialog(this, dialogInterface)).show();
        }
    }

    /**
     * Runs on any dismissal, including the one in onStop, so the next error can open a new dialog.
     */
    private static final void clearErrorDialog(StartupActivity activity, DialogInterface dialogInterface) {
        activity.dialog = null;
    }

    /**
     * Retry shows progress and refreshes again. Both the Cancel button and cancelling the dialog
     * finish the activity, and every dismissal clears the dialog field.
     */
    private final void showRetryDialog(int message) {
        if (dialog == null) {
            dialog = new MaterialAlertDialogBuilder(this).setMessage(message)
                    .setPositiveButton(StringIds.retry, (dialogInterface, which) -> onRetryClicked(this, dialogInterface, which))
                    .setNegativeButton(StringIds.cancel, (dialogInterface, which) -> onFinishClicked(this, dialogInterface, which))
                    .setOnCancelListener(dialogInterface -> finishOnCancel(this, dialogInterface))
                    .setOnDismissListener(dialogInterface -> clearRetryDialog(this, dialogInterface)).show();
        }
    }

    private static final void onRetryClicked(StartupActivity activity, DialogInterface dialogInterface, int which) {
        // Posting runs showProgress on a later pass of the main loop, after the click handling has
        // returned.
        activity.handler.post(() -> runShowProgress(activity));
    }

    private static final void runShowProgress(StartupActivity activity) {
        activity.showProgress();
    }

    private static final void onFinishClicked(StartupActivity activity, DialogInterface dialogInterface, int which) {
        activity.finish();
    }

    private static final void finishOnCancel(StartupActivity activity, DialogInterface dialogInterface) {
        activity.finish();
    }

    private static final void clearRetryDialog(StartupActivity activity, DialogInterface dialogInterface) {
        activity.dialog = null;
    }

    private final void navigateToMain() {
        // Does nothing while any dialog is showing. After the status dialog this never resumes,
        // because dismissing it finishes the activity.
        if (dialog == null) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            // The splash and logo fetches start only after MainActivity has been launched.
            SplashImageUtil.INSTANCE.fetchSplash();
            LogoImageUtil.INSTANCE.fetchLogo();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with getConfig().unregister(this) in onStop.
        EventBusConfig.INSTANCE.getConfig().register(this);
        boolean mustFetchStatus = false;
        // While authenticating, only the spinner is shown. When signed in and initialized, it
        // navigates if the delay is over; otherwise it waits for the timer. When signed in but not
        // initialized, it starts a refresh. Every path except immediate navigation also fetches
        // system status. For example, signed in, initialized and delay not elapsed means no
        // navigation now, a status fetch, and navigation later from onDelayElapsed.
        if (AuthManager.INSTANCE.isAuthenticating()) {
            progress.setVisibility(View.VISIBLE);
            mustFetchStatus = true;
        } else if (AuthManager.INSTANCE.isSignedIn()) {
            if (AiringManager.INSTANCE.isInitialized()) {
                if (StartupDelay.isElapsed()) {
                    navigateToMain();
                } else {
                    mustFetchStatus = true;
                }
            } else {
                showProgress();
                mustFetchStatus = true;
            }
        } else {
            mustFetchStatus = true;
        }
        if (mustFetchStatus) {
            fetchSystemStatus();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBusConfig.INSTANCE.getConfig().unregister(this);
        // Stopping dismisses the dialog and cancels the pending two-second timer. Setting
        // the delay to elapsed keeps applyBackground from starting another wait later.
        progress.setVisibility(View.GONE);
        AppCompatDialog current = dialog;
        if (current != null) {
            // dismiss() triggers the dialog's dismiss listener, which either clears the field or,
            // for the status dialog, finishes the activity.
            current.dismiss();
        }
        Runnable pending = this.pendingRunnable;
        if (pending != null) {
            this.handler.removeCallbacks(pending);
        }
        this.pendingRunnable = null;
        StartupDelay.setElapsed(true);
    }

    @Override
    public void onBackPressed() {
        AuthManager authManager = AuthManager.INSTANCE;
        // Once signing in has started, back closes the screen instead of popping fragments.
        // Otherwise the default pops the back stack, for example from sign-in to zip code.
        if (authManager.isAuthenticating() || authManager.isSignedIn()) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Static accessors that let the status callback read and replace the shared dialog field.
     */
    public static final AlertDialog getDialog(StartupActivity activity) {
        return activity.dialog;
    }

    public static final void setDialog(StartupActivity activity, AlertDialog alertDialog) {
        activity.dialog = alertDialog;
    }

    private final void fetchSystemStatus() {
        // The call is enqueued asynchronously. A successful body reaches handleStatus through
        // onResponse(Object), while a failure is only logged and leaves startup running.
        SystemApi.DefaultImpls.systemStatus(ApiProvider.systemApi(), this, null, 2, null).enqueue(new ResponseHandler() {
            // Any dismissal of the status dialog, whether by button, back or onStop, clears the
            // field and finishes the activity.
            private static final void onStatusDialogDismissed(StartupActivity activity, DialogInterface dialogInterface) {
                StartupActivity.setDialog(activity, null);
                activity.finish();
            }

            public void handleStatus(SystemStatus response) {
                boolean updateRequired = AppUtils.INSTANCE.isUpdateRequired(response);
                // A dialog appears only when an update is required or the status code is non-zero.
                // If no update is needed and the code is 0, nothing changes.
                if (updateRequired || response.getStatus().getCode() != 0) {
                    Log.i(StartupDelay.getTag(), "System status positive");
                    // Posted before the dialog is built, so other event bus subscribers learn of
                    // the alert.
                    EventBusConfig.INSTANCE.getConfig().post(new AiringManager.StatusAlertEvent());
                    AppCompatDialog previous = StartupActivity.getDialog(StartupActivity.this);
                    if (previous != null) {
                        // Its dismiss listener would run after the status dialog is set and clear
                        // it, or finish the activity.
                        previous.setOnDismissListener(null);
                        previous.dismiss();
                    }
                    StartupActivity activity = StartupActivity.this;
                    // The app's update text takes precedence over the server message when an
                    // update is required.
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity)
                            .setMessage(updateRequired ? activity.getString(StringIds.update_required) : response.getStatus().getMessage())
                            .setPositiveButton(StringIds.ok, (dialogInterface, which) -> onUpdateClicked(updateRequired, dialogInterface, which));
                    StartupActivity.setDialog(activity, builder.setOnDismissListener(dialogInterface -> onStatusDialogDismissed(activity, dialogInterface)).create());
                    Dialog statusDialog = StartupActivity.getDialog(activity);
                    if (statusDialog != null) {
                        // Touches outside the dialog do not close it, so it closes only through
                        // its button or a cancel.
                        statusDialog.setCanceledOnTouchOutside(false);
                    }
                    Dialog shownDialog = StartupActivity.getDialog(activity);
                    if (shownDialog != null) {
                        shownDialog.show();
                    }
                }
            }

            @Override
            public void onFailure(Call call, Throwable throwable) {
                // The framework-level callbacks delegate to ResponseHandler's defaults, which in
                // turn call the typed onFailure or onResponse overrides below.
                ResponseHandler.DefaultImpls.onFailure(this, call, throwable);
            }

            @Override
            public void onResponse() {
                ResponseHandler.DefaultImpls.onResponse(this);
            }

            @Override
            public void onFailure(CallException e) {
                Log.e(StartupDelay.getTag(), "Error getting status: " + e.getCause(), e);
            }

            @Override
            public void onResponse(Object response) {
                // The body is cast to SystemStatus without a check; another type would throw
                // ClassCastException here.
                handleStatus((SystemStatus) response);
            }

            @Override
            public void onResponse(Call call, Response response) {
                ResponseHandler.DefaultImpls.onResponse(this, call, response);
            }

            // Opens the store only for the update-required case. In either case the button
            // dismisses the dialog, which then finishes the activity.
            private static final void onUpdateClicked(boolean openStore, DialogInterface dialogInterface, int which) {
                if (openStore) {
                    AppUtils.INSTANCE.openStore();
                }
            }
        });
    }

    public final void loadMarketImage(String url) {
        // Needs the splash layout, since marketImage is set only in onCreate's non-navigating
        // path.
        ImageLoaders.loadImageWithPlaceholder(marketImage, url, DrawableIds.market_placeholder);
    }

    public final void loadLogoImage(String url) {
        // Same rule as loadMarketImage, applied to the logo view with its own placeholder.
        ImageLoaders.loadImageWithPlaceholder(logoImage, url, DrawableIds.logo_placeholder);
    }

    public final void setProgressVisible(boolean visible) {
        // false maps to GONE rather than INVISIBLE, so the bar takes no layout space.
        progress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
