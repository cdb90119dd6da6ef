/*
 * Hosts the video surface, subtitles, shutter, error text and banner beneath a Leanback playback
 * overlay that is driven by a PlaybackController glue built in onActivityCreated. Between onStart
 * and onStop the fragment is on the event bus, attaches the glue host and hands its texture and
 * subtitle views to the shared MediaPlaybackController. onStop reverses these steps and clears the
 * banner. The glue's play-state callback decides shutter visibility, aspect ratio, error-text
 * dismissal, seek enabling and the keep-screen-on flag. In fullscreen, showing the controls hides
 * the banner, and the skipAutoHide flag lets a single showControlsOverlay call be skipped.
 */
package com.fenneren.btv.fragment.playback;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.CaptioningManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.leanback.app.PlaybackSupportFragment;

import com.fenneren.btv.util.EventBusConfig;

import com.fenneren.btv.R;
import com.fenneren.btv.activity.MainActivity;
import com.fenneren.btv.api.model.RecordedSchedule;
import com.fenneren.btv.api.model.Schedule;
import androidx.leanback.app.PlaybackSupportFragmentGlueHost;
import com.fenneren.btv.application.BtvApplication;
import com.fenneren.btv.media.PlaybackState;
import app.solrarel.MediaPlaybackController;
import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SubtitleView;

import org.greenrobot.eventbus.Subscribe;

import java.util.Objects;

public final class PlaybackFragment extends PlaybackSupportFragment {
    /**
     * A shared singleton player, so the fragment only lends it views and takes them back in
     * onStop.
     */
    private final MediaPlaybackController videoPlayer = MediaPlaybackController.INSTANCE;

    /**
     * Created in onActivityCreated. onStart, showErrorMessage, hideErrorMessage and
     * setPlaybackActive all dereference it, so they need that step to have run first.
     */
    private PlaybackController playbackController;
    /**
     * Built in onActivityCreated, attached to the glue in onStart and swapped for null in onStop.
     */
    private PlaybackSupportFragmentGlueHost glueHost;

    private AspectRatioFrameLayout aspectRatioLayout;
    private TextureView videoView;
    private SubtitleView subtitleView;
    private FrameLayout shutterLayout;
    private TextView errorText;
    private ConstraintLayout bannerLayout;
    private ImageView bannerLogo;
    private TextView bannerName;
    private TextView bannerDetail;

    /**
     * Caches the ratio last given to the layout so that applyAspectRatio touches the layout only
     * on a change. The initial 16/9 (about 1.778) is applied in onCreateView.
     */
    private float aspectRatio = 16f / 9f;
    /**
     * When set, the next showControlsOverlay call neither hides the banner nor reaches super; it is cleared after
     * one call.
     */
    private boolean skipAutoHide = false;

    private void hideShutter() {
        shutterLayout.setVisibility(View.GONE);
    }

    /**
     * The tasks are kept as fields so that the same Runnable instance goes to both postDelayed and
     * removeCallbacks. A fresh method reference would not match a pending post and could not
     * cancel it.
     */
    private final Runnable hideShutterTask = this::hideShutter;

    private void hideBanner() {
        bannerLayout.setVisibility(View.GONE);
    }

    private final Runnable hideBannerTask = this::hideBanner;

    /**
     * Uses exact float comparison, so a state that reports 16f/9f again causes no layout call.
     */
    private void applyAspectRatio(float a) {
        if (a != aspectRatio) {
            aspectRatioLayout.setAspectRatio(a);
            aspectRatio = a;
        }
    }

    void setBannerDetail(String text) {
        bannerDetail.setText(text);
    }

    void setBannerName(String text) {
        bannerName.setText(text);
    }

    /**
     * Cancelling any pending hide first means a repeat call restarts the full 3000 ms, so an older
     * timer cannot cut it short. With autohide false, the banner stays until something hides it.
     */
    public void showBanner(boolean autohide) {
        bannerLayout.removeCallbacks(hideBannerTask);
        bannerLayout.setVisibility(View.VISIBLE);

        if (autohide) bannerLayout.postDelayed(hideBannerTask, 3000);
    }

    /**
     * getActivity is null once the fragment is detached, and the cast assumes MainActivity is the
     * host.
     */
    void openRecording(RecordedSchedule recordedSchedule) {
        final MainActivity activity = (MainActivity) getActivity();

        if (activity != null) {
            activity.showRecording(recordedSchedule, 1);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered on the bus only between onStart and onStop, matching the player view attach and
        // detach.
        EventBusConfig.getConfig().register(this);

        playbackController.setHost(glueHost);

        // Copies the title and subtitle from the glue's PlaybackState into the glue, so the
        // overlay shows the current item again after a restart.
        final PlaybackState playbackState = playbackController.getPlaybackState();
        playbackController.setTitle(playbackState.getTitle());
        playbackController.setSubtitle(playbackState.getSubtitle());

        videoPlayer.setCastVideoSurface(videoView);
        videoPlayer.setSubtitleView(subtitleView);

        // Each start begins with the controls hidden and the banner shown for 3 s.
        hideControlsOverlay(false);
        showBanner(true);
    }

    void openSchedule(Schedule s) {
        final MainActivity activity = (MainActivity) getActivity();

        if (activity != null) {
            activity.showSchedule(s, 1);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBusConfig.getConfig().unregister(this);

        // Raises the shutter again and drops the pending hide tasks, so no delayed hide fires on a
        // stopped fragment.
        shutterLayout.setVisibility(View.VISIBLE);
        bannerLayout.removeCallbacks(hideBannerTask);
        shutterLayout.removeCallbacks(hideShutterTask);

        playbackController.setHost(null);

        videoPlayer.setVideoSurface(videoView);
        videoPlayer.releaseVideoViews();

        // Clears the banner for the next start; setBannerLogo(null) also removes the logo view.
        setBannerName(null);
        setBannerDetail(null);
        setBannerLogo(null);
    }

    void openMainScreen() {
        final MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.showMainScreen();
        }
    }

    /**
     * Acts only in STATE_ERROR. In fullscreen the banner is pinned without autohide and the text
     * is 18; otherwise the banner is hidden and the text is 8.
     */
    public void showErrorMessage(boolean fullscreen) {
        final PlaybackState playbackState = playbackController.getPlaybackState();

        // The error state also keeps the shutter up elsewhere.
        if (playbackState.getState() == PlaybackStateCompat.STATE_ERROR) {
            String errorMessage = playbackState.getErrorMessage();
            if (fullscreen) {
                showBanner(false);
                errorText.setTextSize(18.0f);
                if (playbackState.getErrorCode() == PlaybackStateCompat.ERROR_CODE_APP_ERROR) {
                    // Retry instructions are added only in fullscreen and only for an app error;
                    // the small player shows the bare message.
                    errorMessage += BtvApplication.requireApplication().getString(R.string.alert_try_again_instructions);
                }
            } else {
                hideBannerIfShown();
                errorText.setTextSize(8.0f);
            }

            errorText.setText(errorMessage);
            errorText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Acts only in the error state; when playback leaves the error state, the play-state callback
     * hides the text itself.
     */
    public void hideErrorMessage() {
        final PlaybackState playbackState = playbackController.getPlaybackState();

        if (playbackState.getState() == PlaybackStateCompat.STATE_ERROR) {
            errorText.setVisibility(View.GONE);
        }
    }

    boolean isInFullscreen() {
        final MainActivity activity = (MainActivity) getActivity();

        return (activity != null && activity.isFullscreen());
    }

    /**
     * Unlike showErrorMessage, this does not check the playback state. It picks the large layout
     * when the player is not minimized, not by isFullscreen. Type 1 adds the retry instructions.
     * Any pending shutter hide is cancelled so the message sits over a raised shutter.
     */
    @Override
    protected void onError(int type, CharSequence errorText) {
        final MainActivity activity = (MainActivity) getActivity();
        final boolean fullscreen = (activity != null && !activity.isPlayerMinimized());

        hideControlsOverlay(false);

        String text = errorText.toString();

        if (fullscreen) {
            showBanner(false);
            this.errorText.setTextSize(18.0f);
            if (type == 1) {
                text += BtvApplication.requireApplication().getString(R.string.alert_try_again_instructions);
            }
        } else {
            hideBannerIfShown();
            this.errorText.setTextSize(8.0f);
        }

        this.errorText.setText(text);
        this.errorText.setVisibility(View.VISIBLE);
        shutterLayout.removeCallbacks(hideShutterTask);
        shutterLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void setControlsOverlayAutoHideEnabled(boolean active) {
        // Only when the active flag actually changes and the view exists; a focused view means the
        // showControlsOverlay call that follows should not hide controls.
        if (active != isControlsOverlayAutoHideEnabled() && isResumed()) {
            if (Objects.requireNonNull(getView()).hasFocus()) {
                // Skip the next showControlsOverlay() call while the view holds focus
                skipAutoHide = true;
            }
        }

        super.setControlsOverlayAutoHideEnabled(active);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Follows the system caption settings. For example, a font scale of 1.5 gives 0.0533 × 1.5
        // ≈ 0.08, a fraction of the subtitle view's height. When there is no captioning service,
        // the view keeps its defaults.
        final CaptioningManager manager = (CaptioningManager)
                Objects.requireNonNull(getContext()).getSystemService(Context.CAPTIONING_SERVICE);

        if (manager != null) {
            final CaptionStyleCompat style = CaptionStyleCompat.createFromCaptionStyle(manager.getUserStyle());
            final float textSize = manager.getFontScale();

            subtitleView.setStyle(style);
            subtitleView.setFractionalTextSize(0.0533f * textSize);
        }

        // onCreateView has already run by this point, so the views this callback touches exist.
        playbackController = new PlaybackController(getActivity(), new PlaybackState());
        playbackController.addPlayerCallback(new androidx.leanback.media.PlaybackGlue.PlayerCallback() {
            @Override
            public void onPlayStateChanged(androidx.leanback.media.PlaybackGlue controller) {
                final PlaybackState state = ((PlaybackController) controller).getPlaybackState();

                final int playbackState = state.getState();

                // None, connecting and error keep the shutter shown at once; others hide it after
                // 300 ms so frames appear before it lifts.
                final boolean shutterVisible = (playbackState == PlaybackStateCompat.STATE_NONE
                        || playbackState == PlaybackStateCompat.STATE_CONNECTING
                        || playbackState == PlaybackStateCompat.STATE_ERROR);

                applyAspectRatio(state.getAspectRatio());

                // Any pending hide is removed before each decision, so a delay started by an
                // earlier playable state cannot lift the shutter after a later none, connecting or
                // error state.
                shutterLayout.removeCallbacks(hideShutterTask);
                if (shutterVisible) {
                    shutterLayout.setVisibility(View.VISIBLE);
                } else {
                    shutterLayout.postDelayed(hideShutterTask, 300);
                }

                // Leaving the error state clears a shown message and, in fullscreen, brings the
                // banner back for 3 s.
                if (playbackState != PlaybackStateCompat.STATE_ERROR && errorText.getVisibility() == View.VISIBLE) {
                    errorText.setVisibility(View.GONE);
                    if (isInFullscreen()) {
                        showBanner(true);
                    }
                }

                // Passed true only in fullscreen, when the stream is seekable and playing, paused,
                // connecting or buffering.
                playbackController.setSeekEnabled(isInFullscreen() && state.isSeekable()
                        && (playbackState == PlaybackStateCompat.STATE_PLAYING
                        || playbackState == PlaybackStateCompat.STATE_PAUSED
                        || playbackState == PlaybackStateCompat.STATE_CONNECTING
                        || playbackState == PlaybackStateCompat.STATE_BUFFERING));

                // The activity can be null if a state change arrives after detach, so the window
                // flag is then left as it is.
                final Activity activity = PlaybackFragment.this.getActivity();
                if (activity != null) {
                    // Screen stays on only while playing; every other state clears the flag.
                    if (playbackState == PlaybackStateCompat.STATE_PLAYING) {
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            }
        });

        glueHost = new PlaybackHostAdapter(this);
    }

    @Override
    public void showControlsOverlay(boolean show) {
        // Outside fullscreen this does nothing; skipAutoHide is cleared either way so it covers
        // exactly one call.
        if (isInFullscreen() && !skipAutoHide) {
            hideBannerIfShown();
            super.showControlsOverlay(show);
        }

        skipAutoHide = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass builds the Leanback overlay root. The video layout goes in at index 0 so
        // that it draws beneath the controls.
        final ViewGroup rootView = (ViewGroup) Objects.requireNonNull(super.onCreateView(inflater, container, savedInstanceState));
        final View videoView = inflater.inflate(R.layout.fragment_playback, rootView, false);
        rootView.addView(videoView, 0);

        aspectRatioLayout = videoView.findViewById(R.id.layout_frame);
        this.videoView = videoView.findViewById(R.id.view_video);
        subtitleView = videoView.findViewById(R.id.view_subtitles);
        shutterLayout = videoView.findViewById(R.id.layout_shutter);
        errorText = videoView.findViewById(R.id.text_error);
        bannerLayout = videoView.findViewById(R.id.layout_banner);
        bannerLogo = videoView.findViewById(R.id.image_banner_logo);
        bannerName = videoView.findViewById(R.id.text_banner_name);
        bannerDetail = videoView.findViewById(R.id.text_banner_detail);

        // Views are recreated with each onCreateView, so the cached ratio is applied to the new
        // layout.
        aspectRatioLayout.setAspectRatio(aspectRatio);
        setBackgroundType(BG_LIGHT);

        return rootView;
    }

    /**
     * On a media change, the banner is shown with autohide only in fullscreen and only when the
     * controls overlay is not covering the screen.
     */
    @Subscribe
    public void onWatchMediaSource(MediaPlaybackController.MediaChangedEvent event) {
        if (!isControlsOverlayVisible()) {
            if (isInFullscreen()) {
                showBanner(true);
            }
        }
    }

    public View getRootView() {
        return getView();
    }

    /**
     * Returns true only when the banner was visible, so the caller can tell whether the call
     * changed anything.
     */
    public boolean hideBannerIfShown() {
        if (bannerLayout.getVisibility() == View.VISIBLE) {
            bannerLayout.removeCallbacks(hideBannerTask);
            hideBanner();
            return true;
        }
        return false;
    }

    /**
     * Makes the next showControlsOverlay call do nothing; that call then clears the flag.
     */
    void suppressNextAutoHide() {
        skipAutoHide = true;
    }

    public boolean dismissBanner() {
        return hideBannerIfShown();
    }

    /**
     * Forwards to the glue, which exists only after onActivityCreated.
     */
    void setPlaybackActive(boolean flag) {
        playbackController.setActive(flag);
    }

    /**
     * A null drawable also hides the logo view, so the banner does not reserve space for an empty
     * image.
     */
    void setBannerLogo(Drawable drawable) {
        bannerLogo.setImageDrawable(drawable);
        bannerLogo.setVisibility(drawable == null ? View.GONE : View.VISIBLE);
    }
}
