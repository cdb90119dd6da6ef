package com.fenneren.btv.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.FlowLiveDataConversions;
import androidx.lifecycle.Lifecycle;

import app.auth.AuthManager;
import app.channels.ChannelSelectionFragment;
import app.channels.CommunityFragment;
import app.channels.GuideFragment;
import app.channels.LiveFragment;
import app.channels.NationalFragment;
import app.channels.ScheduledRecordingsFragment;
import app.location.LocationTracker;
import app.solrarel.AiringManager;
import app.solrarel.DialogState;
import app.solrarel.StationLineup;
import app.solrarel.MediaPlaybackController;

import com.fenneren.btv.R;
import com.fenneren.btv.api.model.RecordedSchedule;
import com.fenneren.btv.api.model.Schedule;
import com.fenneren.btv.application.BtvApplication;
import com.fenneren.btv.util.EventBusConfig;
import com.fenneren.btv.view.PlayerView;
import com.fenneren.btv.view.ProgramInfoDialog;
import com.fenneren.btv.view.VideoOverlay;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

/**
 * The main screen: the player with its overlay on top, and below it the tabs of the live, guide,
 * national, community and recordings screens. In landscape on a phone the player takes the whole
 * screen. It runs the media session while started, hands the application's state callbacks to
 * itself, tracks the location for live playback and refreshes the lineup when resumed.
 */
public class MainActivity extends BaseActivity {
    /** A phone, where the player and the tabs can't be side by side. */
    private boolean compactLayout;
    /** The player fills the screen and the tabs are hidden. */
    private boolean expanded;
    private boolean overlayVisible;
    private VideoOverlay overlay;
    private TabLayout tabs;
    private View panel;
    private ProgramInfoDialog dialog;
    /** The tab shown before the current one, where the recordings pane's close button returns. */
    private int previousTab;
    /** Live playback needs the location: asked for once, tracked while started. */
    private boolean locationTracking;
    private boolean locationAsked;
    /**
     * Registered as a field initializer, since registration must happen before the activity is
     * started. A result arriving after onStop starts nothing, and the next onStart checks again.
     */
    private final ActivityResultLauncher<String[]> locationPermission = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    startLocationTracking();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        overlay = findViewById(R.id.video_overlay);
        tabs = findViewById(R.id.tabs);
        panel = findViewById(R.id.layout_tabs);
        compactLayout = !getResources().getBoolean(R.bool.isTablet);

        // The national and community tabs exist only for a lineup that has them.
        List<Integer> titles = new ArrayList<>();
        List<Fragment> screens = new ArrayList<>();
        titles.add(R.string.tab_live);
        screens.add(new LiveFragment());
        titles.add(R.string.tab_guide);
        screens.add(new GuideFragment());
        if (hasStations(AiringManager.INSTANCE.getNationalLineup())) {
            titles.add(R.string.tab_national);
            screens.add(new NationalFragment());
        }
        if (hasStations(AiringManager.INSTANCE.getCommunityLineup())) {
            titles.add(R.string.tab_community);
            screens.add(new CommunityFragment());
        }
        titles.add(R.string.tab_recordings);
        screens.add(new ScheduledRecordingsFragment());
        // On recreation the fragment manager restores the tab fragments with their tags, so they
        // are added only on a first start.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            for (int i = 0; i < screens.size(); i++) {
                // The "tab" + index tag is how showTab finds each screen. Only the first screen
                // starts visible.
                transaction.add(R.id.fragment_container, screens.get(i), "tab" + i);
                if (i != 0) {
                    transaction.hide(screens.get(i));
                }
            }
            // commitNow, so the fragments exist when selecting the first tab calls showTab below.
            transaction.commitNow();
        }
        for (int title : titles) {
            // Added unselected, so no selection event fires before the listener is set.
            tabs.addTab(tabs.newTab().setText(title), false);
        }
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Unselect fires before select, so previousTab holds the tab being left.
                previousTab = tab.getPosition();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // The saved index is the one onSaveInstanceState stored. getTabAt gives null for an index
        // outside the tabs, and then nothing is selected here.
        TabLayout.Tab first = tabs.getTabAt(savedInstanceState == null ? 0 : savedInstanceState.getInt("tab"));
        if (first != null) {
            first.select();
        }
        applyLayout(getResources().getConfiguration());
        // The channel selection screen sets the toolbar and the orientation; they go back when it closes.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            // A count of 0 means the channel selection screen has closed. It is the only entry
            // this activity puts on the back stack.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                setTitle(R.string.app_name);
                setHomeAsUpEnabled(false);
                setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        });

        // The application's callbacks (dialogs, picture-in-picture checks) need a started
        // activity, so they are observed only while this one is started.
        FlowLiveDataConversions.asLiveData(BtvApplication.Companion.getStateFlow())
                .observe(this, callback -> callback.invoke(this));
    }

    private static boolean hasStations(StationLineup lineup) {
        return lineup != null && !lineup.getStations().isEmpty();
    }

    private void showTab(int position) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Fragments whose tag doesn't start with "tab", such as the channel selection screen, are
        // left as they are.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            String tag = fragment.getTag();
            if (("tab" + position).equals(tag)) {
                transaction.show(fragment);
            } else if (tag != null && tag.startsWith("tab")) {
                transaction.hide(fragment);
            }
        }
        // commit, not commitNow, so the switch runs on a later main-loop pass.
        transaction.commit();
    }

    /** The player fills a phone's screen in landscape; otherwise the tabs show below or beside it. */
    private void applyLayout(Configuration config) {
        // Only a phone in landscape expands. A tablet always keeps the tabs visible.
        expanded = compactLayout && config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        panel.setVisibility(expanded ? View.GONE : View.VISIBLE);
        overlay.setOverlayLayoutMode(expanded ? 2 : compactLayout ? 0 : 1);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (dialog != null) {
            dialog.closeWithAction();
        }
        applyLayout(newConfig);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBusConfig.config.register(this);
        overlay.registerEvents();
        // Paired with releaseSession in onStop, so the session exists only while the activity is
        // started.
        MediaPlaybackController.INSTANCE.startSession();
        startLocationTracking();
        // Without a granted permission, asks once per activity instance. locationAsked is not
        // saved across recreation.
        if (!locationTracking && !locationAsked) {
            locationAsked = true;
            locationPermission.launch(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
        }
    }

    private void startLocationTracking() {
        // Either coarse or fine location is enough. locationTracking keeps startTracking from
        // running twice.
        if (!locationTracking && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            locationTracking = true;
            LocationTracker.INSTANCE.startTracking(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the lineup on every resume, not only the first.
        AiringManager.INSTANCE.refresh();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistered while stopped, so sign-out and overlay events are handled only while the
        // activity is started.
        EventBusConfig.config.unregister(this);
        // The session is released first, so the paused position is saved before the overlay
        // resets to live.
        MediaPlaybackController.INSTANCE.releaseSession();
        overlay.reset();
        if (locationTracking) {
            locationTracking = false;
            LocationTracker.INSTANCE.stopTracking();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to select the same tab after recreation.
        outState.putInt("tab", tabs.getSelectedTabPosition());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_channels) {
            // addToBackStack(null) lets the up button pop the channel selection screen. The
            // back-stack listener then restores the title and orientation.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new ChannelSelectionFragment())
                    .addToBackStack(null).commit();
        } else if (id == R.id.menu_sign_out) {
            AuthManager.INSTANCE.signOut();
        } else if (id == android.R.id.home) {
            getSupportFragmentManager().popBackStack();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Subscribe
    public void onSignedOut(AuthManager.SignedOutEvent event) {
        // The startup screen offers the zip code and sign-in screens again.
        startActivity(new Intent(this, StartupActivity.class));
        // finish removes this screen, so going back from the startup screen doesn't return here.
        finish();
    }

    @Subscribe
    public void onOverlayVisibility(VideoOverlay.OverlayVisibilityEvent event) {
        // Read by toggleOverlayIfCollapsed.
        overlayVisible = event.isVisible();
    }

    public boolean getCompactLayout() {
        return compactLayout;
    }

    public boolean getExpanded() {
        return expanded;
    }

    public boolean isFullscreen() {
        return expanded;
    }

    public boolean isPlayerMinimized() {
        return !expanded;
    }

    /** The overlay's button that shows the tabs: leaves the full-screen player. */
    public void showMainMenu() {
        if (expanded) {
            expanded = false;
            panel.setVisibility(View.VISIBLE);
            // applyLayout isn't called, so expanded stays false until the next configuration
            // change recalculates it.
            overlay.setOverlayLayoutMode(compactLayout ? 0 : 1);
        }
    }

    /** Shows the player's controls when they are hidden, as a tap on the player does. */
    public void toggleOverlayIfCollapsed() {
        if (!overlayVisible) {
            EventBusConfig.config.post(new PlayerView.ClickEvent());
        }
    }

    public Dialog createDialog(Context context, DialogState state) {
        // Kept so a configuration change can close it.
        dialog = new ProgramInfoDialog(context, state);
        return dialog;
    }

    public DialogState getDialogState(Dialog dialog) {
        // Null for any dialog that isn't a ProgramInfoDialog.
        return dialog instanceof ProgramInfoDialog ? ((ProgramInfoDialog) dialog).getCurrentItem() : null;
    }

    public void setHomeAsUpEnabled(boolean enabled) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    public void setSubtitleText(CharSequence text) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(text);
        }
    }

    /** The recordings pane's close button: back to the tab shown before it. */
    public void reloadRecordings() {
        // previousTab starts at 0, so without an earlier tab change this returns to the first tab.
        TabLayout.Tab tab = tabs.getTabAt(previousTab);
        if (tab != null) {
            tab.select();
        }
    }

    /** Shows the recordings tab. */
    private void showRecordingsTab() {
        // The recordings tab is always added last in onCreate.
        TabLayout.Tab tab = tabs.getTabAt(tabs.getTabCount() - 1);
        if (tab != null) {
            tab.select();
        }
    }

    public void showRecording(RecordedSchedule recordedSchedule, int source) {
        createDialog(this, recordedSchedule).show();
    }

    public void showSchedule(Schedule schedule, int source) {
        showRecordingsTab();
    }

    public void showMainScreen() {
        showMainMenu();
    }
}
