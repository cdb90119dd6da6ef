package com.fenneren.btv.activity.live;

import android.os.Bundle;
import android.util.Log;

import androidx.work.Operation;

import core.app.common.util.AppUtils;
import core.app.common.util.BusRegistry;
import core.app.common.util.DrawableUtils;

import com.fenneren.btv.R;
import com.fenneren.btv.activity.BaseActivity;
import com.fenneren.btv.application.AppContainer;
import com.fenneren.btv.media.live.EpgSyncWorker;

import org.greenrobot.eventbus.Subscribe;

public final class LiveSetupActivity extends BaseActivity {
    private static final String logTag = AppUtils.tag(LiveSetupActivity.class);
    private String inputId;

    /**
     * Only FAILURE ends the screen here; SUCCESS means queued, not synced, so the screen waits for
     * the bus events.
     */
    private void onEnqueueResult(Operation.State result) {
        if (result instanceof Operation.State.FAILURE) {
            Log.e(logTag, "Enqueue failed", ((Operation.State.FAILURE) result).getThrowable());
            AppUtils.toast(getString(R.string.toast_station_update_failed));
            finish();
        } else if (result instanceof Operation.State.SUCCESS) {
            Log.i(logTag, "Enqueue succeeded");
        }
        // else in progress
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The input id comes from the standard TV input extra; without it no sync can be queued.
        inputId = getIntent().getStringExtra("android.media.tv.extra.INPUT_ID");

        if (inputId != null) {
            getWindow().setBackgroundDrawable(DrawableUtils.createBackground(this));
            setContentView(R.layout.activity_live_setup);
        } else {
            Log.e(logTag, "No input id");
            AppUtils.toast(getString(R.string.toast_station_update_failed));
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registers for sync events while visible; onStop unregisters, so events posted while
        // stopped are not delivered here.
        BusRegistry.getBus().p(this);
        // Queues a sync on every onStart, so returning to this screen queues it again.
        EpgSyncWorker.enqueue(inputId)
                .getState()
                .observe(this, state -> onEnqueueResult(state));
    }

    @Override
    protected void onStop() {
        super.onStop();
        BusRegistry.getBus().r(this);
    }

    @Subscribe
    public void onSyncComplete(EpgSyncWorker.SyncCompleteEvent event) {
        AppUtils.toast(getString(R.string.toast_station_update_complete, AppContainer.getInstance().getDeviceInfo().productName));
        finish();
    }

    @Subscribe
    public void onSyncFailed(EpgSyncWorker.SyncFailedEvent event) {
        // A cancelled sync gets its own message; any other failure shows the generic failure
        // toast.
        AppUtils.toast(getString(event.cancelled ? R.string.toast_station_update_cancelled : R.string.toast_station_update_failed));
        finish();
    }
}
