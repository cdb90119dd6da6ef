/*
 * Hosts the video surface, subtitle view and the overlays drawn on top of them (shutter, error
 * text, logo and spinner) for a single playback source. Between start() and stop() it listens to
 * the active media controller and turns each playback state change into overlay visibility and
 * aspect ratio. While attached to a window it is registered on the event bus, which delivers pager
 * scroll events. Those events keep the station logo visible during a drag. The scrolling flag
 * stops controller updates from hiding the logo until the pager goes idle. Tapping the view posts
 * an event on the bus.
 */
package com.fenneren.btv.view

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.accessibility.CaptioningManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager
import com.fenneren.btv.R
import com.fenneren.btv.activity.MainActivity
import com.fenneren.btv.util.EventBusConfig
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.SubtitleView
import app.net.ImageLoaders
import app.solrarel.MediaPlaybackController
import app.solrarel.MediaSourceKeys
import app.solrarel.PlaybackSource
import com.google.android.exoplayer2.ui.CaptionStyleCompat
import org.greenrobot.eventbus.Subscribe

class PlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    private val layoutFrame: AspectRatioFrameLayout
    private val videoView: View
    private val subtitleView: SubtitleView
    /**
     * Holds the source this view shows; isCurrentMedia compares it with what the controller is
     * playing to decide whether controller states apply here.
     */
    var mediaSource: PlaybackSource? = null
        set(source) {
            // A null assignment is logged and ignored, so the previous source stays in place; a
            // non-null one also loads its station's logo into the progress overlay.
            if (source != null) {
                field = source
                ImageLoaders.loadImage(progressLogo, MediaSourceKeys.stationOf(source)?.logoImage)
            } else Log.e(ViewConstants.tag, "Invalid media source")
        }
    private val shutter: FrameLayout
    private val errorText: TextView
    private val progressLayout: ConstraintLayout
    private val progressLogo: ImageView
    private val progressBar: ProgressBar
    private val progressText: TextView
    /**
     * Last aspect ratio sent to layoutFrame; applyAspect compares against it so unchanged ratios
     * do not relayout.
     */
    private var aspect = 16f / 9f
    private var playbackState = MediaPlaybackController.defaultPlaybackState
    /**
     * True between start() and stop(); controller callbacks and scroll events are ignored while
     * false.
     */
    private var started = false
    /**
     * Tracks whether playback is remote according to the controller extras; while true the local
     * surface is not reattached and the shutter stays up.
     */
    private var remoteActive = false
    /**
     * Set while the pager is being dragged so that playback updates leave the logo overlay
     * showing.
     */
    private var scrolling = false
    private val controllerCallback = ControllerCallback()

    init {
        View.inflate(context, R.layout.view_player, this)
        layoutFrame = findViewById(R.id.layout_frame)
        layoutFrame.setAspectRatio(aspect)
        videoView = findViewById(R.id.view_video)
        subtitleView = findViewById(R.id.view_subtitles)
        shutter = findViewById(R.id.layout_shutter)
        errorText = findViewById(R.id.text_error)
        progressLayout = findViewById(R.id.layout_progress)
        progressBar = findViewById(R.id.progress)
        progressText = findViewById(R.id.text_progress)
        progressLogo = findViewById(R.id.image_progress_logo)
        setOnClickListener(PlayerClickListener())
    }

    /**
     * Restores the idle look: 16:9 aspect, the shutter shown and subtitles cleared, plus either
     * the error message or the station logo, depending on whether the current state is an error.
     */
    private fun resetLayout() {
        applyAspect(16f / 9f)
        if (playbackState.state == PlaybackStateCompat.STATE_ERROR) {
            errorText.text = playbackState.errorMessage
            errorText.visibility = VISIBLE
            progressBar.visibility = GONE
            progressText.visibility = GONE
            progressLogo.visibility = GONE
            progressLayout.visibility = GONE
        } else {
            errorText.visibility = GONE
            progressBar.visibility = GONE
            progressText.visibility = GONE
            progressLogo.visibility = VISIBLE
            progressLayout.visibility = VISIBLE
        }
        shutter.visibility = VISIBLE
        scrolling = false
        subtitleView.setCues(emptyList())
    }

    /**
     * Only relayouts when the ratio differs, e.g. switching from 16/9 (about 1.78) to 4/3 (about
     * 1.33) resizes the frame once and later identical values are skipped.
     */
    private fun applyAspect(newAspect: Float) {
        if (newAspect != aspect) {
            Log.i(ViewConstants.tag, "Aspect changed")
            layoutFrame.setAspectRatio(newAspect)
            aspect = newAspect
        }
    }

    /**
     * In landscape on a non-compact layout the error text gets small horizontal and large vertical
     * padding; every other case gets large padding on all sides. The view's context must be a
     * MainActivity for the landscape branch.
     */
    private fun setErrorPadding(config: Configuration) {
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            val activity: MainActivity = context as MainActivity
            if (!activity.compactLayout) {
                errorText.setPadding(ViewConstants.smallDimen, ViewConstants.largeDimen, ViewConstants.smallDimen, ViewConstants.largeDimen)
                return
            }
        }
        errorText.setPadding(ViewConstants.largeDimen, ViewConstants.largeDimen, ViewConstants.largeDimen, ViewConstants.largeDimen)
    }

    /**
     * Acts only when the remote flag flips. On a switch back to local playback the controller is
     * pointed at this view's surface and subtitle view again.
     */
    private fun applyRemote(extras: Bundle) {
        val castIsConnected = MediaPlaybackController.isRemotePlayback(extras)
        if (castIsConnected != remoteActive) {
            Log.i(ViewConstants.tag, "Remote changed $castIsConnected")
            remoteActive = castIsConnected
            if (!castIsConnected) {
                MediaPlaybackController.setCastVideoSurface(videoView)
                MediaPlaybackController.setSubtitleView(subtitleView)
            }
        }
    }

    /**
     * Subtitle style and size follow the user's system caption settings; the size is the default
     * fraction multiplied by the user's font scale, so a scale of 1.5 gives 1.5 times the default
     * text size.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        EventBusConfig.config.register(this)
        val captioner: CaptioningManager = context.getSystemService(Context.CAPTIONING_SERVICE) as CaptioningManager
        val style = CaptionStyleCompat.createFromCaptionStyle(captioner.userStyle)
        val baseFactor: Float = captioner.fontScale
        subtitleView.setStyle(style)
        subtitleView.setFractionalTextSize(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * baseFactor)
        setErrorPadding(resources.configuration)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBusConfig.config.unregister(this)
    }

    /**
     * Handled only when started and remote. A drag brings back the logo overlay over active
     * playback. Going idle hides it again, leaving the spinner only while buffering.
     */
    @Subscribe
    @Suppress("unused")
    fun onPagerScrolled(event: VideoPager.PageScrollStateEvent) {
        if (started && remoteActive) {
            val state = playbackState.state
            if (event.state == ViewPager.SCROLL_STATE_DRAGGING) {
                scrolling = true
                if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED || state == PlaybackStateCompat.STATE_BUFFERING) {
                    progressLogo.visibility = VISIBLE
                    progressLayout.visibility = VISIBLE
                    progressBar.visibility = GONE
                }
            } else if (event.state == ViewPager.SCROLL_STATE_IDLE) {
                scrolling = false
                if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED || state == PlaybackStateCompat.STATE_BUFFERING) {
                    progressLogo.visibility = GONE
                    if (state == PlaybackStateCompat.STATE_BUFFERING) {
                        progressBar.visibility = VISIBLE
                        progressLayout.visibility = VISIBLE
                    } else {
                        progressBar.visibility = GONE
                        progressLayout.visibility = GONE
                    }
                }
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        setErrorPadding(newConfig)
    }

    /**
     * Repeated calls do nothing until stop(). started is set before the callback methods are
     * invoked because they ignore calls while not started. The current state and metadata are
     * pushed through the callback by hand before registering, so the overlay matches the
     * controller at once instead of waiting for the next change.
     */
    fun start() {
        if (!started) {
            Log.i(ViewConstants.tag, "Start")
            started = true
            if (!remoteActive) {
                MediaPlaybackController.setCastVideoSurface(videoView)
                MediaPlaybackController.setSubtitleView(subtitleView)
            }
            val controller = MediaPlaybackController.activeController
            if (controller != null) {
                applyRemote(controller.extras)
                controllerCallback.onPlaybackStateChanged(controller.playbackState)
                controllerCallback.onMetadataChanged(controller.metadata)
                controller.registerCallback(controllerCallback)
            } else Log.e(ViewConstants.tag, "No controller")
        }
    }

    /**
     * The playback state is set back to the default before resetLayout, so the reset reads that
     * state rather than the last controller state. For local playback the surface is handed back
     * with setVideoSurface and the stream is moved to the live position.
     */
    fun stop() {
        if (started) {
            Log.i(ViewConstants.tag, "Stop")
            started = false
            playbackState = MediaPlaybackController.defaultPlaybackState
            resetLayout()
            val controller = MediaPlaybackController.activeController
            if (controller != null) controller.unregisterCallback(controllerCallback)
            else Log.e(ViewConstants.tag, "No controller")
            if (!remoteActive) {
                MediaPlaybackController.setVideoSurface(videoView)
                MediaPlaybackController.seekToLive()
            }
        }
    }

    /**
     * Receives controller updates. Each one is filtered through mediaSource, so a view whose
     * source is not the current media always sees the default state.
     */
    private inner class ControllerCallback : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(playspec: PlaybackStateCompat) {
            if (started) {
                val newState = if (MediaPlaybackController.isCurrentMedia(mediaSource)) playspec else MediaPlaybackController.defaultPlaybackState
                val oldState = playbackState
                playbackState = newState
                // The aspect is applied on every update, but overlay visibility below changes only
                // when the state value itself changes.
                applyAspect(MediaPlaybackController.getAspectRatio(newState))
                val state = newState.state
                if (state != oldState.state) {
                    Log.i(ViewConstants.tag, "Playback state changed $state")
                    when (state) {
                        PlaybackStateCompat.STATE_PAUSED, PlaybackStateCompat.STATE_PLAYING -> {
                            progressText.visibility = GONE
                            if (!scrolling) {
                                progressLayout.visibility = GONE
                                progressLogo.visibility = GONE
                                progressBar.visibility = GONE
                            }
                            // While remote the shutter stays visible over the empty local surface.
                            if (!remoteActive) shutter.visibility = GONE
                        }
                        PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.STATE_BUFFERING -> {
                            if (!scrolling) {
                                progressText.visibility = GONE
                                progressLayout.visibility = VISIBLE
                                progressLogo.visibility = GONE
                                progressBar.visibility = VISIBLE
                            }
                        }
                        PlaybackStateCompat.STATE_CONNECTING -> {
                            shutter.visibility = VISIBLE
                            errorText.visibility = GONE
                            showStatusText(newState)
                            progressText.visibility = VISIBLE
                            progressLayout.visibility = VISIBLE
                            progressLogo.visibility = VISIBLE
                            progressBar.visibility = VISIBLE
                        }
                        PlaybackStateCompat.STATE_NONE, PlaybackStateCompat.STATE_ERROR -> resetLayout()
                    }
                } else if (state == PlaybackStateCompat.STATE_ERROR) errorText.text = newState.errorMessage
                else if (state == PlaybackStateCompat.STATE_CONNECTING) showStatusText(newState)
            }
        }

        override fun onExtrasChanged(extras: Bundle) {
            if (started) applyRemote(extras)
        }

        private fun showStatusText(state: PlaybackStateCompat) {
            progressText.text = MediaPlaybackController.getConnectingMessage(state)
        }
    }

    /**
     * Every tap posts the same ViewConstants.sharedInstance on the bus, regardless of which player
     * was tapped.
     */
    private class PlayerClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            EventBusConfig.config.post(ViewConstants.sharedInstance)
        }
    }

    /** Posted when a player view is tapped. */
    class ClickEvent
}
