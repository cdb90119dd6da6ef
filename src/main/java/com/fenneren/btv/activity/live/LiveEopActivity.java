/*
 * Shows the activity_live_eop screen, and its button or the back key logs, posts an empty EopEvent
 * on the app event bus, then finishes the activity.
 */
package com.fenneren.btv.activity.live;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.fenneren.btv.util.AppUtils;
import com.fenneren.btv.util.EventBusConfig;

import com.fenneren.btv.R;
import com.fenneren.btv.activity.BaseActivity;

public final class LiveEopActivity extends BaseActivity {
    private static final String logTag = AppUtils.tagFor(LiveEopActivity.class);

    /**
     * Carries no data, so a subscriber learns only that this screen was left.
     */
    public static class EopEvent {
    }

    private void onContinue() {
        Log.i(logTag, "Continue");
        EventBusConfig.getConfig().post(new EopEvent());
        finish();
    }

    private void onButtonClick(View view) {
        onContinue();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The superclass back handling runs first, then the same path as the button, so leaving by
        // back still posts the event.
        onContinue();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_eop);
        findViewById(R.id.button_eop).setOnClickListener(view -> onButtonClick(view));
    }
}
