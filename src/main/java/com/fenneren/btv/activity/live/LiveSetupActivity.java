/*
 * Starts a live station sync for the TV input named in the launching intent and keeps a splash
 * screen up until the sync ends. onCreate reads the input id and, when it is missing, shows a
 * failure toast and finishes without setting any layout. onStart registers on the event bus and
 * enqueues the sync through EpgSyncWorker while watching the enqueue state. The activity closes
 * when the enqueue fails or when a sync-complete or sync-failed event arrives, each case with its
 * own toast.
 */
package com.fenneren.btv.activity.live;

import android.media.tv.TvInputInfo;
import android.os.Bundle;
import android.util.Log;

import androidx.work.Operation;

import com.fenneren.btv.util.AppUtils;
import com.fenneren.btv.util.EventBusConfig;
import com.fenneren.btv.util.SplashImageUtil;

import com.fenneren.btv.R;
import com.fenneren.btv.activity.BaseActivity;
import app.solrarel.AiringManager;
import com.fenneren.btv.media.live.EpgSyncWorker;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class LiveSetupActivity extends BaseActivity {
    private static final String logTag = AppUtils.tagFor(LiveSetupActivity.class);
    /**
     * Set in onCreate from TvInputInfo.EXTRA_INPUT_ID and passed to the worker in onStart.
     */
    private String inputId;

    /**
     * Only FAILURE and SUCCESS act here; IN_PROGRESS falls through. A FAILURE means the work could
     * not be enqueued, while a sync that runs and fails is reported separately through
     * SyncFailedEvent.
     */
    private void onEnqueueResult(Operation.State result) {
        if (result instanceof Operation.State.FAILURE) {
            Log.e(logTag, "Enqueue failed", ((Operation.State.FAILURE) result).getThrowable());
            AppUtils.showToast(getString(R.string.toast_station_update_failed));
            finish();
        } else if (result instanceof Operation.State.SUCCESS) {
            Log.i(logTag, "Enqueue succeeded");
        }
        // else in progress
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inputId = getIntent().getStringExtra(TvInputInfo.EXTRA_INPUT_ID);

        if (inputId != null) {
            getWindow().setBackgroundDrawable(SplashImageUtil.INSTANCE.getSplashDrawable(this));
            setContentView(R.layout.activity_live_setup);
        } else {
            Log.e(logTag, "No input id");
            AppUtils.showToast(getString(R.string.toast_station_update_failed));
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so sync events reach this activity only while it
        // is started.
        EventBusConfig.getConfig().register(this);
        // The enqueue runs on every onStart. The state LiveData is observed with this activity as
        // lifecycle owner, so the observer stops with the activity.
        EpgSyncWorker.enqueueLiveSync(inputId)
                .getState()
                .observe(this, state -> onEnqueueResult(state));
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBusConfig.getConfig().unregister(this);
    }

    /**
     * With no thread mode given, EventBus delivers on the posting thread, whereas onSyncFailed
     * asks for the main thread.
     */
    @Subscribe
    public void onSyncComplete(EpgSyncWorker.SyncCompleteEvent event) {
        AppUtils.showToast(getString(R.string.toast_station_update_complete, AiringManager.INSTANCE.getMarket().getName()));
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncFailed(EpgSyncWorker.SyncFailedEvent event) {
        // The event's stopped flag selects the cancelled toast; any other failure gets the generic
        // failed toast.
        AppUtils.showToast(getString(event.stopped ? R.string.toast_station_update_cancelled : R.string.toast_station_update_failed));
        finish();
    }
}
