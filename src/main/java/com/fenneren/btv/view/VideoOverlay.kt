/*
 * Draws the playback overlay over a video pager: a banner with title and attributes, a play row, a
 * scrub row and shortcuts to the previous and next station, arranged by one of three
 * ConstraintSets chosen through overlayLayoutMode. Playback state comes in from the active media
 * controller through MediaCallback, and other updates come from EventBus subscriptions, which
 * arrive only after registerEvents and stop at reset. The visibility helpers all read the same
 * fields: playback state, layout mode, remote flag and station index. Two fade animators and a
 * three-second auto-hide timer drive those helpers. Taps go out as transport-control calls or
 * MediaPlaybackController requests, and the views change when the resulting state comes back.
 */
package com.fenneren.btv.view

import android.annotation.SuppressLint
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.viewpager.widget.ViewPager
import androidx.mediarouter.app.MediaRouteButton
import com.fenneren.btv.activity.MainActivity
import com.fenneren.btv.api.model.Station
import com.fenneren.btv.util.AppUtils
import com.fenneren.btv.util.EventBusConfig
import com.fenneren.btv.util.isGreaterThan
import com.fenneren.btv.R
import java.util.Objects
import app.net.ImageLoaders
import org.greenrobot.eventbus.Subscribe
import app.solrarel.AiringManager
import app.solrarel.Broadcast
import app.solrarel.MediaPlaybackController
import app.solrarel.isLocalProgram
import app.solrarel.scheduleFromSource
import app.solrarel.stationFromSource
import com.google.android.gms.cast.framework.CastButtonFactory
import w2.Dimens

/**
 * Inflates its own layout in init. Several paths cast context to Activity or MainActivity, so the
 * view has to be hosted directly by that activity.
 */
class VideoOverlay @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {

    companion object

    private val pager: VideoPager
    private val imageShowTabs: ImageView
    private val transportPlay: ConstraintLayout
    private val playPause: ImageView
    private val skipBack: ImageView
    private val skipForward: ImageView
    private val ccPlay: ImageView
    private val mutePlay: ImageView

    private val banner: ConstraintLayout
    private val logoCurrent: ImageView
    private val title: TextView
    private val attributes: TextView
    private val attributesRecording: TextView
    private val mediaRouter: MediaRouteButton

    private val transportScrub: ConstraintLayout
    private val scheduleStart: ImageView
    private val scheduleEnd: ImageView
    private val seekBar: SeekBar
    private val lastImage: ImageView
    private val infoImage: ImageView
    private val ccScrub: ImageView
    private val muteScrub: ImageView
    private val timeText: TextView

    private val stationPrevious: ConstraintLayout
    private val logoPrevious: ImageView
    private val callsignPrevious: TextView
    private val channelPrevious: TextView

    private val stationNext: ConstraintLayout
    private val logoNext: ImageView
    private val callsignNext: TextView
    private val channelNext: TextView

    /**
     * Both showAnimator and hideAnimator are of this type, so the shared update listener and each
     * end listener can read the flag through a cast.
     */
    private class FadeAnimator : ValueAnimator() {
        // Set when only the transport controls fade and the metadata is left as it is
        var isReversing = false
    }

    /**
     * Posted on the bus with the new visibility when a fade starts with reset false, and with true
     * whenever metadata is shown in layout mode 2.
     */
    class OverlayVisibilityEvent(private val visible: Boolean) {
        fun isVisible(): Boolean = visible
    }

    /**
     * All three sets are derived from the inflated XML in init, and applyLayoutMode applies
     * exactly one per mode: playbackConstraints for 0, scrubConstraints for 1 and
     * stationConstraints for 2.
     */
    private val stationConstraints = ConstraintSet()
    private val playbackConstraints = ConstraintSet()
    private val scrubConstraints = ConstraintSet()

    /**
     * At most one program-info dialog is open at a time; the dialog's own dismiss listener clears
     * this field.
     */
    private var infoDialog: ProgramInfoDialog? = null
    private var mediaController: MediaControllerCompat.TransportControls? = null
    /**
     * Lineup behind the station shortcuts. updateStations sets stationIndex from indexOf, so it
     * can be -1 when the current station is missing from the list.
     */
    private var stations: List<Station>? = null
    private var stationIndex = 0
    /**
     * Program shown by the info dialog, resolved in onMetadataChanged; while it is null the info
     * button opens nothing.
     */
    private var currentSource: Broadcast? = null
    /**
     * Both are read from metadata. While trickplay is off, the seek bar swallows touches and shows
     * trickplayMessage as a toast.
     */
    private var trickplayMessage: String? = null
    private var trickplayEnabled = true

    private val showAnimator = FadeAnimator()
    private val hideAnimator = FadeAnimator()
    /**
     * Posted by scheduleAutoHide for the three-second auto-hide. It is removed whenever a fade
     * starts or animations stop, so an old timer can't hide an overlay that was just shown.
     */
    private val hideRunnable = Runnable { animateOverlay(visible = false, quick = false, reset = false) }

    private val controllerCallback = MediaCallback()

    /**
     * Last insets applied as padding, so setOverlayInset can skip a repeated identical value.
     */
    private val overlayInset = Rect()
    private val paddingRect = Rect()

    /**
     * applyLayoutMode has branches only for 0, 1 and 2; other code changes it through
     * overlayLayoutMode.
     */
    private var layoutMode = 0
    /**
     * True while the user drags the seek bar. Playback updates then refresh only the buffer, so
     * progress is not overwritten under the finger.
     */
    private var seeking = false
    /**
     * Taken from controller extras. Remote sessions keep their controls up instead of auto-hiding,
     * and taps there do nothing except retry after an error.
     */
    private var remote = false
    private var pagerScrolling = false
    private var ccEnabled = false
    private var muted = false
    /**
     * Latest session state. Nearly every visibility decision reads its state code, and
     * updateProgress extrapolates the position from it.
     */
    private var playbackState = MediaPlaybackController.defaultPlaybackState

    init {
        // Inflation must come first, because every findViewById below and the ConstraintSet clones
        // need the children in place.
        View.inflate(context, R.layout.view_video_overlay, this)

        pager = findViewById(R.id.video_pager)

        imageShowTabs = findViewById(R.id.image_show_tabs)

        transportPlay = findViewById(R.id.layout_transport_play)
        playPause = findViewById(R.id.image_play_pause)
        skipBack = findViewById(R.id.image_skip_back)
        skipForward = findViewById(R.id.image_skip_forward)
        ccPlay = findViewById(R.id.image_cc_play)
        mutePlay = findViewById(R.id.image_mute_play)

        banner = findViewById(R.id.layout_banner)
        logoCurrent = findViewById(R.id.image_logo_current)
        title = findViewById(R.id.text_title)
        attributes = findViewById(R.id.text_attributes)
        attributesRecording = findViewById(R.id.text_attributes_recording)
        mediaRouter = findViewById(R.id.button_media_router)

        transportScrub = findViewById(R.id.layout_transport_scrub)
        scheduleStart = findViewById(R.id.image_schedule_start)
        scheduleEnd = findViewById(R.id.image_schedule_end)
        seekBar = findViewById(R.id.seekbar_scrubber)
        lastImage = findViewById(R.id.image_last)
        infoImage = findViewById(R.id.image_info)
        ccScrub = findViewById(R.id.image_cc_scrub)
        muteScrub = findViewById(R.id.image_mute_scrub)
        timeText = findViewById(R.id.text_time)

        stationPrevious = findViewById(R.id.layout_station_previous)
        logoPrevious = findViewById(R.id.image_station_logo_previous)
        callsignPrevious = findViewById(R.id.text_callsign_previous)
        channelPrevious = findViewById(R.id.text_channel_previous)

        stationNext = findViewById(R.id.layout_station_next)
        logoNext = findViewById(R.id.image_station_logo_next)
        callsignNext = findViewById(R.id.text_callsign_next)
        channelNext = findViewById(R.id.text_channel_next)

        // The cast requires a MainActivity host.
        imageShowTabs.setOnClickListener { (context as MainActivity).showMainMenu() }
        playPause.setOnClickListener(PlayPauseClickListener())
        skipBack.setOnClickListener(SkipBackClickListener())
        skipForward.setOnClickListener(SkipForwardClickListener())
        // One listener serves both CC buttons; setShowCC redraws both icons when the controller
        // reports the change.
        CaptionsToggleListener().also {
            ccPlay.setOnClickListener(it)
            ccScrub.setOnClickListener(it)
        }

        MuteClickListener().also {
            mutePlay.setOnClickListener(it)
            muteScrub.setOnClickListener(it)
        }

        seekBar.setOnSeekBarChangeListener(SeekListener())
        seekBar.setOnTouchListener(SeekTouchListener())
        scheduleStart.setOnClickListener(ScheduleStartClickListener())
        scheduleEnd.setOnClickListener(LiveClickListener())
        lastImage.setOnClickListener(LastMediaClickListener())
        infoImage.setOnClickListener(InfoClickListener())

        // Arrow, logo, callsign and channel all act as a single tap target for switching to the
        // neighbouring station.
        PreviousStationListener().also {
            findViewById<View>(R.id.image_station_previous).setOnClickListener(it)
            logoPrevious.setOnClickListener(it)
            callsignPrevious.setOnClickListener(it)
            channelPrevious.setOnClickListener(it)
        }

        NextStationListener().also {
            findViewById<View>(R.id.image_station_next).setOnClickListener(it)
            logoNext.setOnClickListener(it)
            callsignNext.setOnClickListener(it)
            channelNext.setOnClickListener(it)
        }

        // Both tap areas go through toggleOverlay, which retries playback instead of toggling when
        // the state is an error.
        findViewById<View>(R.id.view_tap_area).setOnClickListener {
            toggleOverlay()
        }
        findViewById<View>(R.id.touch_area).setOnClickListener {
            toggleOverlay()
        }

        setOnSystemUiVisibilityChangeListener(SystemUiVisibilityListener())

        // The fade listeners are attached once here and then reused for every show and hide.
        setupAnimators()

        if (MediaPlaybackController.isCastSupported()) {
            CastButtonFactory.setUpMediaRouteButton(context, mediaRouter)
        }

        paddingRect.set(Dimens.spacing(), Dimens.spacing(), Dimens.spacing(), Dimens.spacing())

        // Cloning has to happen before applyLayoutMode, so the sets capture the XML positions
        // rather than a set that has already been applied.
        playbackConstraints.clone(this)
        scrubConstraints.clone(this)

        // Scrub layout: the station shortcuts are anchored to the parent's bottom with a margin
        // and a 0.45 bias, and the scrub row is moved to sit just below the pager.
        scrubConstraints.apply {
            connect(R.id.layout_station_previous, ConstraintSet.TOP, ConstraintSet.UNSET, ConstraintSet.TOP)
            connect(R.id.layout_station_previous, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            setMargin(R.id.layout_station_previous, ConstraintSet.BOTTOM, Dimens.stationMargin())
            setVerticalBias(R.id.layout_station_previous, 0.45f)

            connect(R.id.layout_station_next, ConstraintSet.TOP, ConstraintSet.UNSET, ConstraintSet.TOP)
            connect(R.id.layout_station_next, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            setMargin(R.id.layout_station_next, ConstraintSet.BOTTOM, Dimens.stationMargin())
            setVerticalBias(R.id.layout_station_next, 0.45f)

            connect(R.id.layout_transport_scrub, ConstraintSet.BOTTOM, ConstraintSet.UNSET, ConstraintSet.BOTTOM)
            connect(R.id.layout_transport_scrub, ConstraintSet.TOP, R.id.video_pager, ConstraintSet.BOTTOM)
        }

        // Station layout: the scrub row gets double side margins and the station shortcuts move up
        // to a 0.3 bias.
        stationConstraints.apply {
            clone(this@VideoOverlay)
            setMargin(R.id.layout_transport_scrub, ConstraintSet.START, Dimens.spacing() * 2)
            setMargin(R.id.layout_transport_scrub, ConstraintSet.END, Dimens.spacing() * 2)
            setVerticalBias(R.id.layout_station_previous, 0.3f)
            setVerticalBias(R.id.layout_station_next, 0.3f)
        }

        // Mode 0 is applied with itself as the previous mode, so no recording-label split or join
        // runs during construction.
        applyLayoutMode(layoutMode, layoutMode)
    }

    /**
     * The new mode is stored before applying it, because helpers called from applyLayoutMode read
     * layoutMode. The old mode is passed along so that recording attributes are split or rejoined
     * only on moves out of or into mode 2.
     */
    var overlayLayoutMode: Int
        get() = layoutMode
        set(mode) {
            val modePrev = layoutMode
            layoutMode = mode
            applyLayoutMode(mode, modePrev)
        }

    /**
     * ValueAnimator.cancel still fires onAnimationEnd, but both end listeners skip their work
     * after a cancel. Views therefore keep the alpha they had reached.
     */
    private fun stopAnimations() {
        showAnimator.cancel()
        hideAnimator.cancel()

        removeCallbacks(hideRunnable)
    }

    /**
     * Interrupting the opposite fade reverses it from where it stands. A hide that has run 120 ms
     * and reached alpha a becomes a 120 ms show from a to 1. Fresh fades take 300 ms, or 50 ms
     * when quick. A call matching a fade already running starts nothing but still clears the
     * timer. The reset flag is stored as isReversing.
     */
    private fun animateOverlay(visible: Boolean, quick: Boolean = false, reset: Boolean = false) {
        var duration = 300L
        var alpha = 0f
        removeCallbacks(hideRunnable)

        if (visible) {
            if (!showAnimator.isStarted) {
                if (quick) {
                    duration = 50L
                }

                if (!quick && hideAnimator.isStarted) {
                    duration = hideAnimator.currentPlayTime
                    alpha = hideAnimator.animatedValue as Float
                }

                hideAnimator.cancel()
                showAnimator.run {
                    this.duration = duration
                    setFloatValues(alpha, 1f)
                    isReversing = reset
                    start()
                }
            }
        } else if (!hideAnimator.isStarted) {
            if (quick) {
                duration = 50L
            }

            var alphaVal = 1f
            if (!quick && showAnimator.isStarted) {
                duration = showAnimator.currentPlayTime
                alphaVal = showAnimator.animatedValue as Float
            }

            showAnimator.cancel()
            hideAnimator.run {
                this.duration = duration
                setFloatValues(alphaVal, 0f)
                isReversing = reset
                start()
            }
        }

        // Reset fades touch only the transport rows, so subscribers are not told that the overlay
        // as a whole changed.
        if (!reset) {
            EventBusConfig.bus.post(OverlayVisibilityEvent(visible))
        }
    }

    /**
     * After an error a tap retries playback. For local playback in an active state, a tap hides a
     * shown transport, shows only the transport when metadata is already up, or otherwise fades
     * everything in.
     */
    private fun toggleOverlay() {
        val state = playbackState.state
        if (state == PlaybackStateCompat.STATE_ERROR) {
            mediaController?.play()
        } else if (!remote && (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED || state == PlaybackStateCompat.STATE_BUFFERING || state == PlaybackStateCompat.STATE_CONNECTING)) {
            if (transportPlay.visibility == View.VISIBLE) {
                // Passing hideAnimator.isStarted means a tap during a running hide brings the
                // overlay back instead of requesting another hide.
                animateOverlay(hideAnimator.isStarted, quick = false, reset = false)
            } else if (banner.visibility == View.VISIBLE || layoutMode == 0 && (stationPrevious.visibility == View.VISIBLE || stationNext.visibility == View.VISIBLE)) {
                animateOverlay(visible = true, quick = false, reset = true)
            } else {
                animateOverlay(visible = true, quick = false, reset = false)
            }
        }
    }

    /**
     * Station containers count only in mode 0, because mode 1 keeps them on screen and fades only
     * their texts.
     */
    private val isOverlayVisible: Boolean
        get() = transportPlay.visibility == View.VISIBLE || banner.visibility == View.VISIBLE || layoutMode == 0 && (stationPrevious.visibility == View.VISIBLE || stationNext.visibility == View.VISIBLE)

    /**
     * Returns to idle: play icon shown, screen-on flag cleared, fades stopped, transport hidden
     * and metadata shown.
     */
    private fun resetOverlayState() {
        setPlayPause(false)
        stopAnimations()
        setTransportVisibility(false)
        setMetadataVisibility(true)
    }

    /**
     * Does nothing when nothing is showing. A hide already in progress is reversed to a show
     * instead, and showAnimator's end listener then starts the countdown again.
     */
    private fun scheduleAutoHide() {
        if (isOverlayVisible) {
            if (hideAnimator.isStarted) {
                animateOverlay(true, quick = false, reset = false)
            } else {
                removeCallbacks(hideRunnable)
                postDelayed(hideRunnable, 3000)
            }
        }
    }

    /**
     * Alpha is set together with visibility so that a later fade starts from a matching value.
     * Hidden views use GONE and give up their layout space.
     */
    private fun setViewVisible(view: View, visible: Boolean) {
        if (visible) {
            view.visibility = View.VISIBLE
            view.alpha = 1f
        } else {
            view.visibility = View.GONE
            view.alpha = 0f
        }
    }

    /**
     * Closes the info dialog and stops fades before swapping constraint sets. It then sets each
     * mode's controls and finally recomputes metadata and transport visibility from the playback
     * state.
     */
    private fun applyLayoutMode(mode: Int, modePrev: Int) {
        dismissInfoDialog()
        stopAnimations()

        val playbackState = playbackState.state

        when (mode) {
            0 -> {
                playbackConstraints.applyTo(this)
                imageShowTabs.visibility = View.GONE

                ccPlay.visibility = View.VISIBLE
                mutePlay.visibility = View.VISIBLE
                lastImage.visibility = View.GONE
                infoImage.visibility = View.GONE

                logoPrevious.visibility = View.GONE
                callsignPrevious.visibility = View.GONE
                channelPrevious.visibility = View.GONE
                logoNext.visibility = View.GONE
                callsignNext.visibility = View.GONE
                channelNext.visibility = View.GONE

                mediaRouter.visibility = View.GONE

                // Leaving mode 2 during a recording moves the coloured tail of the attributes into
                // attributesRecording. nextSpanTransition returns its limit, length - 1, when no
                // ForegroundColorSpan starts earlier. Otherwise the text from that span onward
                // goes to the label and is deleted from the main line, together with the five
                // characters before it. Example: in a 20-character line whose span starts at 12,
                // characters 0 to 6 remain.
                if (MediaPlaybackController.isRecording && modePrev == 2) {
                    val attrsText = SpannableStringBuilder(attributes.text)
                    var start = attrsText.nextSpanTransition(
                        0,
                        attrsText.length - 1,
                        ForegroundColorSpan::class.java
                    )

                    if (start != attrsText.length - 1) {
                        attributesRecording.text =
                            attrsText.subSequence(start, attrsText.length)
                        attributesRecording.visibility = View.VISIBLE
                        start -= 5
                        attrsText.delete(start, attrsText.length)
                    } else {
                        attributesRecording.text = null
                        attributesRecording.visibility = View.GONE
                    }
                    attributes.text = attrsText
                }
            }
            // Scrub layout: the tabs button shows only outside the compact layout, the station
            // shortcuts keep just their arrows, and each container depends on a neighbour existing
            // on that side.
            1 -> {
                scrubConstraints.applyTo(this)

                imageShowTabs.visibility =
                    if ((context as MainActivity).getCompactLayout()) View.GONE else View.VISIBLE

                ccPlay.visibility = View.GONE
                mutePlay.visibility = View.GONE
                lastImage.visibility = View.GONE
                infoImage.visibility = View.GONE

                logoPrevious.visibility = View.GONE
                callsignPrevious.visibility = View.GONE
                channelPrevious.visibility = View.GONE
                setViewVisible(stationPrevious, stationIndex > 0)

                logoNext.visibility = View.GONE
                callsignNext.visibility = View.GONE
                channelNext.visibility = View.GONE
                setViewVisible(
                    stationNext,
                    stations?.size?.minus(1).isGreaterThan(stationIndex)
                )

                mediaRouter.visibility = View.GONE

                // Same split as the mode 0 branch, run when arriving from mode 2.
                if (MediaPlaybackController.isRecording && modePrev == 2) {
                    val attrsText = SpannableStringBuilder(attributes.text)
                    var start = attrsText.nextSpanTransition(
                        0,
                        attrsText.length - 1,
                        ForegroundColorSpan::class.java
                    )

                    if (start != attrsText.length - 1) {
                        attributesRecording.text =
                            attrsText.subSequence(start, attrsText.length)
                        attributesRecording.visibility = View.VISIBLE
                        start -= 5
                        attrsText.delete(start, attrsText.length)
                    } else {
                        attributesRecording.text = null
                        attributesRecording.visibility = View.GONE
                    }
                    attributes.text = attrsText
                }
            }
            // Station layout shows full neighbour entries plus the last-media and info buttons;
            // the cast button is hidden only when getCastState returns 1.
            2 -> {
                stationConstraints.applyTo(this)

                imageShowTabs.visibility = View.GONE

                ccPlay.visibility = View.GONE
                mutePlay.visibility = View.GONE
                lastImage.visibility = View.VISIBLE
                infoImage.visibility = View.VISIBLE

                logoPrevious.visibility = View.VISIBLE
                setViewVisible(callsignPrevious, true)
                setViewVisible(channelPrevious, true)

                logoNext.visibility = View.VISIBLE
                setViewVisible(callsignNext, true)
                setViewVisible(channelNext, true)

                mediaRouter.visibility =
                    if (MediaPlaybackController.getCastState() == 1)
                        View.GONE
                    else
                        View.VISIBLE

                // Entering mode 2 during a recording joins the label back onto the main line with
                // recording_separator between them, undoing the split made elsewhere.
                if (MediaPlaybackController.isRecording && modePrev != 2) {
                    val attrsText = SpannableStringBuilder(attributes.text)
                    attrsText.append(context.getString(R.string.recording_separator)).append(
                        attributesRecording.text
                    )
                    attributesRecording.text = null
                    attributesRecording.visibility = View.GONE
                    attributes.text = attrsText
                }
            }
        }

        // Resting state after a mode change: metadata stays up for remote or failed playback.
        // Transport shows after an error only in mode 2, or for a remote session that is playing,
        // paused or buffering.
        setMetadataVisibility(remote || playbackState == PlaybackStateCompat.STATE_ERROR)
        setTransportVisibility(
            playbackState == PlaybackStateCompat.STATE_ERROR && mode == 2 || remote && (playbackState == PlaybackStateCompat.STATE_PLAYING || playbackState == PlaybackStateCompat.STATE_PAUSED || playbackState == PlaybackStateCompat.STATE_BUFFERING)
        )
    }

    private fun setupAnimators() {
        ValueAnimator.AnimatorUpdateListener { animation: ValueAnimator ->
            updateAnimationAlpha(
                animation
            )
        }.also {
            showAnimator.addUpdateListener(it)
            hideAnimator.addUpdateListener(it)
        }

        // Only a natural finish starts the auto-hide countdown, and never while paused, so a
        // paused overlay stays on screen.
        showAnimator.addListener(object : AnimatorListenerAdapter() {
            private var canceled = false

            override fun onAnimationCancel(animation: Animator) {
                canceled = true
            }

            override fun onAnimationEnd(animation: Animator) {
                if (canceled) {
                    canceled = false
                } else {
                    if (playbackState.state != PlaybackStateCompat.STATE_PAUSED) {
                        scheduleAutoHide()
                    }
                }

                (animation as FadeAnimator).isReversing = false
            }

            // Views are made visible as the show starts, while update callbacks raise their alpha;
            // transport appears only when paused, playing or buffering.
            override fun onAnimationStart(animation: Animator) {
                setMetadataVisibility(true)

                val playbackState = playbackState.state
                if (playbackState == PlaybackStateCompat.STATE_PAUSED || playbackState == PlaybackStateCompat.STATE_PLAYING || playbackState == PlaybackStateCompat.STATE_BUFFERING) {
                    setTransportVisibility(true)
                }
            }
        })

        hideAnimator.addListener(object : AnimatorListenerAdapter() {
            private var canceled = false

            override fun onAnimationCancel(animation: Animator) {
                canceled = true
            }

            // After a natural finish, transport is always hidden, but metadata only when
            // isReversing was false. The flag is cleared in every case, so the animator's next run
            // starts fresh.
            override fun onAnimationEnd(animation: Animator) {
                if (canceled) {
                    canceled = false
                } else {
                    if (!(animation as FadeAnimator).isReversing) {
                        setMetadataVisibility(false)
                    }
                    setTransportVisibility(false)
                }

                (animation as FadeAnimator).isReversing = false
            }
        })
    }

    /**
     * Transport rows always take the animated alpha. Unless isReversing is set, the banner outside
     * mode 0 and any existing neighbour entries follow it too; mode 1 fades only the callsign and
     * channel texts.
     */
    private fun updateAnimationAlpha(animation: ValueAnimator) {
        val alpha = animation.animatedValue as Float

        if (!(animation as FadeAnimator).isReversing) {
            if (layoutMode != 0) {
                banner.alpha = alpha
            }

            if (stationIndex > 0) {
                if (layoutMode == 1) {
                    callsignPrevious.alpha = alpha
                    channelPrevious.alpha = alpha
                } else {
                    stationPrevious.alpha = alpha
                }
            }

            if (stations?.size?.minus(1).isGreaterThan(stationIndex)) {
                if (layoutMode == 1) {
                    callsignNext.alpha = alpha
                    channelNext.alpha = alpha
                } else {
                    stationNext.alpha = alpha
                }
            }
        }

        transportScrub.alpha = alpha
        transportPlay.alpha = alpha
    }

    /**
     * Recomputes the station index and fills both neighbour shortcuts. An unlisted station gives
     * -1, so there is no previous entry and the next entry is stations[0]; a null list gives 0.
     */
    private fun updateStations() {
        if (!remote) {
            scheduleAutoHide()
        }

        val playbackState = playbackState.state
        // Same transport rule as the end of applyLayoutMode, evaluated against the current mode.
        setTransportVisibility(
            playbackState == PlaybackStateCompat.STATE_ERROR && layoutMode == 2 || remote && (playbackState == PlaybackStateCompat.STATE_PLAYING || playbackState == PlaybackStateCompat.STATE_PAUSED || playbackState == PlaybackStateCompat.STATE_BUFFERING)
        )

        val station = stationFromSource(MediaPlaybackController.currentMedia)
        stationIndex = stations?.indexOf(station) ?: 0

        ImageLoaders.loadImage(logoCurrent, station?.logoImage)

        if (stationIndex > 0) {
            val station = stations!![stationIndex - 1]
            ImageLoaders.loadImage(logoPrevious, station.logoImage)
            callsignPrevious.text = station.callsign
            channelPrevious.text = station.channel

            // Only mode 1 and remote playback force the container on here; other modes leave it to
            // setMetadataVisibility. The texts appear only if the overlay is already showing.
            if (layoutMode == 1 || remote) {
                setViewVisible(stationPrevious, true)

                if (isOverlayVisible) {
                    setViewVisible(callsignPrevious, true)
                    setViewVisible(channelPrevious, true)
                }
            }
        } else {
            setViewVisible(stationPrevious, false)
        }

        if (stations?.size?.minus(1).isGreaterThan(stationIndex)) {
            val station = stations!![stationIndex + 1]
            ImageLoaders.loadImage(logoNext, station.logoImage)
            callsignNext.text = station.callsign
            channelNext.text = station.channel

            if (layoutMode == 1 || remote) {
                setViewVisible(stationNext, true)

                if (isOverlayVisible) {
                    setViewVisible(callsignNext, true)
                    setViewVisible(channelNext, true)
                }
            }
        } else {
            setViewVisible(stationNext, false)
        }
    }

    /**
     * Seek bar units are whole seconds. While playing, the reported position is advanced by the
     * time since its last update, so 60000 ms reported 2500 ms ago gives 62 s.
     */
    private fun updateProgress() {
        val position = playbackState.position
        if (position != PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN) {
            val delta =
                if (playbackState.state == PlaybackStateCompat.STATE_PLAYING)
                    SystemClock.elapsedRealtime() - playbackState.lastPositionUpdateTime
                else
                    0L

            val positionSeconds = ((position + delta) / 1000).toInt()
            // Zeroing first makes the following assignment a change whenever the new value is
            // non-zero.
            seekBar.secondaryProgress = 0
            // With trickplay off and no recording, secondary progress is pinned to the position,
            // which also caps SeekListener's clamp at that point; otherwise it shows buffered
            // seconds.
            seekBar.secondaryProgress = if (!trickplayEnabled && !MediaPlaybackController.isRecording) positionSeconds else (playbackState.bufferedPosition / 1000).toInt()
            seekBar.progress = positionSeconds

            // At 3725 s of a 7200 s program, elapsed is 1 h 2 min. The remaining 3475 s gives 0 h
            // 57 min plus one, so 58; the extra minute is added everywhere except at position 0.
            val hours = positionSeconds / 3600
            val minutes = positionSeconds / 60 - hours * 60
            val remaining = seekBar.max - positionSeconds
            val hoursRemaining = remaining / 3600
            val minutesRemaining = remaining / 60 - hoursRemaining * 60 + if (positionSeconds == 0) 0 else 1
            timeText.text = context.getString(
                R.string.time_position,
                hours,
                minutes,
                hoursRemaining,
                minutesRemaining
            )

            // Skip buttons are enabled according to the actions bitmask that the session
            // advertises.
            scheduleStart.isEnabled = (playbackState.actions and PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0L
            scheduleEnd.isEnabled = (playbackState.actions and PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0L
        } else {
            seekBar.secondaryProgress = 0
            seekBar.progress = 0
            timeText.text = "00:00 / 00:00"
        }
    }

    /**
     * Used while dragging: it moves only the buffered mark and the skip-next state, never the
     * thumb.
     */
    private fun updateBuffer() {
        seekBar.secondaryProgress = 0
        seekBar.secondaryProgress = (playbackState.bufferedPosition / 1000).toInt()
        scheduleEnd.isEnabled = (playbackState.actions and PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0L
    }

    private fun dismissInfoDialog() {
        infoDialog?.dismiss()
    }

    /**
     * While in picture-in-picture, only hiding is applied. Banner visibility also requires a mode
     * other than 0.
     */
    private fun setMetadataVisibility(visible: Boolean) {
        val activity = context as Activity
        if (!activity.isInPictureInPictureMode || !visible) {
            setViewVisible(banner, visible && layoutMode != 0)

            // Mode 1 toggles only the neighbour texts, other modes toggle whole containers, and
            // each side needs a station there.
            if (layoutMode == 1) {
                val prevVisible = visible && stationIndex > 0
                setViewVisible(callsignPrevious, prevVisible)
                setViewVisible(channelPrevious, prevVisible)

                val nextVisible = visible && stations?.size?.minus(1).isGreaterThan(stationIndex)
                setViewVisible(callsignNext, nextVisible)
                setViewVisible(channelNext, nextVisible)
            } else {
                setViewVisible(stationPrevious, visible && stationIndex > 0)
                setViewVisible(stationNext, visible && stations?.size?.minus(1).isGreaterThan(stationIndex))
            }

            if (visible && layoutMode == 2) {
                EventBusConfig.bus.post(OverlayVisibilityEvent(true))
            }
        }
    }

    /**
     * The cached muted flag decides which action the mute button sends next; icons are redrawn
     * only when the value changes.
     */
    private fun setMuted(extras: Bundle) {
        val muted = MediaPlaybackController.isMutedExtra(extras)
        if (muted != this.muted) {
            this.muted = muted

            mutePlay.setImageResource(if (muted) R.drawable.ic_muted else R.drawable.ic_unmuted)
            muteScrub.setImageResource(if (muted) R.drawable.ic_muted else R.drawable.ic_unmuted)
        }
    }

    /**
     * Each row is padded only on its screen-facing edges: the banner on top and sides, the scrub
     * row on sides and bottom, and each station entry on its outer side.
     */
    private fun setOverlayInset(rect: Rect) {
        if (rect != overlayInset) {
            overlayInset.set(rect)
            banner.setPadding(rect.left, rect.top, rect.right, Dimens.spacing())
            transportPlay.setPadding(rect.left, 0, rect.right, 0)
            transportScrub.setPadding(rect.left, 0, rect.right, rect.bottom)

            stationPrevious.setPadding(rect.left, 0, Dimens.spacing(), 0)
            stationNext.setPadding(Dimens.spacing(), 0, rect.right, 0)
        }
    }

    /**
     * Keeps the screen awake only while playing; every non-playing state that calls this clears
     * the flag.
     */
    private fun setPlayPause(playing: Boolean) {
        playPause.setImageResource(if (playing) R.drawable.ic_pause else R.drawable.ic_play)

        if (playing) {
            (context as Activity).window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            (context as Activity).window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * Switching between local and remote playback cancels fades and brings the metadata back.
     */
    private fun setRemote(extras: Bundle) {
        val remote = MediaPlaybackController.isRemotePlayback(extras)
        if (remote != this.remote) {
            this.remote = remote
            stopAnimations()
            setMetadataVisibility(true)
        }
    }

    private fun setShowCC(showCC: Boolean) {
        if (showCC != ccEnabled) {
            ccEnabled = showCC
            ccPlay.setImageResource(if (showCC) R.drawable.ic_cc_on else R.drawable.ic_cc_off)
            ccScrub.setImageResource(if (showCC) R.drawable.ic_cc_on else R.drawable.ic_cc_off)
        }
    }

    /**
     * Showing is ignored in picture-in-picture. Errors hide the scrub row's contents and the play
     * row. With trickplay off, the schedule buttons become INVISIBLE and keep their space. The
     * scrub row never shows in mode 0 and refreshes its progress whenever it is shown.
     */
    private fun setTransportVisibility(visible: Boolean) {
        val activity = context as Activity
        if (!activity.isInPictureInPictureMode || !visible) {
            val isError = playbackState.state == PlaybackStateCompat.STATE_ERROR

            if (visible) {
                if (isError) {
                    scheduleStart.visibility = View.GONE
                    scheduleEnd.visibility = View.GONE
                    seekBar.visibility = View.GONE
                    infoImage.visibility = View.GONE
                    muteScrub.visibility = View.GONE
                    ccScrub.visibility = View.GONE
                    timeText.visibility = View.GONE
                } else {
                    scheduleStart.visibility = if (trickplayEnabled) View.VISIBLE else View.INVISIBLE
                    scheduleEnd.visibility = if (trickplayEnabled) View.VISIBLE else View.INVISIBLE
                    seekBar.visibility = View.VISIBLE
                    infoImage.visibility = View.VISIBLE
                    muteScrub.visibility = View.VISIBLE
                    ccScrub.visibility = View.VISIBLE
                    timeText.visibility = View.VISIBLE
                }
            }

            setViewVisible(transportPlay, visible && !isError)
            setViewVisible(transportScrub, visible && layoutMode != 0)

            if (visible && layoutMode != 0) {
                updateProgress()
            }
        }
    }

    /**
     * Detaches from the bus and releases the pager, then clears all per-session state;
     * registerEvents is needed again before events resume.
     */
    fun reset() {
        EventBusConfig.bus.unregister(this)

        pager.release()
        playbackState = MediaPlaybackController.defaultPlaybackState
        dismissInfoDialog()
        resetOverlayState()

        stations = null
        stationIndex = 0
        currentSource = null
        trickplayEnabled = true
        seeking = false
        remote = false
        pagerScrolling = false
    }

    fun registerEvents() {
        EventBusConfig.bus.register(this)
    }

    /**
     * Adds one spacing unit to each system inset, so a 48 px top bar with 16 px spacing gives 64
     * px of top padding. The incoming insets are returned unchanged.
     */
    override fun onApplyWindowInsets(insetsIn: WindowInsets): WindowInsets {
        val inset = Rect(
            insetsIn.systemWindowInsetLeft,
            insetsIn.systemWindowInsetTop,
            insetsIn.systemWindowInsetRight,
            insetsIn.systemWindowInsetBottom
        )

        inset.top += Dimens.spacing()
        inset.bottom += Dimens.spacing()
        inset.left += Dimens.spacing()
        inset.right += Dimens.spacing()
        setOverlayInset(inset)
        return insetsIn
    }

    @Subscribe
    fun onCastStateChanged(event: MediaPlaybackController.CastStateEvent) {
        // The button shows only in mode 2, and not while the state is 1.
        mediaRouter.visibility = if (event.state != 1 && layoutMode == 2) View.VISIBLE else View.GONE
    }

    /**
     * Watches touches without taking them, since it always returns false. A press while transport
     * is up and no fade runs cancels the pending hide; a release or cancel during playing or
     * buffering restarts it.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (!remote) {
            val action = ev.action
            if (action == MotionEvent.ACTION_DOWN && transportPlay.visibility == View.VISIBLE && !showAnimator.isStarted && !hideAnimator.isStarted) {
                stopAnimations()
            } else if ((action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) && (playbackState.state == PlaybackStateCompat.STATE_PLAYING || playbackState.state == PlaybackStateCompat.STATE_BUFFERING)) {
                scheduleAutoHide()
            }
        }

        return false
    }

    @Subscribe
    fun onLocalLineupChanged(event: AiringManager.StationsChangedEvent) {
        // Acts only while a local station plays; the non-null assertion relies on a local lineup
        // existing in that case.
        if (AiringManager.isLocalStation(MediaPlaybackController.currentMedia)) {
            val lineup = AiringManager.getLocalLineup()!!
            val mediaSources = lineup.stations
            stations = mediaSources
            pager.setMediaSources(mediaSources)
            updateStations()
        }
    }

    @Subscribe
    fun onMediaSessionReleased(event: MediaPlaybackController.ReleaseEvent) {
        // Unregisters the callback from whichever controller is active now; with no active
        // controller, mediaController is left as it was.
        val controller = MediaPlaybackController.activeController
        if (controller != null) {
            controller.unregisterCallback(controllerCallback)
            mediaController = null
        }
    }

    /**
     * Feeds the controller's current state and metadata through the callback before registering,
     * so the overlay matches a session that is already running.
     */
    @Subscribe
    fun onMediaSessionStarted(event: MediaPlaybackController.SessionStartEvent) {
        val controller = MediaPlaybackController.activeController
        if (controller != null) {
            val extras = controller.extras
            setRemote(extras)
            setMuted(extras)
            setShowCC(controller.isCaptioningEnabled)

            mediaController = controller.transportControls
            controllerCallback.onPlaybackStateChanged(controller.playbackState)
            controllerCallback.onMetadataChanged(controller.metadata)
            controller.registerCallback(controllerCallback)
        }
    }

    @Subscribe
    fun onMediaSourcesSaved(event: MediaPlaybackController.StationsSavedEvent) {
        lastImage.isEnabled = MediaPlaybackController.isLastMediaDifferent
    }

    @Subscribe
    fun onPagerScrolled(event: VideoPager.PageScrollStateEvent) {
        // A drag starting quickly fades the transport; idle is taken as scrolling having stopped.
        if (event.state == ViewPager.SCROLL_STATE_DRAGGING) {
            if (isOverlayVisible) {
                animateOverlay(visible = false, quick = true, reset = true)
            }

            pagerScrolling = true
        } else if (event.state == ViewPager.SCROLL_STATE_IDLE) {
            pagerScrolling = false

            // When dragging ends: remote sessions reshow transport in active states, local
            // playback restarts the auto-hide, and an error shows transport.
            val state = playbackState.state
            if (remote) {
                if (state == PlaybackStateCompat.STATE_PAUSED || state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING) {
                    setTransportVisibility(true)
                }
            } else if (state != PlaybackStateCompat.STATE_ERROR) {
                scheduleAutoHide()
            } else {
                setTransportVisibility(true)
            }
        }
    }

    @Subscribe
    fun onPlayerClicked(event: PlayerView.ClickEvent) {
        toggleOverlay()
    }

    /**
     * Local programs get a one-item pager and list. Otherwise the lineup is reloaded only when
     * there is none yet or the station changed, so moving between programs on one station keeps
     * the pager's sources.
     */
    @Subscribe
    fun onWatchMediaSource(event: MediaPlaybackController.MediaChangedEvent) {
        if (isLocalProgram(event.current)) {
            val source = event.current!!
            pager.setMediaSources(listOf(source))

            val station = stationFromSource(event.current)!!
            stations = listOf(station)
        } else if (stations == null || !AiringManager.isSameStation(event.current, event.previous)) {
            val lineup = AiringManager.getLineupFor(stationFromSource(event.current))
            pager.setMediaSources(lineup.stations)
            stations = lineup.stations
        }

        pager.selectMediaSource(event.current)
        updateStations()
    }

    private inner class InfoClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            // Opens a dialog only when none is open and a program is known.
            if (infoDialog == null && currentSource != null) {
                ProgramInfoDialog(Objects.requireNonNull(this@VideoOverlay.context), currentSource!!).apply {
                    infoDialog = this
                    setOnDismissListener {
                        // The identity check stops a dismiss from an older dialog clearing a newer
                        // one.
                        if (it === infoDialog) {
                            infoDialog = null
                        }
                    }

                    show()
                }
            }
        }
    }

    private class LastMediaClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            MediaPlaybackController.watchMedia(MediaPlaybackController.lastMedia)
        }
    }

    /**
     * The action is chosen from the cached flag; the icon changes only when new extras arrive
     * through onExtrasChanged.
     */
    private inner class MuteClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            mediaController?.sendCustomAction(
                if (muted)
                    MediaPlaybackController.getUnmuteAction()
                else
                    MediaPlaybackController.getMuteAction(),
                null
            )
        }
    }

    private inner class CaptionsToggleListener : View.OnClickListener {
        override fun onClick(v: View) {
            // Requests the opposite of the cached state; setShowCC updates the icons once the
            // controller confirms.
            mediaController?.setCaptioningEnabled(!ccEnabled)
        }
    }

    private inner class LiveClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            // For recordings the end button calls checkPipMode; otherwise it skips to the next
            // item.
            if (MediaPlaybackController.isRecording) {
                MediaPlaybackController.checkPipMode()
            } else {
                mediaController?.skipToNext()
            }
        }
    }

    private inner class PreviousStationListener : View.OnClickListener {
        override fun onClick(v: View) {
            // Bounds checks keep taps from indexing outside the lineup, including when
            // stationIndex is -1.
            if (stations != null && stationIndex > 0) {
                MediaPlaybackController.watchMedia(stations!![stationIndex - 1])
            }
        }
    }

    private inner class NextStationListener : View.OnClickListener {
        override fun onClick(v: View) {
            if (stations?.size?.minus(1).isGreaterThan(stationIndex)) {
                MediaPlaybackController.watchMedia(stations!![stationIndex + 1])
            }
        }
    }

    private inner class SeekTouchListener : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            // Seeking is allowed while trickplay is enabled
            if (trickplayEnabled) {
                return false
            }

            // Show the trickplay message below the top of the pager
            val message = trickplayMessage
            if (message != null && event.action == MotionEvent.ACTION_DOWN) {
                val pagerCoords = IntArray(2)
                pager.getLocationOnScreen(pagerCoords)

                // With the pager's top at 200 px and a height of 900 px outside mode 2, the toast
                // is placed at 200 + 180 = 380 px; mode 2 uses a third of the height instead.
                val tooltipAnchor = pagerCoords[1] + pager.height / if (overlayLayoutMode != 2) 5 else 3
                AppUtils.showToastAt(message, Gravity.TOP, 0, tooltipAnchor, 0)
            }

            // Consume the touch so the seek bar can't be moved
            return true
        }
    }

    private inner class SeekListener : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // Dragging can't pass the secondary mark. With secondary progress at 600 s, a drag to
            // 700 s snaps back to 600 s, and the time text is computed for 600.
            val limit = seekBar.secondaryProgress.coerceAtLeast(0)
            var progress_ = progress
            if (progress_ > limit) {
                seekBar.progress = limit
                progress_ = limit
            }

            val hours = progress_ / 3600
            val minutes = progress_ / 60 - hours * 60
            val remaining = this@VideoOverlay.seekBar.max - progress_
            val hoursRemaining = remaining / 3600
            // Same rounding as updateProgress: one minute is added to the remainder unless the
            // position is 0.
            val minutesRemaining = remaining / 60 - hoursRemaining * 60 + if (progress_ == 0) 0 else 1
            timeText.text = context.getString(
                R.string.time_position,
                hours,
                minutes,
                hoursRemaining,
                minutesRemaining
            )
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            seeking = true
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            seeking = false
            // Seek bar seconds are converted back to milliseconds for the session.
            mediaController?.seekTo(seekBar.progress * 1000L)
        }
    }

    private inner class SkipForwardClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            mediaController?.fastForward()
        }
    }

    private inner class SkipBackClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            mediaController?.rewind()
        }
    }

    private inner class ScheduleStartClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            // For recordings this jumps to the start; otherwise it skips to the previous item.
            if (MediaPlaybackController.isRecording) {
                mediaController?.seekTo(0L)
            } else {
                mediaController?.skipToPrevious()
            }
        }
    }

    private inner class PlayPauseClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            val state = playbackState.state
            // Buffering counts as playing, so a tap while buffering pauses.
            if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING) {
                mediaController?.pause()
            } else {
                mediaController?.play()
            }
        }
    }

    private inner class SystemUiVisibilityListener : View.OnSystemUiVisibilityChangeListener {
        override fun onSystemUiVisibilityChange(flags: Int) {
            // When system bars reappear in mode 2 while the banner is hidden or fading out, the
            // overlay is faded back in.
            if ((flags and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 && overlayLayoutMode == 2 && (banner.visibility != View.VISIBLE || hideAnimator.isStarted)) {
                animateOverlay(visible = true, quick = false, reset = false)
            }
        }
    }

    private inner class MediaCallback : MediaControllerCompat.Callback() {
        @SuppressLint("MissingSuperCall")
        override fun onExtrasChanged(extras: Bundle) {
            setRemote(extras)
            setMuted(extras)
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            if (metadata != null) {
                val isRecording = MediaPlaybackController.isRecording
                // Display title and subtitle fill the banner; when a recording is shown outside
                // mode 2, the subtitle is split exactly as in applyLayoutMode.
                title.text = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE)

                if (isRecording && layoutMode != 2) {
                    val attrsText =
                        SpannableStringBuilder(metadata.getText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE))
                    var start = attrsText.nextSpanTransition(
                        0,
                        attrsText.length - 1,
                        ForegroundColorSpan::class.java
                    )

                    if (start != attrsText.length - 1) {
                        attributesRecording.text =
                            attrsText.subSequence(start, attrsText.length)
                        attributesRecording.visibility = View.VISIBLE
                        start -= 5
                        attrsText.delete(start, attrsText.length)
                    } else {
                        attributesRecording.text = null
                        attributesRecording.visibility = View.GONE
                    }
                    attributes.text = attrsText
                } else {
                    attributesRecording.text = null
                    attributesRecording.visibility = View.GONE
                    attributes.text = metadata.getText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE)
                }

                // Only the text "true", in any letter case, enables trickplay; a missing key
                // leaves it off.
                trickplayEnabled = metadata.getString("com.fenneren.btv.media.TRICKPLAY_ENABLED").toBoolean()
                trickplayMessage = metadata.getString("com.fenneren.btv.media.TRICKPLAY_MESSAGE")
                val showTrickplay = trickplayEnabled && playbackState.state != PlaybackStateCompat.STATE_ERROR

                // The duration in seconds becomes the seek bar's maximum, which the remaining-time
                // text is based on.
                seekBar.max = (metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) / 1000).toInt()
                val color = ContextCompat.getColor(
                    context,
                    if (!trickplayEnabled)
                        android.R.color.transparent
                    else
                        android.R.color.white
                )
                // A transparent tint hides the thumb while trickplay is off.
                DrawableCompat.setTint(seekBar.thumb, color)

                scheduleEnd.setImageResource(if (isRecording) R.drawable.ic_skip_end else R.drawable.ic_next)
                scheduleStart.visibility = if (showTrickplay) View.VISIBLE else View.INVISIBLE
                scheduleEnd.visibility = if (showTrickplay) View.VISIBLE else View.INVISIBLE
                // Without trickplay, or after an error, the play and skip buttons collapse and the
                // schedule buttons only turn invisible.
                playPause.visibility = if (showTrickplay) View.VISIBLE else View.GONE
                skipBack.visibility = if (showTrickplay) View.VISIBLE else View.GONE
                skipForward.visibility = if (showTrickplay) View.VISIBLE else View.GONE

                // Recordings resolve to their schedule. Live media resolves to the airing for the
                // numeric media id at the start time, falling back to a lookup without fetching.
                currentSource =
                    if (isRecording) {
                        scheduleFromSource(MediaPlaybackController.currentMedia)
                    } else {
                        val startMillis = metadata.getLong("com.fenneren.btv.media.START_TIME")
                        val id = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID).toInt()
                        AiringManager.getAiringAtMillis(id, startMillis)
                            ?: MediaPlaybackController.getAiringWithoutFetch(startMillis)
                    }
            } else {
                // Without metadata, text and program are cleared and trickplay controls return to
                // their defaults.
                currentSource = null

                title.text = null
                attributes.text = null

                trickplayEnabled = true
                seekBar.max = 0
                scheduleStart.visibility = View.VISIBLE
                scheduleEnd.visibility = View.VISIBLE

                scheduleEnd.setImageResource(R.drawable.ic_next)
                DrawableCompat.setTint(seekBar.thumb, ContextCompat.getColor(context, android.R.color.white))
            }
        }

        @SuppressLint("MissingSuperCall")
        override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
            val previousState = playbackState.state
            playbackState = state

            val playbackState = state.state
            // State transitions change icons and visibility; a repeated state only refreshes the
            // scrub row when it is visible.
            if (playbackState != previousState) {
                when (playbackState) {
                    PlaybackStateCompat.STATE_NONE -> {
                        resetOverlayState()
                    }
                    PlaybackStateCompat.STATE_STOPPED -> {
                        setPlayPause(false)
                        setTransportVisibility(false)
                    }
                    PlaybackStateCompat.STATE_PAUSED -> {
                        // Pausing stops the countdown and pins the overlay open for local
                        // playback.
                        setPlayPause(false)

                        if (!remote) {
                            stopAnimations()
                            setTransportVisibility(true)
                            setMetadataVisibility(true)
                        }

                        if (transportPlay.visibility == View.VISIBLE) {
                            updateProgress()
                        }
                    }
                    PlaybackStateCompat.STATE_PLAYING -> {
                        setPlayPause(true)

                        // Local playback starts the auto-hide; remote playback shows transport
                        // unless the pager is being dragged.
                        if (!remote) {
                            scheduleAutoHide()
                        } else if (!pagerScrolling) {
                            setTransportVisibility(true)
                        }

                        if (transportPlay.visibility == View.VISIBLE) {
                            updateProgress()
                        }
                    }
                    PlaybackStateCompat.STATE_BUFFERING -> {
                        setPlayPause(true)
                    }
                    PlaybackStateCompat.STATE_ERROR -> {
                        // Errors stop fades and leave metadata up; transport shows only in mode 2,
                        // where the retry controls live.
                        setPlayPause(false)
                        stopAnimations()
                        setTransportVisibility(layoutMode == 2)
                        setMetadataVisibility(true)
                    }
                }
            } else if (transportScrub.visibility == View.VISIBLE) {
                // While dragging, only the buffer mark moves, so the thumb stays where the user
                // holds it.
                if (seeking) {
                    updateBuffer()
                } else {
                    updateProgress()
                }
            }
        }

        override fun onCaptioningEnabledChanged(enabled: Boolean) {
            setShowCC(enabled)
        }
    }
}
