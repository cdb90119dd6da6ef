/*
 * Draws a scrollable TV guide as cells placed by margins in a FrameLayout: stations run left to
 * right in columns columnStride pixels apart, and time runs down from startTimeSec in half-hour
 * rows of rowHeight pixels separated by rowGap. Drags, flings, key navigation and the half-hour
 * ticker all change scrollX/scrollY. onScrollChanged copies these into scrollPosX/scrollPosY,
 * updateVisibleRange turns them into visible seconds, and rebuildViews places cells for what is on
 * screen. Gaps in the AiringManager cache start page requests through maybeLoadPages, and the
 * loaded and failed events end them. Bus subscriptions last only while the view is attached.
 */
package com.fenneren.btv.view

import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.os.Handler
import android.os.Looper
import android.text.StaticLayout
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.Scroller
import androidx.collection.SparseArrayCompat
import androidx.core.content.ContextCompat
import com.fenneren.btv.api.model.Airing
import com.fenneren.btv.api.model.Program
import com.fenneren.btv.api.model.Station
import com.fenneren.btv.application.BtvApplication
import com.fenneren.btv.util.AppUtils
import com.fenneren.btv.util.EventBusConfig
import app.resids.BoolIds
import app.resids.ColorIds
import app.resids.DimenIds
import app.resids.DrawableIds
import app.resids.LayoutIds
import com.fenneren.btv.activity.MainActivity as MobileActivity
import n2.AiringFocusedEvent
import org.greenrobot.eventbus.Subscribe
import app.solrarel.AiringManager
import app.solrarel.DialogState
import app.solrarel.StationLineup
import app.solrarel.MediaPlaybackController
import app.solrarel.MediaSourceKeys
import w2.StatusTextView
import java.util.Calendar
import java.util.LinkedList

/**
 * Scrolling program guide grid: one column per station, solrarel laid out along the time axis.
 */
class GuideGridView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Start of the time window in epoch milliseconds, rounded down to a half-hour boundary by
     * updateTimeWindow. It maps to content y = 0.
     */
    var startTimeMs: Long = 0
        private set
    /**
     * Same instant as startTimeMs in epoch seconds. All vertical pixel maths, such as
     * secondsToPixelX and updateVisibleRange, measures from this value.
     */
    var startTimeSec: Int = 0
        private set

    /**
     * Number of half-hour rows in the window, which sets the content height in updateScrollLimits.
     */
    val timeSliceCount: Int
        get() = timeSliceTotal

    /**
     * Window end in epoch seconds, startTimeSec + timeSliceTotal * 1800. Down-key navigation stops
     * at this point.
     */
    private var endTimeSec = 0
    private var timeSliceTotal = 0
    private var stationCount = 0

    /**
     * Station columns in order. rebuildViews and KeyNavigator dereference it with !!, so a lineup
     * must be set before the first pre-draw.
     */
    private var lineup: StationLineup? = null
    /**
     * Column index of the playing station, or -1 while a recording plays. indexOf also gives -1
     * when the station is not in the lineup.
     */
    private var selectedColumn = -1

    /**
     * Despite its name, this holds seconds: the time at the viewport top minus startTimeSec, with
     * the row gaps taken out. notifyTimeListener passes it on unchanged.
     */
    private var pixelOffset = 0
    /**
     * Epoch seconds at the top and bottom edges of the viewport. These choose which airing starts
     * each column and which pages get requested.
     */
    private var visibleStartSec = 0
    private var visibleEndSec = 0

    /**
     * Set by a cache-trim event and consumed by scrollToSelectedIfPurged.
     */
    private var cachePurged = false

    private val visibleHorizontalSpace: Int
        get() = width - paddingRight - paddingLeft

    private val visibleVerticalSpace: Int
        get() = height - paddingBottom - paddingTop

    /**
     * Copies of scrollX/scrollY, kept in step by onScrollChanged. Gesture clamping and rebuilds
     * read these rather than the View getters.
     */
    private var scrollPosX = 0
    private var scrollPosY = 0
    /**
     * Largest scroll offsets, so content never scrolls past its last column or row. Both are 0
     * when the content fits.
     */
    private var maxScrollX = 0
    private var maxScrollY = 0
    private var visibleColumnCount = 0

    /**
     * Left-most column that is even partly visible. For example, scrollPosX 650 with columnStride
     * 302 gives column 2.
     */
    private val firstVisibleColumnIndex: Int
        get() = scrollPosX / columnStride

    /**
     * Rectangle, in content pixels, that the last rebuildViews covered with cells. maybeRebuild
     * skips rebuilding while the viewport stays inside it. contentBottom starts at
     * Integer.MAX_VALUE so the per-column minimum can narrow it.
     */
    private var contentTop = 0
    private var contentBottom = Integer.MAX_VALUE
    private var contentLeft = 0
    private var contentRight = 0

    /**
     * True while any request in pendingPageStarts is unresolved. It blocks direction 1 and 2 loads
     * in maybeLoadPages.
     */
    private var loadingPage = false
    /**
     * True during a scroll started from code and not by a fling. finishScroll then rebuilds once
     * at the end, and maybeLoadPages skips edge loads meanwhile.
     */
    private var programmaticScroll = false
    /**
     * Whether the last rebuildViews met a column with no cached airing. notifyProgress reports a
     * start only in that case.
     */
    private var needsLoad = false

    /**
     * Horizontal offset to return to after a reset-to-zero scroll, or -1 when none is pending.
     * finishScroll consumes it.
     */
    private var pendingScrollX = -1
    /**
     * Set on a configuration change in non-premium mode. The next size change then re-checks the
     * horizontal position.
     */
    private var pendingRestore = false

    private val scrollController = ScrollController(context)
    private val gestureDetector = GuideGestureDetector(context)
    private var timeTickerRunning = false

    private val mainHandler = Handler(Looper.getMainLooper())
    private val timeTicker = TimeTicker()

    /**
     * Page start times of outstanding AiringManager requests. loadPageFor keeps at most three and
     * cancels the oldest to add a fourth.
     */
    private val pendingPageStarts = LinkedList<Long>()

    /**
     * Axis lock worked out in dispatchTouchEvent. When one is true, onScroll and fling zero the
     * other axis.
     */
    private var horizontalGesture = false
    private var verticalGesture = false
    /**
     * Down position in view pixels, or -1 when no finger is down.
     */
    private var touchDownX = -1
    private var touchDownY = -1

    private val recycler = ViewRecycler()
    /**
     * Whether a cell holding selectedAiring has focus. In premium mode the grid's own key listener
     * consumes D-pad keys while this is false.
     */
    private var focusedOnAiring = false
    /**
     * Never cleared in this class. While true, rebuildViews focuses the selected airing's cell,
     * and maybeRebuild rebuilds on each scroll until such a cell has focus.
     */
    private var restoreFocus = true
    /**
     * Premium-mode selection that KeyNavigator moves and rebuildViews focuses. When null,
     * rebuildViews picks a live airing.
     */
    private var selectedAiring: Airing? = null
    /**
     * Despite the X, this holds a time in epoch seconds aligned to a half hour. Left and right
     * navigation keep it so a column change lands at the same time of day. 0 means not yet set.
     */
    private var focusTargetX = 0
    private var keyListener: KeyNavigator? = null
    private var listPopup: PopupWindow? = null
    private var infoDialog: Dialog? = null
    private var scrollListener: OnScrollListener? = null
    private var advanceListener: OnAdvanceListener? = null
    private var timeListener: OnTimeListener? = null
    private var stationsListener: OnStationsListener? = null
    private var progressListener: OnProgressListener? = null

    /**
     * Order matters here: updateTimeWindow runs first because scroll limits and visible range
     * depend on timeSliceTotal and startTimeSec.
     */
    init {
        // With long press off, a held finger can still end as a scroll or a single tap.
        gestureDetector.setIsLongpressEnabled(false)
        updateTimeWindow()
        // One-shot setup before the first frame, when the view has its size. Returning false
        // cancels that frame's drawing, since rebuildViews has just changed the children.
        viewTreeObserver.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    viewTreeObserver.removeOnPreDrawListener(this)
                    updateSelectedStation()
                    trimRecycler()
                    rebuildViews()
                    scrollToSelected()
                    // Direction 0 bypasses the loading and programmatic-scroll gate, so the first
                    // frame always asks for pages at both visible edges.
                    maybeLoadPages(0)
                    return false
                }
            }
        )

        // Premium mode routes D-pad and media keys through KeyNavigator attached to each cell.
        // Non-premium sets focusedOnAiring so maybeRebuild's focus clause never forces rebuilds.
        if (BtvApplication.isPremium) {
            keyListener = KeyNavigator()
            // The grid itself swallows D-pad keys while no cell has focus, so focus does not move
            // out of the guide before a cell gets it. Once a cell is focused, the key goes to the
            // normal handling.
            setOnKeyListener { _, keyCode, _ ->
                val handled = keyCode in KeyEvent.KEYCODE_DPAD_UP..KeyEvent.KEYCODE_DPAD_CENTER ||
                    keyCode in KeyEvent.KEYCODE_DPAD_UP_LEFT..KeyEvent.KEYCODE_DPAD_DOWN_RIGHT
                handled && !focusedOnAiring
            }
            isFocusable = true
            if (restoreFocus) {
                requestFocus()
            }
        } else {
            focusedOnAiring = true
        }
    }

    fun dismissPopups() {
        infoDialog?.dismiss()
        listPopup?.dismiss()
    }

    /**
     * Only records the purge. The scroll waits for scrollToSelectedIfPurged so it happens when the
     * caller chooses.
     */
    @Subscribe
    fun onAiringCachePurged(e: AiringManager.TrimmedEvent) {
        cachePurged = true
    }

    /**
     * Children are matched to the event's list by equality. Each match is rebound to the fresh
     * instance, so titles and recording marks update without a full rebuild. Every child is cast
     * to AiringView, since rebuildViews adds only those.
     */
    @Subscribe
    fun onSolrarelChanged(e: AiringManager.SolrarelUpdatedEvent) {
        val solrarel = e.solrarel
        for (i in 0 until childCount) {
            val view = getChildAt(i) as AiringView
            val index = solrarel.indexOf(view.airing)
            if (index != -1) {
                view.bind(solrarel[index])
            }
        }
        // Keeps selectedAiring pointing at the updated instance, because later lookups compare by
        // reference or equality against the cache.
        if (BtvApplication.isPremium) {
            val index = solrarel.indexOf(selectedAiring)
            if (index != -1) {
                selectedAiring = solrarel[index]
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registration is paired with onDetachedFromWindow, so no bus event reaches a detached
        // grid.
        EventBusConfig.bus.register(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only non-premium mode shows dialogs and popups from taps. The info dialog's state is
        // read from the activity before dismissal, and a new dialog is built from it under the new
        // configuration.
        if (!BtvApplication.isPremium) {
            // Read in onSizeChanged once the new size arrives.
            pendingRestore = true
            listPopup?.dismiss()
            val dialog = infoDialog
            if (dialog != null && dialog.isShowing && getContext() is MobileActivity) {
                val activity = getContext() as MobileActivity
                val state = activity.getDialogState(infoDialog!!)!!
                infoDialog?.dismiss()
                infoDialog = null
                showInfoDialog(state)
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBusConfig.bus.unregister(this)
    }

    @Subscribe
    fun onLiveSolrarelChanged(e: AiringManager.LiveUpdatedEvent) {
        // If the selection ends by the start of its station's current live airing, the live airing
        // replaces it, so a past programme does not stay selected. A station with no live airing
        // clears the selection, and rebuildViews then picks a default.
        if (BtvApplication.isPremium) {
            val current = selectedAiring
            if (current != null) {
                val live = AiringManager.getLiveAiring(current.getStationId())
                if (live != null) {
                    if (selectedAiring!!.endsBy(live.getStartTime())) {
                        selectedAiring = live
                    }
                } else {
                    selectedAiring = live
                }
            }
        }
        rebuildViews()
    }

    @Subscribe
    fun onLocalLineupChanged(e: AiringManager.StationsChangedEvent) {
        // Only a local lineup is replaced. For any other lineup this event has no effect.
        val local = lineup
        if (local != null && local.isLocal) {
            val localLineup = AiringManager.getLocalLineup()
            lineup = localLineup
            stationCount = localLineup!!.stations.size
            // Column count changed, so visible columns, scroll limits and recycler size are
            // recomputed before the selected column is looked up again.
            updateVisibleRange()
            updateVisibleColumns()
            updateScrollLimits()
            trimRecycler()
            updateSelectedStation()
            notifyStationsListener()

            // Posted so the scroll to the playing station runs after the queued layout for the new
            // column count.
            post { scrollToSelected() }
        }
    }

    @Subscribe
    fun onPageLoadFailedEvent(e: AiringManager.SolrarelUnavailableEvent) {
        // Only failures for page starts this grid requested count. The spinner stops once no
        // request is left.
        if (pendingPageStarts.remove(e.time)) {
            Log.w(TAG, "Loading next page failed")
            if (pendingPageStarts.size == 0) {
                loadingPage = false
                notifyProgress(false)
            }
        }
    }

    @Subscribe
    fun onPageLoadedEvent(e: AiringManager.SolrarelLoadedEvent) {
        // A load for a tracked page start is removed even when others remain. Rebuild and progress
        // stop happen only when the last one resolves.
        if (pendingPageStarts.remove(e.time) && pendingPageStarts.size == 0) {
            loadingPage = false
            rebuildViews()
            notifyProgress(false)
        }
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // scrollPosX/scrollPosY are updated only here, so every scroll source, including scrollTo
        // from ScrollController, passes through this path.
        if (l != oldl || t != oldt) {
            scrollPosX = l
            scrollPosY = t

            val xDelta = l - oldl
            val yDelta = t - oldt
            if (yDelta != 0) {
                // Scrolling down (positive yDelta) moves to later times and asks for the page
                // below (2). Scrolling up asks for the page above (1).
                val posChanged = if (yDelta > 0) 2 else 1
                updateVisibleRange()
                maybeLoadPages(posChanged)
                notifyTimeListener()
            }

            maybeRebuild()
            notifyScrollListener(xDelta, yDelta)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w != oldw || h != oldh) {
            // Posted so the work runs after the current layout pass. The order matters: visible
            // columns set recycler capacity and limits before the range, loads and rebuild use
            // them.
            mainHandler.post {
                updateVisibleColumns()
                trimRecycler()
                updateScrollLimits()
                updateVisibleRange()
                maybeLoadPages(0)
                rebuildViews()

                // After a rotation to landscape, if the visible columns would run past the last
                // station, or all stations are narrower than the view, the grid first scrolls to x
                // = 0. finishScroll then returns it to pendingScrollX, clamped to the new
                // maxScrollX.
                if (!BtvApplication.isPremium && pendingRestore) {
                    pendingRestore = false
                    if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        val nextVisibleIndex = firstVisibleColumnIndex + visibleColumnCount
                        val truncated = nextVisibleIndex > stationCount ||
                            stationCount * columnWidth < visibleHorizontalSpace
                        if (truncated) {
                            // strideOffset + (scrollPosX - strideOffset) equals scrollPosX, so the
                            // saved target is the current horizontal position.
                            val strideOffset = firstVisibleColumnIndex * columnStride
                            val offset = scrollPosX - strideOffset
                            pendingScrollX = strideOffset + offset
                            resetHorizontal()
                        }
                    }
                }
            }
        }
    }

    @Subscribe
    fun onWatchMediaSource(e: MediaPlaybackController.MediaChangedEvent) {
        // A new playing station or recording changes the highlighted column and which cell shows
        // the now indicator.
        updateSelectedStation()
        rebuildViews()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Records the down point, then classifies each move once the finger passes touchSlop. For
        // example, dx 40 and dy 10 gives a horizontal lock since 10 * 3 < 40. dx 40 and dy 20
        // locks neither axis.
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                touchDownX = ev.x.toInt()
                touchDownY = ev.y.toInt()
            }
            MotionEvent.ACTION_UP -> {
                touchDownX = -1
                touchDownY = -1
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = Math.abs(ev.x - touchDownX)
                val dy = Math.abs(ev.y - touchDownY)
                if (dx > touchSlop || dy > touchSlop) {
                    horizontalGesture = dy.times(3f) < dx
                    verticalGesture = dx.times(3f) < dy
                }
            }
        }
        // Children see every event first, then the gesture detector. Returning true keeps the rest
        // of the gesture coming to this view.
        super.dispatchTouchEvent(ev)
        gestureDetector.onTouchEvent(ev)
        return true
    }

    /**
     * Sets stationCount only. Columns, limits and the recycler are recomputed on the next pre-draw
     * or size change.
     */
    fun setLineup(lineup: StationLineup) {
        this.lineup = lineup
        stationCount = lineup.stations.size
    }

    fun setOnAdvanceListener(listener: OnAdvanceListener) {
        advanceListener = listener
    }

    fun setOnProgressListener(listener: OnProgressListener) {
        progressListener = listener
    }

    fun setOnScrollListener(listener: OnScrollListener) {
        scrollListener = listener
    }

    fun setOnStationsListener(listener: OnStationsListener) {
        stationsListener = listener
    }

    fun setOnTimeListener(listener: OnTimeListener) {
        timeListener = listener
    }

    /**
     * Posting at once runs refreshTimeWindow now, and that call schedules the next tick at the
     * following half-hour boundary. The flag stops a second chain of ticks.
     */
    fun startTimeTicker() {
        if (!timeTickerRunning) {
            mainHandler.post(timeTicker)
            timeTickerRunning = true
        }
    }

    fun stopTimeTicker() {
        if (timeTickerRunning) {
            mainHandler.removeCallbacks(timeTicker)
            timeTickerRunning = false
        }
    }

    /**
     * ScrollController ends at start minus dx, so dx = scrollPosX - base lands on base. dy =
     * scrollPosY brings the top back to startTimeSec. Example: scrollPosX 900, columnStride 302,
     * selected column 1 gives dx 598 and final x 302. With no selection the grid returns to column
     * 0.
     */
    fun scrollToSelected() {
        val selected = selectedColumn
        val base = if (selected != -1) {
            selected * columnStride
        } else {
            0
        }

        val dx = scrollPosX - base
        val dy = scrollPosY

        programmaticScroll = true
        scrollController.startScroll(dx, dy)
    }

    fun scrollToSelectedIfPurged() {
        if (cachePurged) {
            cachePurged = false
            scrollToSelected()
        }
    }

    /**
     * Scrolls horizontally to pendingScrollX. When already there, programmaticScroll is cleared
     * and no scroll starts.
     */
    fun resumePendingScroll() {
        val deltaX = scrollPosX - pendingScrollX
        val scrolling = deltaX != 0
        programmaticScroll = scrolling
        if (scrolling) {
            scrollController.startScroll(deltaX, 0)
        }
    }

    /**
     * Passing scrollPosX as dx makes the scroll end at x = 0.
     */
    fun resetHorizontal() {
        programmaticScroll = true
        scrollController.startScroll(scrollPosX, 0)
    }

    private fun notifyProgress(started: Boolean) {
        if (started) {
            // A start is reported only when the last rebuild found missing airings. A stop is
            // always reported.
            if (needsLoad) {
                progressListener?.onProgressStart()
            }
        } else {
            progressListener?.onProgressStop()
        }
    }

    private fun updateTimeWindow() {
        val now = System.currentTimeMillis()
        // Rounds down to a half hour. For example 10:47 becomes 10:30.
        val roundedMs = now - now % 1800000L
        startTimeMs = roundedMs
        startTimeSec = (roundedMs / 1000).toInt()

        // Local midnight of that day. Adding 24 hours gives the next midnight, and the slices
        // until then are counted. From 10:30 that is 27 slices, and with 624 more timeSliceTotal
        // is 651.
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = startTimeMs
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0

        val daySlice = ((calendar.timeInMillis + 86400000 - roundedMs).toFloat() / 1800000).toDouble()
        timeSliceTotal = Math.ceil(daySlice).toInt() + 624
        endTimeSec = startTimeSec + timeSliceTotal * 1800
    }

    private fun trimRecycler() {
        // Capacity is two views per visible cell. A zero height gives zero rows, which empties the
        // recycler.
        val rows = visibleVerticalSpace / rowHeight
        recycler.setCapacity(visibleColumnCount * 2 * rows)
    }

    private fun updateScrollLimits() {
        // Content width is one stride per station. Content height is one rowHeight plus rowGap per
        // half-hour slice.
        maxScrollX = Math.max(0f, (stationCount * columnStride).toFloat() - visibleHorizontalSpace).toInt()
        maxScrollY = Math.max(0f, (timeSliceTotal * (rowHeight + rowGap)).toFloat() - visibleVerticalSpace).toInt()
    }

    private fun updateVisibleRange() {
        // Scroll pixels become seconds, then the gaps above are taken out. One slice spans 1800 s
        // plus the gap expressed in seconds. Example: rowHeight 100 and rowGap 2 give
        // secondsPerPixel 18. scrollPosY 204 gives rawTop 3672; 3672 / 1836 floors to 2 slices,
        // whose gaps are 2 * 18 * 2 = 72 s, leaving 3600 s.
        val rawTop = scrollPosY * secondsPerPixel
        val fullSpacingTop = secondsPerPixel * rowGap + 1800f
        pixelOffset = (rawTop - Math.floor((rawTop / fullSpacingTop).toDouble()).toInt() * secondsPerPixel * rowGap).toInt()

        val rawBottom = viewportBottomScrollPosition * secondsPerPixel
        val fullSpacingBottom = 1800f + rowGap * secondsPerPixel
        val bottomOffset = (rawBottom - Math.floor((rawBottom / fullSpacingBottom).toDouble()).toInt() * secondsPerPixel * rowGap).toInt()

        visibleStartSec = startTimeSec + pixelOffset
        visibleEndSec = startTimeSec + bottomOffset
    }

    private fun updateVisibleColumns() {
        // Counts the partly visible column at each edge, capped at stationCount. Example: space
        // 1000 and columnWidth 300 give 3 + 1, plus 1 for the remainder, so 5.
        visibleColumnCount = visibleHorizontalSpace / columnWidth + 1
        if (visibleHorizontalSpace % columnWidth > 0) {
            visibleColumnCount++
        }
        if (visibleColumnCount > stationCount) {
            visibleColumnCount = stationCount
        }
    }

    private fun updateSelectedStation() {
        val controller = MediaPlaybackController
        // With no lineup this yields 0. A station missing from the lineup yields -1 from indexOf.
        selectedColumn = if (controller.isRecording) {
            -1
        } else {
            lineup?.stations?.indexOf(MediaSourceKeys.stationOf(controller.currentMedia)) ?: 0
        }
    }

    private fun refreshTimeWindow() {
        val now = System.currentTimeMillis()
        val roundedNow = now - now % 1800000L
        // Number of half-hour boundaries passed since the window start. It is 0 on most ticks,
        // which only reschedule.
        val increment = ((roundedNow - startTimeMs) / 1800000).toInt()
        if (increment > 0) {
            val endCrosspoint = roundedNow / 1000
            // The window start moves down by increment rows. If the user is looking at later
            // times, the grid scrolls up by the same rows so the same times stay in view.
            // Otherwise it jumps to the new top. Example: window 10:00, now 11:05, increment 2,
            // viewport at 14:00: the scroll is -2 * (rowHeight + rowGap).
            val scrollDelta = if (endCrosspoint < visibleStartSec) {
                -increment * (rowHeight + rowGap)
            } else {
                -scrollPosY
            }

            // Delta is computed before the window moves, since afterwards visibleStartSec would
            // already be in the new frame.
            updateTimeWindow()
            updateVisibleRange()
            scrollBy(0, scrollDelta)
            rebuildViews()
            maybeLoadPages(0)
            notifyTimeListener()
            notifyAdvanceListener()
        }

        // Next run at the next boundary after startTimeMs. removeCallbacks keeps only one tick
        // queued.
        val delay = startTimeMs + 1800000 - System.currentTimeMillis()
        mainHandler.removeCallbacks(timeTicker)
        mainHandler.postDelayed(timeTicker, delay)
    }

    /**
     * Rebuilds every visible cell from the airing cache. Existing children are matched by the
     * airing hash stored in their tag, so solrarel still on screen reuse their view. Leftovers go
     * to the recycler, which keeps them up to its capacity.
     */
    private fun rebuildViews() {
        // Each rebuild drops focus state. The loop below sets it again when the selected airing
        // gets a cell.
        if (BtvApplication.isPremium) {
            focusedOnAiring = false
            if (selectedAiring == null) {
                val controller = MediaPlaybackController
                val stations = lineup?.stations
                // Default selection is the live airing on the playing station when not recording
                // and that station is in the lineup. Otherwise it is the live airing of the first
                // station.
                selectedAiring = if (!controller.isRecording && (stations == null || stations.contains(MediaSourceKeys.stationOf(controller.currentMedia)))) {
                    AiringManager.getLiveAiring(MediaSourceKeys.liveStationIdOf(controller.currentMedia))
                } else {
                    AiringManager.getLiveAiring(stations?.get(0)?.getId() ?: 0)
                }
            }
        }

        // Current children keyed by the airing hash in their tag. Cells whose airing is still
        // visible get back the same view, and keep focus and pressed state.
        val recyclables = SparseArrayCompat<AiringView>(childCount)
        for (i in 0 until childCount) {
            val view = getChildAt(i) as AiringView
            recyclables.put(view.tag as Int, view)
        }

        removeAllViews()
        val startColumn = firstVisibleColumnIndex
        val endColumn = Math.min(startColumn + visibleColumnCount, stationCount)

        // Content bounds are reset and then narrowed per column: contentTop to the lowest
        // first-cell top, contentBottom to the highest column end.
        contentTop = 0
        contentBottom = Integer.MAX_VALUE
        contentLeft = startColumn * columnStride
        contentRight = Math.max(columnStride * endColumn, visibleHorizontalSpace)

        var loadPagesNeeded = false
        for (col in startColumn until endColumn) {
            val xPos = columnStride * col
            // Each column fills the viewport plus two rows, so small scrolls stay inside the built
            // area.
            var viewportTarget = visibleVerticalSpace + rowHeight * 2

            var topAdjust = 0
            var yOffset = 0
            var renderedHeight = 0
            var scrollIndex = -1
            val station = lineup!!.stations[col]

            while (renderedHeight <= viewportTarget) {
                var airing: Airing? = null
                // After the first airing, cells follow by cache index. A null result means the
                // cache has no more for this station.
                if (scrollIndex != -1) {
                    scrollIndex++
                    if (scrollIndex > -1) {
                        airing = AiringManager.getAiringByIndex(station.getId(), scrollIndex)
                    }
                } else {
                    // The first cell is the airing at the viewport's top time. Near the window
                    // start a missing match falls back to index 0.
                    scrollIndex = AiringManager.indexOfAiringAtMillis(station.getId(), visibleStartSec * 1000L)
                    if (scrollIndex <= -1 && visibleStartSec - startTimeSec <= 1800) {
                        scrollIndex = 0
                    }

                    if (scrollIndex > -1) {
                        airing = AiringManager.getAiringByIndex(station.getId(), scrollIndex)
                        if (airing != null) {
                            // The first cell starts at its own start time, which may be above the
                            // viewport. The distance above is added to the target so the column
                            // still reaches past the bottom.
                            topAdjust = secondsToPixelX((airing.getStartTime().getTime() / 1000L).toInt())
                            val adjust = scrollPosY - topAdjust
                            viewportTarget += adjust
                            yOffset = adjust
                            if (topAdjust > contentTop) {
                                contentTop = topAdjust - rowGap
                            }
                        }
                    }
                }

                // A gap in the cache ends this column and marks that pages are needed.
                if (airing == null) {
                    loadPagesNeeded = true
                    break
                }

                val itemHeight = airingHeight(airing)
                val hashKey = airing.hashCode()
                // Reuse order: the same airing's old view, then a recycled view, then a new one.
                // Only new views get fresh LayoutParams; recycled ones keep theirs and are
                // overwritten below.
                var child = recyclables.get(hashKey)
                if (child != null) {
                    recyclables.remove(hashKey)
                } else {
                    child = recycler.obtain()
                    if (child == null) {
                        child = AiringView(context)
                        child.layoutParams = LayoutParams(columnWidth, itemHeight)
                    }
                }

                (child!!.layoutParams as LayoutParams).apply {
                    topMargin = topAdjust
                    leftMargin = xPos
                    height = itemHeight
                }

                // Cells are stacked with a rowGap between them. topAdjust becomes the next cell's
                // top.
                val stepHeight = itemHeight + rowGap
                topAdjust += stepHeight
                renderedHeight += stepHeight

                // bind reads the height set above, so the layout parameters must be updated first.
                child!!.bind(airing)
                child!!.setTag(hashKey)
                addView(child)

                if (BtvApplication.isPremium) {
                    child!!.setOnKeyListener(keyListener)
                    // The selected airing's cell takes focus. focusTargetX is set once from its
                    // start, so left and right navigation keep that time.
                    if (restoreFocus && airing == selectedAiring) {
                        focusedOnAiring = true
                        child!!.requestFocus()
                        if (focusTargetX == 0) {
                            focusTargetX = clampToWindow(alignToHalfHour((airing.getStartTime().getTime() / 1000L).toInt()))
                        }
                    }
                }
            }

            // scrollPosY - yOffset is the first cell's top, so this is the content y just below
            // the last cell.
            val contentY = scrollPosY + renderedHeight - yOffset
            if (contentY < contentBottom) {
                contentBottom = contentY + rowGap
            }
        }

        // Views whose airings left the screen go to the recycler until it refuses. Any beyond that
        // are dropped.
        val remaining = recyclables.size()
        for (i in 0 until remaining) {
            val leftover = recyclables.valueAt(i)
            if (!recycler.recycle(leftover)) {
                break
            }
        }
        recyclables.clear()

        // A gap found in any column asks for pages at both visible edges.
        needsLoad = loadPagesNeeded
        if (loadPagesNeeded) {
            maybeLoadPages(0)
        }
    }

    private fun maybeRebuild() {
        // Skip the rebuild while the viewport is still inside the built rectangle and focus needs
        // no restoring. Otherwise all cells are laid out again.
        if ((!restoreFocus || focusedOnAiring) &&
            viewportBottomScrollPosition <= contentBottom &&
            scrollPosY >= contentTop &&
            viewportRightScrollPosition <= contentRight &&
            scrollPosX >= contentLeft
        ) {
            return
        }
        rebuildViews()
    }

    private fun loadPageFor(timeMillis: Long): Boolean {
        val pageStart: Long
        // Times at or before epoch start request nothing. A returned page start of 0 means no
        // request was made, and the result is false.
        if (timeMillis <= 0) {
            pageStart = 0
        } else {
            pageStart = AiringManager.fetchSolrarelAt(timeMillis)
            if (pageStart != 0L) {
                loadingPage = true
                // A page start already pending is not added twice, but progress is still reported.
                if (!pendingPageStarts.contains(pageStart)) {
                    if (pendingPageStarts.size >= 3) {
                        AiringManager.cancelRequest(pendingPageStarts.removeFirst())
                    }
                    pendingPageStarts.add(pageStart)
                }
                notifyProgress(true)
            }
        }
        return pageStart != 0L
    }

    private fun airingHeight(airing: Airing): Int {
        val totalMillis = (airing.getEndTime().getTime() - airing.getStartTime().getTime()).toFloat()
        // Only the part from the window start on is drawn when startsBy(startTimeMs) holds. The
        // height adds rowGap for each half-hour boundary inside the airing. Example:
        // secondsPerPixel 18, rowGap 2, one hour gives (2 - 1) * 2 + 200 = 202. Half an hour gives
        // 100.
        val secondsToRender = (if (airing.startsBy(startTimeMs)) {
            totalMillis - (startTimeMs - airing.getStartTime().getTime())
        } else {
            totalMillis
        }) / 1000f

        return ((secondsToRender / 1800 - 1).times(rowGap).plus(secondsToRender.div(secondsPerPixel))).toInt()
    }

    private fun secondsToPixelX(seconds: Int): Int {
        // Returns a vertical content offset, not an x. Seconds become pixels, plus one rowGap per
        // slice boundary reached, with a partial slice rounded up. Example: 3600 s after the start
        // gives 200 + 2 * 2 = 204, matching updateVisibleRange.
        val relativeSeconds = (clampToWindow(seconds) - startTimeSec).toFloat()
        val sliceBoundary = relativeSeconds / 1800
        val fullSlices = Math.floor(sliceBoundary.toDouble()).toInt()
        val pageSlicePadding = (if (sliceBoundary == fullSlices.toFloat()) fullSlices else fullSlices + 1).toFloat()
        val pixelOffsetValue = rowGap * pageSlicePadding
        return (relativeSeconds / secondsPerPixel + pixelOffsetValue).toInt()
    }

    private val viewportBottomScrollPosition: Int
        get() = scrollPosY + visibleVerticalSpace

    private val viewportRightScrollPosition: Int
        get() = scrollPosX + visibleHorizontalSpace

    private fun clampToWindow(seconds: Int): Int {
        // Times before the window start map to its top edge.
        return Math.max(seconds, startTimeSec)
    }

    private fun alignToHalfHour(seconds: Int): Int {
        return seconds - seconds % 1800
    }

    // direction 0 loads both visible edges, 1 the page above, 2 the page below
    private fun maybeLoadPages(direction: Int): Boolean {
        var loaded = false
        // (not loading and not programmatic) or direction 0. Explicit direction 0 calls always try
        // to load.
        if (!loadingPage && !programmaticScroll || direction == 0) {
            if (direction != 0) {
                if (direction == 1) {
                    var shift = 0
                    // Upward loads look four hours before the top edge once the view is more than
                    // four hours into the window. Otherwise they look at the edge itself.
                    if (visibleStartSec - startTimeSec > 14400) {
                        shift = 14400000
                    }
                    loaded = loadPageFor(visibleStartSec * 1000L - shift)
                } else if (direction == 2) {
                    loaded = loadPageFor(visibleEndSec * 1000L + 14400000)
                }
            } else {
                // Both edges are requested. The second call is not skipped when the first
                // succeeds.
                val startLoaded = loadPageFor(visibleStartSec * 1000L)
                loaded = loadPageFor(visibleEndSec * 1000L) || startLoaded
            }
        }
        return loaded
    }

    private fun notifyScrollListener(dx: Int, dy: Int) {
        scrollListener?.onScrolled(dx, dy)
    }

    private fun notifyStationsListener() {
        stationsListener?.onStationsChanged()
    }

    private fun notifyTimeListener() {
        // Passes the seconds value from updateVisibleRange, not a pixel count.
        timeListener?.onTimeChanged(pixelOffset)
    }

    private fun notifyAdvanceListener() {
        advanceListener?.onAdvance()
    }

    /**
     * A tap on a cell too short for a title line, or within edgeSlop of its top or bottom edge,
     * may offer neighbouring solrarel in a list. Short neighbours are collected until they total at
     * least 600 seconds. The first neighbour tall enough for text is included and then ends that
     * direction. A single result opens the info dialog directly.
     */
    private fun showAiringChoices(target: AiringView, y: Int) {
        // Clears the press set by onSingleTapUp before any popup or dialog opens.
        target.isPressed = false
        val airing = target.airing
        val totalSeconds = ((airing.getEndTime().getTime() - airing.getStartTime().getTime()) / 1000).toInt()
        val fitsHeightForText = isTallEnough(target.layoutParams.height)
        // y and target.top are both in content pixels, since onSingleTapUp adds the scroll offsets
        // and cells are placed by content margins.
        val nearTop = y - target.top < edgeSlop
        val nearBottom = target.bottom - y < edgeSlop
        var includePrev: Boolean
        var includeNext: Boolean
        val inspectSolrarel: ArrayList<Airing>?

        if (fitsHeightForText && !nearTop && !nearBottom) {
            inspectSolrarel = null
        } else {
            includePrev = !fitsHeightForText || nearTop
            includeNext = !fitsHeightForText || nearBottom

            // A short tapped airing counts toward the 600-second total. A tall one contributes
            // nothing.
            var visibleDurationSeconds = if (fitsHeightForText) 0 else totalSeconds
            val solrarel = ArrayList<Airing>(4)
            solrarel.add(airing)

            while (includePrev || includeNext) {
                if (includePrev) {
                    val previous = AiringManager.getAiringAtMillis(
                        solrarel[0].getStationId(),
                        solrarel[0].getStartTime().getTime() - 1L
                    )
                    val prevFits = previous?.let { isTallEnough(airingHeight(it)) } ?: false

                    // If the tapped airing can show text and its neighbour can too, that neighbour
                    // is left out and this direction stops.
                    if (previous == null || (solrarel[0] === airing && fitsHeightForText && prevFits)) {
                        includePrev = false
                    } else {
                        solrarel.add(0, previous)
                        if (!prevFits) {
                            visibleDurationSeconds += ((previous.getEndTime().getTime() - previous.getStartTime().getTime()) / 1000).toInt()
                        } else {
                            includePrev = false
                        }
                    }
                }

                if (includeNext) {
                    val last = solrarel[solrarel.size - 1]
                    val next = AiringManager.getAiringAt(last.getStationId(), last.getEndTime())
                    val nextFits = next?.let { isTallEnough(airingHeight(it)) } ?: false

                    if (next == null || (last === airing && fitsHeightForText && nextFits)) {
                        includeNext = false
                    } else {
                        solrarel.add(next)
                        if (!nextFits) {
                            visibleDurationSeconds += ((next.getEndTime().getTime() - next.getStartTime().getTime()) / 1000).toInt()
                        } else {
                            includeNext = false
                        }
                    }
                }

                // Example: a 300-second airing too short for text plus a 300-second short previous
                // airing reach 600, and collecting ends.
                if (visibleDurationSeconds >= 600) {
                    includePrev = false
                    includeNext = false
                }
            }

            inspectSolrarel = solrarel
        }

        if (inspectSolrarel == null || inspectSolrarel.size == 1) {
            showInfoDialog(airing)
            return
        }

        // Nothing opens while a popup or dialog is already up. Its dismiss listener clears
        // listPopup, so the next tap can open another.
        if (listPopup == null && infoDialog == null) {
            val listView = View.inflate(context, LayoutIds.guidePopupList, null) as ListView
            listPopup = PopupWindow(listView)
            listPopup!!.width = popupWidth
            listPopup!!.setOnDismissListener {
                listPopup = null
            }

            val adapter = AiringListAdapter(inspectSolrarel)
            listView.adapter = adapter
            listView.onItemClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
                listPopup?.dismiss()
                showInfoDialog(parent.getItemAtPosition(position) as Airing)
            }

            listPopup!!.setBackgroundDrawable(ColorDrawable(0))
            listPopup!!.setOutsideTouchable(true)
            listPopup!!.isFocusable = true

            adapter.notifyDataSetChanged()

            // One item height per row plus a rowGap above, between and below. For three items that
            // is 3 * popupItemHeight + 4 * rowGap.
            val popupHeight = popupItemHeight * inspectSolrarel.size + rowGap * (inspectSolrarel.size + 1)
            listPopup!!.height = popupHeight
            listPopup!!.showAsDropDown(target)
        }
    }

    private fun isTallEnough(targetHeight: Int): Boolean {
        // Same inset rule as AiringView.bind: cells no taller than one row get no vertical inset.
        val verticalPadding = if (targetHeight <= rowHeight) 0 else cellInsetVertical
        return (targetHeight - verticalPadding * 2) >= AiringView.singleLineHeight
    }

    private fun showInfoDialog(airing: DialogState) {
        // Opens only from a MobileActivity context and only when nothing else is showing.
        if (infoDialog == null && listPopup == null && context is MobileActivity) {
            val activity = context as MobileActivity
            val dialog = activity.createDialog(context, airing)
            infoDialog = dialog
            // Checked against the current dialog, so dismissing an older dialog does not clear a
            // newer one.
            dialog.setOnDismissListener { d ->
                if (d == infoDialog) {
                    infoDialog = null
                }
            }
            dialog.show()
        }
    }

    private fun findAiringView(airing: Airing): AiringView? {
        for (i in 0 until childCount) {
            val candidate = getChildAt(i) as AiringView
            if (candidate.airing == airing) {
                return candidate
            }
        }
        return null
    }

    /**
     * Returns -1 when the station is absent or no lineup is set.
     */
    private fun findStationIndex(stationId: Int): Int {
        val localList = lineup?.stations
        val size = localList?.size ?: 0
        for (i in 0 until size) {
            val station = lineup?.stations?.get(i)
            if (station != null && station.getId() == stationId) {
                return i
            }
        }
        return -1
    }

    interface OnAdvanceListener {
        fun onAdvance()
    }

    interface OnProgressListener {
        fun onProgressStart()
        fun onProgressStop()
    }

    interface OnScrollListener {
        fun onScrolled(dx: Int, dy: Int)
    }

    interface OnStationsListener {
        fun onStationsChanged()
    }

    interface OnTimeListener {
        fun onTimeChanged(y: Int)
    }

    /**
     * Re-posted by refreshTimeWindow itself, so one post keeps it running until stopTimeTicker
     * removes it.
     */
    private inner class TimeTicker : Runnable {
        override fun run() {
            refreshTimeWindow()
        }
    }

    /**
     * Remote navigation between solrarel. Up and down move within a station. Left and right move 1
     * column, or 6 with rewind and fast-forward, keeping the same time in focusTargetX. If nothing
     * airs there, they use the live airing, or probe further stations in the same direction.
     * Afterwards the viewport scrolls just enough to show the new selection.
     */
    private inner class KeyNavigator : View.OnKeyListener {
        override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
            val currentAiring: Airing? = selectedAiring
            var neighbor: Airing? = null
            var navigate = false

            when (keyCode) {
                // Returning false lets the activity handle Back after the grid resets to the
                // playing station and clears the selection.
                KeyEvent.KEYCODE_BACK -> {
                    scrollToSelected()
                    selectedAiring = null
                    focusTargetX = 0
                    // Back still reaches the activity, so the screen can be left.
                    return false
                }
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                    // On key release, switching to the selected station happens only if the airing
                    // is on air and its station differs from what is playing. The key is consumed
                    // either way.
                    if (currentAiring != null && event.action == KeyEvent.ACTION_UP) {
                        val current = MediaPlaybackController.currentMedia
                        if (AiringManager.isOnAir(currentAiring)) {
                            if (currentAiring.getStationId() != MediaSourceKeys.stationIdOf(current)) {
                                MediaPlaybackController.watchMedia(
                                    AiringManager.findStation(currentAiring.getStationId())
                                )
                            }
                        }
                    }
                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    if (currentAiring != null && event.action == KeyEvent.ACTION_DOWN) {
                        // An on-air airing cannot move up to earlier programmes. A missing
                        // previous airing still counts as navigation and triggers a page load.
                        if (!AiringManager.isOnAir(currentAiring)) {
                            val previous = AiringManager.getAiringAtMillis(
                                currentAiring.getStationId(),
                                currentAiring.getStartTime().getTime() - 1L
                            )
                            if (previous != null) {
                                focusTargetX = clampToWindow(alignToHalfHour((previous.getStartTime().getTime() / 1000L).toInt()))
                            }
                            neighbor = previous
                            navigate = true
                        }
                    }
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // Down stops at the window end. focusTargetX follows the next airing's start.
                    if (currentAiring != null && event.action == KeyEvent.ACTION_DOWN &&
                        currentAiring.endsBefore(endTimeSec * 1000L)
                    ) {
                        val next = AiringManager.getAiringAt(currentAiring.getStationId(), currentAiring.getEndTime())
                        if (next != null) {
                            focusTargetX = alignToHalfHour((next.getStartTime().getTime() / 1000L).toInt())
                        }
                        neighbor = next
                        navigate = true
                    }
                }
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MEDIA_REWIND -> {
                    if (currentAiring != null && event.action == KeyEvent.ACTION_DOWN) {
                        val stationIndex = findStationIndex(currentAiring.getStationId())
                        if (stationIndex > 0) {
                            // Rewind jumps six columns, clamped to the first station.
                            val col = if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) 1 else 6
                            val targetIndex = Math.max(stationIndex - col, 0)
                            neighbor = AiringManager.getAiringAtMillis(lineup!!.stations[targetIndex].getId(), focusTargetX * 1000L)

                            // If no airing is cached at the target time, live selections take the
                            // target station's live airing. Other selections look further left
                            // until a station has one.
                            if (neighbor == null) {
                                if (AiringManager.isOnAir(currentAiring)) {
                                    neighbor = AiringManager.getLiveAiring(lineup!!.stations[targetIndex].getId())
                                } else {
                                    var probe = targetIndex - 1
                                    while (probe >= 0 && neighbor == null) {
                                        neighbor = AiringManager.getAiringAtMillis(lineup!!.stations[probe].getId(), focusTargetX * 1000L)
                                        probe--
                                    }
                                }
                            }
                            navigate = true
                        }
                    }
                }
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                    if (currentAiring != null && event.action == KeyEvent.ACTION_DOWN) {
                        val targetIndex = findStationIndex(currentAiring.getStationId())
                        val limit = stationCount - 1
                        // Mirrors the left case: fast-forward jumps six, clamped to the last
                        // station, and probing moves right.
                        if (targetIndex < limit) {
                            val col = if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) 1 else 6
                            val nextIndex = Math.min(targetIndex + col, limit)
                            neighbor = AiringManager.getAiringAtMillis(lineup!!.stations[nextIndex].getId(), focusTargetX * 1000L)

                            if (neighbor == null) {
                                if (AiringManager.isOnAir(currentAiring)) {
                                    neighbor = AiringManager.getLiveAiring(lineup!!.stations[nextIndex].getId())
                                } else {
                                    var probe = nextIndex + 1
                                    while (probe <= limit && neighbor == null) {
                                        neighbor = AiringManager.getAiringAtMillis(lineup!!.stations[probe].getId(), focusTargetX * 1000L)
                                        probe++
                                    }
                                }
                            }
                            navigate = true
                        }
                    }
                }
                KeyEvent.KEYCODE_DPAD_CENTER -> {
                }
                KeyEvent.KEYCODE_DPAD_UP_LEFT, KeyEvent.KEYCODE_DPAD_DOWN_LEFT,
                KeyEvent.KEYCODE_DPAD_UP_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN_RIGHT -> {
                }
                else -> return false
            }

            // Keys that did not navigate, such as diagonals, center and handled play/pause, are
            // still consumed.
            if (!navigate) {
                return true
            }

            if (neighbor != null) {
                selectedAiring = neighbor
                // Focus moves at once only when the new airing already has a cell. Otherwise
                // focusedOnAiring stays false, and maybeRebuild builds and focuses it on the next
                // scroll.
                val selectedView = findAiringView(neighbor)
                if (selectedView != null) {
                    focusedOnAiring = true
                    selectedView.requestFocus()
                } else {
                    focusedOnAiring = false
                }

                val top = scrollPosY
                val bottom = viewportBottomScrollPosition
                val left = scrollPosX
                val right = viewportRightScrollPosition
                val stationIndex = findStationIndex(neighbor.getStationId())
                val itemTop = secondsToPixelX((neighbor.getStartTime().getTime() / 1000L).toInt())
                val itemBottom = airingHeight(neighbor) + itemTop + rowGap
                val itemLeft = stationIndex * columnStride
                val itemRight = columnStride + itemLeft
                val baseX: Int
                var baseY: Int

                // ScrollController ends at start minus the given delta. A positive baseY puts the
                // item top at the viewport top. A negative baseY puts its bottom at the viewport
                // bottom, unless the item is taller than the viewport, where the top is aligned
                // instead. baseX works the same for columns.
                if (itemTop < top) {
                    baseY = top - itemTop
                } else if (itemBottom > bottom) {
                    baseY = bottom - itemBottom
                    if (itemBottom - itemTop > visibleVerticalSpace) {
                        baseY = top - itemTop
                    }
                } else {
                    baseY = 0
                }

                if (itemLeft < left) {
                    baseX = left - itemLeft
                } else if (itemRight > right) {
                    baseX = right - itemRight
                } else {
                    baseX = 0
                }

                if (baseX != 0 || baseY != 0) {
                    scrollController.startScroll(baseX, baseY)
                }
            } else {
                // No airing was found, perhaps because it is not cached, so both visible edges are
                // requested.
                maybeLoadPages(0)
            }
            return true
        }
    }

    private class AiringListAdapter(private val solrarel: List<Airing>) : BaseAdapter() {

        override fun getCount(): Int = solrarel.size

        override fun getItem(position: Int): Airing = solrarel[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycled rows are reused as ListItemView, the only type this adapter creates.
            val itemView = if (convertView != null) convertView as ListItemView else ListItemView(parent.getContext())
            itemView.bind(getItem(position))
            return itemView
        }
    }

    /**
     * One guide cell. Its tag holds the bound airing's hash for reuse in rebuildViews, and it
     * takes focus in premium mode.
     */
    private class AiringView(context: Context) : StatusTextView(context) {

        private lateinit var _airing: Airing

        val airing: Airing
            get() = _airing

        init {
            background = ContextCompat.getDrawable(context, DrawableIds.guideCellBackground)
            setTextAppearance(BoolIds.guideCellText)
            ellipsize = TextUtils.TruncateAt.END
            if (BtvApplication.isPremium) {
                isFocusable = true
            }
            // One line's height is measured once and shared by all cells. Line counts and
            // isTallEnough divide by it.
            if (singleLineHeight == 0) {
                val layout = StaticLayout.Builder.obtain(
                    "0",
                    0,
                    1,
                    paint,
                    columnWidth - cellPaddingStart - cellPaddingEnd
                ).setMaxLines(1).build()
                singleLineHeight = layout.height
            }
        }

        fun bind(airing: Airing) {
            _airing = airing

            val params = layoutParams as FrameLayout.LayoutParams
            // Cells at most one row tall drop the vertical inset and centre their text. Taller
            // cells align text to the top left.
            val compact = params.height <= rowHeight
            val verticalInset = if (compact) 0 else cellInsetVertical
            val heightRemaining = params.height - verticalInset * 2

            var bindingHasOverflow = false
            if (heightRemaining >= singleLineHeight) {
                // Example: height 202, inset 8 and line height 40 leave 186 px, so 4 lines.
                val visibleLines = (heightRemaining.toDouble() / singleLineHeight).toInt()
                setLines(visibleLines)
                text = airing.getProgram().getTitle()
                gravity = if (compact) Gravity.CENTER_VERTICAL else Gravity.TOP or Gravity.LEFT
            } else {
                text = null
                // Too short for a line: no title, and applyStyle is told there is no text space,
                // so recording icons are left out.
                bindingHasOverflow = true
            }

            applyStyle(this, airing, !bindingHasOverflow, verticalInset)
        }

        override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
            super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
            // Premium focus changes are published on the bus with the focused airing.
            if (BtvApplication.isPremium && gainFocus) {
                EventBusConfig.bus.post(AiringFocusedEvent(airing))
            }
        }

        companion object {
            @JvmStatic
            var singleLineHeight: Int = 0
                private set
        }
    }

    private class ViewRecycler {
        private var capacity = 10
        private val views = ArrayList<AiringView>(10)

        fun recycle(view: AiringView): Boolean {
            // Accepts views while the stored count is at most capacity. false tells rebuildViews
            // to stop offering.
            return views.size <= capacity && views.add(view)
        }

        fun setCapacity(capacity: Int) {
            val size = views.size
            if (capacity < size) {
                // Shrinking drops the newest stored views beyond the new capacity.
                views.subList(capacity, size).clear()
            }
            this.capacity = capacity
            views.ensureCapacity(capacity)
        }

        fun obtain(): AiringView? {
            return if (views.isNotEmpty()) {
                // Hands back the most recently recycled view, or null when empty.
                views.removeAt(views.size - 1)
            } else {
                null
            }
        }
    }

    /**
     * Animates scrolls with a Scroller that runs from 0, so each frame's position is start minus
     * the Scroller's offset. It steps every 16 ms and clamps to [0, max]. An axis that hits a
     * limit counts as stopped.
     */
    private inner class ScrollController(context: Context) : Runnable {
        private val scroller = Scroller(context)
        private var startX = 0
        private var startY = 0

        fun stopScroll() {
            // Forcing finish makes the next queued run call finishScroll.
            if (!scroller.isFinished) {
                scroller.forceFinished(true)
            }
        }

        val isScrolling: Boolean
            get() = !scroller.isFinished

        fun fling(velocityX: Int, velocityY: Int) {
            if (!scroller.isFinished) {
                this@GuideGridView.removeCallbacks(this)
            }

            // An axis lock zeroes the other velocity. Scroller bounds are left open because run
            // clamps each frame.
            val safeX = if (verticalGesture) 0 else velocityX
            val safeY = if (horizontalGesture) 0 else velocityY
            startX = scrollX
            startY = scrollY

            // A fling starts only when the current offsets are within limits.
            if (startX <= maxScrollX && startY <= maxScrollY) {
                scroller.fling(0, 0, safeX, safeY, -2147483647, Int.MAX_VALUE, -2147483647, Int.MAX_VALUE)
                post(this)
            }
        }

        fun startScroll(dx: Int, dy: Int) {
            if (!scroller.isFinished) {
                // Any earlier animation's queued step is removed, so only one run chain exists.
                this@GuideGridView.removeCallbacks(this)
            }
            startX = scrollX
            startY = scrollY
            scroller.startScroll(0, 0, dx, dy)
            post(this)
        }

        override fun run() {
            if (scroller.isFinished) {
                finishScroll()
            } else {
                // computeScrollOffset is false once finished, so both axes then count as stopped.
                var lastMoveX = scroller.computeScrollOffset()
                var lastMoveY = lastMoveX
                var desiredX = startX - scroller.currX
                var desiredY = startY - scroller.currY

                if (desiredX > maxScrollX) {
                    desiredX = maxScrollX
                    lastMoveX = false
                }

                if (desiredX < 0) {
                    desiredX = 0
                    lastMoveX = false
                }

                if (desiredY > maxScrollY) {
                    desiredY = maxScrollY
                    lastMoveY = false
                }

                if (desiredY < 0) {
                    desiredY = 0
                    lastMoveY = false
                }

                this@GuideGridView.scrollTo(desiredX, desiredY)
                if (!lastMoveX && !lastMoveY) {
                    finishScroll()
                } else {
                    this@GuideGridView.postDelayed(this, 16L)
                }
            }
        }

        /**
         * Settling always asks for pages at both edges. A programmatic scroll rebuilds here unless
         * a load started, in which case the loaded event rebuilds.
         */
        private fun finishScroll() {
            val pageLoading = maybeLoadPages(0)
            if (programmaticScroll && !pageLoading) {
                rebuildViews()
            }
            if (programmaticScroll) {
                programmaticScroll = false
            }
            // The follow-up scroll is only posted here. Clearing pendingScrollX afterwards keeps
            // the follow-up's own finish from starting another.
            if (pendingScrollX != -1) {
                resumePendingScroll()
                pendingScrollX = -1
            }
        }
    }

    private inner class GuideGestureDetector(context: Context) : GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if (scrollController.isScrolling) {
                scrollController.stopScroll()
            }
            // Fling velocity is turned into movement through ScrollController's start-minus-offset
            // rule, so content moves with the finger's direction.
            scrollController.fling(velocityX.toInt(), velocityY.toInt())
            return super.onFling(e1, e2, velocityX, velocityY)
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (scrollController.isScrolling) {
                scrollController.stopScroll()
            }

            // The detector gives the distance since the last event, so scrollBy with it follows
            // the finger. Example: scrollPosX 10 and distanceX -30 clamp finalX to -10, ending at
            // 0.
            var finalX = if (verticalGesture) 0 else distanceX.toInt()
            var finalY = if (horizontalGesture) 0 else distanceY.toInt()

            if (scrollPosX + finalX > maxScrollX) {
                finalX = maxScrollX - scrollPosX
            }
            if (scrollPosX + finalX <= 0) {
                finalX = -scrollPosX
            }

            if (scrollPosY + finalY > maxScrollY) {
                finalY = maxScrollY - scrollPosY
            }
            if (scrollPosY + finalY <= 0) {
                finalY = -scrollPosY
            }

            if (finalX != 0 || finalY != 0) {
                this@GuideGridView.scrollBy(finalX, finalY)
            }

            return true
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            // View coordinates become content coordinates, the space that cell bounds use.
            val tapX = (scrollPosX + e.x).toInt()
            val tapY = (scrollPosY + e.y).toInt()
            val tapped = findAiringAt(tapX.toFloat(), tapY.toFloat())
            if (tapped != null) {
                tapped.isPressed = true
                showAiringChoices(tapped, tapY)
            }
            return true
        }

        private fun findAiringAt(x: Float, y: Float): AiringView? {
            var i = 0
            while (i < childCount) {
                val view = getChildAt(i)
                // Bounds are inclusive, and the first child in order wins where cells touch.
                if (x >= view.left && x <= view.right && y >= view.top && y <= view.bottom) {
                    return view as AiringView
                }
                i++
            }
            return null
        }
    })

    /**
     * Row in the choice popup: the title on one line, shortened to fit, and the time range below.
     */
    private class ListItemView(context: Context) : StatusTextView(context) {
        init {
            layoutParams = FrameLayout.LayoutParams(popupWidth, popupItemHeight)
            background = ContextCompat.getDrawable(context, DrawableIds.guideCellBackground)
            setTextAppearance(BoolIds.guideCellText)
            gravity = Gravity.CENTER_VERTICAL
        }

        fun bind(airing: Airing) {
            val verticalInset = 0
            val displayedAiring = airing
            val availableTextSpace = true
            val iconAdjust = applyStyle(this, displayedAiring, availableTextSpace, verticalInset)
            val title = displayedAiring.getProgram().getTitle()
            // Text width is the popup minus padding and the left icon width returned by
            // applyStyle.
            val availablePx = popupWidth - cellPaddingStart - cellPaddingEnd - iconAdjust
            val renderedTitle = StringBuilder(48)

            val builderLayout = StaticLayout.Builder.obtain(
                title,
                0,
                title.length,
                paint,
                availablePx
            ).setMaxLines(1).setEllipsize(TextUtils.TruncateAt.END).build()

            // With an ellipsis, the kept text runs up to the ellipsis start plus "…". Otherwise,
            // if the line is wider than getLineMax reports, three characters before the line end
            // are cut.
            if (builderLayout.getEllipsisCount(0) > 0) {
                renderedTitle.append(title.subSequence(0, builderLayout.getEllipsisStart(0)))
                renderedTitle.append("…")
            } else if (builderLayout.getLineWidth(0) > builderLayout.getLineMax(0)) {
                renderedTitle.append(title.subSequence(0, builderLayout.getLineEnd(0) - 3))
                renderedTitle.append("…")
            } else {
                renderedTitle.append(title)
            }

            val info = renderedTitle.append("\n")
                .append(AppUtils.formatTimeRange(airing.getStartTime(), airing.getEndTime()))
            setLines(2)
            text = info
        }
    }

    /**
     * A single instance is shared by every cell. applyStyle sets its height to the cell it is
     * styling.
     */
    private class NowIndicatorDrawable : ShapeDrawable() {
        init {
            intrinsicWidth = nowLineWidth
            paint.color = ContextCompat.getColor(BtvApplication.requireApplication(), ColorIds.guideNowLine)
        }
    }

    /**
     * Icon shown left of the title. TextView places the left drawable around the cell's middle;
     * the translation subtracts half the view height, adds half the icon height and the first
     * line's top, so the icon sits by the first line, moved by iconBaselineOffset.
     */
    private class RecordingIconDrawable(private val view: StatusTextView, withSeries: Boolean) : Drawable() {

        private val icon: Drawable = if (withSeries) recordingSeriesIcon else recordingIcon

        override fun draw(canvas: Canvas) {
            val lineBounds = Rect()
            view.getLineBounds(0, lineBounds)

            val centerOffset = view.height / 2
            canvas.save()
            canvas.translate(0f, -centerOffset.toFloat() + getIntrinsicHeight().toFloat() / 2 + lineBounds.top.toFloat() + iconBaselineOffset.toFloat())
            icon.draw(canvas)
            canvas.restore()
        }

        override fun setAlpha(alpha: Int) {}

        override fun setColorFilter(colorFilter: ColorFilter?) {}

        override fun getOpacity(): Int = PixelFormat.OPAQUE

        override fun getIntrinsicHeight(): Int = icon.getIntrinsicHeight()

        override fun getIntrinsicWidth(): Int = icon.getIntrinsicWidth()
    }

    /**
     * Label for a playing airing that also has a recording: a now-line bar the full height of the
     * cell, then the recording icon nowLineWidth + iconGap to its right, placed by the same
     * first-line offset as RecordingIconDrawable.
     */
    private class RecordingLabelDrawable(private val view: StatusTextView, withSeries: Boolean) : Drawable() {

        private val icon: Drawable = if (withSeries) recordingSeriesIcon else recordingIcon

        override fun draw(canvas: Canvas) {
            val paint = Paint()
            val appContext = BtvApplication.requireApplication()

            paint.color = ContextCompat.getColor(appContext, ColorIds.guideNowLine)
            canvas.drawRect(0f, 0f, nowLineWidth.toFloat(), view.height.toFloat(), paint)

            val lineBounds = Rect()
            view.getLineBounds(0, lineBounds)

            val centerOffset = view.height / 2
            paint.color = ContextCompat.getColor(appContext, ColorIds.guideRecordingLabelIcon)
            canvas.save()
            canvas.translate(
                (nowLineWidth + iconGap).toFloat(),
                -centerOffset.toFloat() + getIntrinsicHeight().toFloat() / 2 + lineBounds.top.toFloat() + iconBaselineOffset.toFloat()
            )
            icon.draw(canvas)
            canvas.restore()
        }

        override fun setAlpha(alpha: Int) {}

        override fun setColorFilter(colorFilter: ColorFilter?) {}

        override fun getOpacity(): Int = PixelFormat.OPAQUE

        override fun getIntrinsicHeight(): Int = view.height

        /**
         * Width covers bar, gap and icon, so applyStyle can return the full space the drawable
         * takes.
         */
        override fun getIntrinsicWidth(): Int = nowLineWidth + iconGap + icon.getIntrinsicWidth()
    }

    /**
     * Sizes and drawables are read once from application resources and shared by every grid.
     */
    companion object {

        private val TAG = AppUtils.tagFor(GuideGridView::class.java)

        private var cellPaddingStart = 0
        private var cellPaddingEnd = 0
        private var cellInsetVertical = 0
        private var edgeSlop = 0
        private var iconBaselineOffset = 0
        private var iconGap = 0
        private var iconPadding = 0

        private var nowIconPadding = 0
        private var nowLineWidth = 0
        private var popupItemHeight = 0
        private var popupWidth = 0
        private var rowGap = 0
        private var rowHeight = 0
        private var columnStride = 0
        private var columnWidth = 0
        private var touchSlop = 0f

        private var recordingIcon: Drawable
        private var recordingSeriesIcon: Drawable
        private var nowIndicator: NowIndicatorDrawable

        private var secondsPerPixel = 0f

        init {
            val resources = BtvApplication.appResources
            edgeSlop = resources.getDimensionPixelSize(DimenIds.guideEdgeSlop)
            popupItemHeight = resources.getDimensionPixelSize(DimenIds.guidePopupItemHeight)
            popupWidth = resources.getDimensionPixelSize(DimenIds.guidePopupWidth)
            cellPaddingStart = resources.getDimensionPixelSize(DimenIds.guideCellPaddingStart)
            cellPaddingEnd = resources.getDimensionPixelSize(DimenIds.guideCellPaddingEnd)
            cellInsetVertical = resources.getDimensionPixelSize(DimenIds.guideCellInsetVertical)
            touchSlop = resources.getDimension(DimenIds.guideTouchSlop)

            rowGap = resources.getDimensionPixelSize(DimenIds.guideRowGap)
            columnWidth = resources.getDimensionPixelSize(DimenIds.guideColumnWidth)
            rowHeight = resources.getDimensionPixelSize(DimenIds.guideRowHeight)

            iconGap = resources.getDimensionPixelSize(DimenIds.guideIconGap)
            iconPadding = resources.getDimensionPixelSize(DimenIds.guideIconPadding)
            iconBaselineOffset = resources.getDimensionPixelSize(DimenIds.guideIconBaselineOffset)

            recordingIcon = resources.getDrawable(DrawableIds.guideRecording, null)
            recordingIcon.setBounds(0, 0, recordingIcon.getIntrinsicWidth(), recordingIcon.getIntrinsicHeight())

            recordingSeriesIcon = resources.getDrawable(DrawableIds.guideRecordingSeries, null)
            recordingSeriesIcon.setBounds(0, 0, recordingSeriesIcon.getIntrinsicWidth(), recordingSeriesIcon.getIntrinsicHeight())

            nowIconPadding = resources.getDimensionPixelSize(DimenIds.guideNowIconPadding)
            nowLineWidth = resources.getDimensionPixelSize(DimenIds.guideNowLineWidth)

            nowIndicator = NowIndicatorDrawable()

            // A half-hour slice is exactly rowHeight pixels. Columns are spaced by the same rowGap
            // used between rows.
            secondsPerPixel = 1800f / rowHeight.toFloat()
            columnStride = columnWidth + rowGap
        }

        /**
         * Styles a cell or popup row. Returns the width taken by the left drawable and its
         * padding, or 0.
         */
        fun applyStyle(view: StatusTextView, airing: Airing, availableTextSpace: Boolean, verticalPadding: Int): Int {
            var iconAdjust = 0

            // The playing airing is marked selected and gets the now line. A recording schedule
            // adds an icon only when there is room for text.
            val isAiring = airing == MediaPlaybackController.currentAiring
            val isScheduled = airing.getRecordingScheduled()

            view.setInactive(airing.getBlackout())
            view.isSelected = isAiring

            if (isAiring && isScheduled && availableTextSpace) {
                view.compoundDrawablePadding = iconPadding
                val labelDrawable = RecordingLabelDrawable(view, airing.getRecordingSeries())
                iconAdjust = labelDrawable.getIntrinsicWidth() + iconPadding
                view.setCompoundDrawablesWithIntrinsicBounds(labelDrawable, null, null, null)
                // Start padding is 0 because the bar is drawn at the left edge.
                view.setPadding(0, verticalPadding, cellPaddingEnd, verticalPadding)
            } else if (isAiring) {
                view.compoundDrawablePadding = nowIconPadding
                iconAdjust = nowIndicator.getIntrinsicWidth() + nowIconPadding
                // Sets the shared drawable's height to this cell's height before it is attached.
                nowIndicator.setIntrinsicHeight(view.getLayoutParams().height)
                view.setCompoundDrawablesWithIntrinsicBounds(nowIndicator, null, null, null)
                view.setPadding(0, verticalPadding, cellPaddingEnd, verticalPadding)
            } else if (isScheduled && availableTextSpace) {
                view.compoundDrawablePadding = iconPadding
                val iconDrawable = RecordingIconDrawable(view, airing.getRecordingSeries())
                iconAdjust = iconDrawable.getIntrinsicWidth() + iconPadding
                view.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null)
                view.setPadding(cellPaddingStart, verticalPadding, cellPaddingEnd, verticalPadding)
            } else {
                view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                view.setPadding(cellPaddingStart, verticalPadding, cellPaddingEnd, verticalPadding)
            }
            return iconAdjust
        }
    }
}

// Java-style accessors, as the grid code reads the models.
private fun Airing.getStartTime() = startTime
private fun Airing.getEndTime() = endTime
private fun Airing.getStationId() = stationId
private fun Airing.getProgram() = program
private fun Airing.getRecordingScheduled() = recordingScheduled
private fun Airing.getRecordingSeries() = recordingSeries
private fun Airing.getBlackout() = blackout
private fun Station.getId() = id
private fun Program.getTitle() = title
