/*
 * Shows the live airings for one station lineup as a horizontal pager, one page per entry in
 * solrarel, and keeps the pager on the station the player is playing. Airings flow from
 * AiringManager into solrarel, then through AiringPagerAdapter into AiringView pages, each tagged
 * with its solrarel index. While the fragment is resumed, EventBus events reload the list or
 * rebind the visible pages. A main-looper timer calls the activity's overlay toggle after a quiet
 * spell. Touches, drags, page loading and overlay visibility cancel or restart that timer, and the
 * autoAdvance flag gates both the timer and promo impressions.
 */
package app.channels

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import app.solrarel.AiringManager
import app.solrarel.DialogState
import app.solrarel.StationLineup
import app.solrarel.MediaPlaybackController
import app.solrarel.MediaSourceKeys
import app.analytics.PlaybackTracker
import org.greenrobot.eventbus.Subscribe
import com.fenneren.btv.R

import com.fenneren.btv.activity.MainActivity
import com.fenneren.btv.api.model.Airing
import com.fenneren.btv.util.EventBusConfig
import com.fenneren.btv.view.ProgramInfoActionView
import com.fenneren.btv.view.ProgramInfoView
import com.fenneren.btv.view.VideoOverlay
import com.fenneren.btv.view.VideoPager

class LiveFragment : BaseFragment() {
    private companion object {
        /**
         * Delay in milliseconds between the last scheduleAdvance(true) and onAdvanceTimer, so 8000
         * is 8 seconds.
         */
        const val autoAdvanceDelay = 8000L
    }

    private lateinit var viewPager: ViewPager
    private lateinit var previousButton: ImageView
    private lateinit var nextButton: ImageView

    /**
     * Set while a page's action view reports loading and cleared by resetCurrentItem and
     * refreshVisibleViews. While it is true, the touch and scroll handlers leave the timer alone.
     */
    private var userScrolling = false
    /**
     * Last page reported by onPageSelected. It drives the button visibility and which page
     * resetCurrentItem refreshes. It stays 0 until the first selection.
     */
    private var currentPosition = 0

    private val adapter = AiringPagerAdapter()
    /**
     * One entry per pager position. Entries may be null placeholders, and its size is the adapter
     * count.
     */
    private var solrarel: MutableList<Airing?> = mutableListOf()
    /**
     * Empty until onViewCreated picks a lineup. solrarel is first filled from it in onResume.
     */
    private var lineup: StationLineup = AiringManager.getEmptyLineup()

    /**
     * When false, scheduleAdvance only cancels and openPromo queues nothing.
     */
    private var autoAdvance = true
    private val handler = Handler(Looper.getMainLooper())
    private val autoAdvanceRunnable = Runnable { onAdvanceTimer() }

    /**
     * Runs once per post and does not re-post itself. The next run needs another
     * scheduleAdvance(true).
     */
    private fun onAdvanceTimer() {
        val activity = activity as MainActivity?
        activity?.toggleOverlayIfCollapsed()
    }

    /**
     * The bounds checks keep the target within 0..solrarel.size - 1, and the move is animated.
     */
    private fun onPreviousClicked(view: View) {
        if (currentPosition > 0)
            viewPager.setCurrentItem(currentPosition - 1, true)
    }

    private fun onNextClicked(view: View) {
        if (currentPosition < solrarel.size - 1)
            viewPager.setCurrentItem(currentPosition + 1, true)
    }

    /**
     * Throws if position is outside solrarel. scrollToWatching passes a station's index in
     * lineup.stations here, so pages are treated as following the station order.
     */
    private fun loadAiringAt(position: Int) {
        if (autoAdvance)
            openPromo(solrarel[position])
    }

    /**
     * Queues an impression only when auto-advance is on and the airing has promoLink set.
     */
    private fun openPromo(airing: Airing?) {
        if (autoAdvance && airing != null && airing.promoLink)
            PlaybackTracker.queueImpression(airing)
    }

    /**
     * Always cancels first, so at most one run is pending. For example, calls with true at 0 s and
     * 2 s fire once, at 10 s. Passing false only cancels.
     */
    private fun scheduleAdvance(post: Boolean) {
        handler.removeCallbacks(autoAdvanceRunnable)
        if (autoAdvance && post)
            handler.postDelayed(autoAdvanceRunnable, autoAdvanceDelay)
    }

    /**
     * Button visibility is computed from the current currentPosition, which this method does not
     * change. With one airing both buttons are hidden.
     */
    private fun reloadSolrarel() {
        solrarel = AiringManager.getLiveSolrarelFor(lineup)
        adapter.notifyDataSetChanged()

        previousButton.visibility = if (currentPosition > 0) View.VISIBLE else View.GONE
        nextButton.visibility = if (currentPosition < solrarel.size - 1) View.VISIBLE else View.GONE
    }

    /**
     * Returns true only when it jumped the pager without animation, which fires onPageSelected and
     * loads the airing there. When the pager is already on the station, passing scroll as true
     * loads it directly because no selection event will come. It returns false when recording,
     * when the station is not in the lineup, or when no jump was needed.
     */
    private fun scrollToWatching(scroll: Boolean): Boolean {
        val controller = MediaPlaybackController

        if (controller.isRecording)
            return false

        val station = MediaSourceKeys.getStation(controller.currentMedia)
        val position = lineup.stations.indexOf(station)

        if (position == -1)
            return false

        return if (position != viewPager.currentItem) {
            viewPager.setCurrentItem(position, false)
            true
        } else {
            if (scroll)
                loadAiringAt(position)
            false
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // Recomputed on every show or hide, and always false while hidden or in compact layout.
        autoAdvance = !hidden && !(requireActivity() as MainActivity).compactLayout

        if (!hidden) {
            scrollToWatching(true)
        } else {
            // Refreshes the current page's actions, which also clears userScrolling.
            resetCurrentItem()
        }

        // Because autoAdvance is false when hidden, this only cancels in that case.
        scheduleAdvance(true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onViewCreated to restore the lineup.
        outState.putString("id", lineup.id)
    }

    override fun onResume() {
        super.onResume()

        // Events are received only between onResume and onPause.
        EventBusConfig.config.register(this)

        // Reloading first makes scrollToWatching index the fresh list.
        reloadSolrarel()
        scrollToWatching(true)

        if (!isHidden) {
            val activity = requireActivity() as MainActivity
            if (!activity.compactLayout)
                autoAdvance = true
        }

        scheduleAdvance(true)
    }

    override fun onPause() {
        super.onPause()

        EventBusConfig.config.unregister(this)

        // Cleared before scheduleAdvance so no run stays pending while paused.
        autoAdvance = false
        resetCurrentItem()
        scheduleAdvance(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewPager.adapter = adapter
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrollStateChanged(state: Int) {
                // Ignored while a page is loading, so loading keeps the timer cancelled.
                if (!userScrolling) {
                    when (state) {
                        ViewPager.SCROLL_STATE_IDLE -> scheduleAdvance(true)
                        ViewPager.SCROLL_STATE_DRAGGING -> scheduleAdvance(false)
                    }
                }
            }

            override fun onPageSelected(position: Int) {
                // Runs while currentPosition still names the old page, so it is the old page's
                // actions that get refreshed.
                resetCurrentItem()
                currentPosition = position
                loadAiringAt(position)

                previousButton.visibility = if (currentPosition > 0) View.VISIBLE else View.GONE
                nextButton.visibility = if (currentPosition < solrarel.size - 1) View.VISIBLE else View.GONE

                if (autoAdvance)
                    scheduleAdvance(true)
            }
        })

        // On a fresh start, the lineup of the current media's station is used, then the last
        // media's station, and otherwise the active lineup.
        if (savedInstanceState == null) {
            val controller = MediaPlaybackController
            val currentMedia = controller.currentMedia

            lineup = if (MediaSourceKeys.hasStation(currentMedia)) {
                AiringManager.getLineupFor(MediaSourceKeys.getStation(currentMedia))
            } else {
                val lastMedia = controller.lastMedia

                if (MediaSourceKeys.hasStation(lastMedia)) {
                    AiringManager.getLineupFor(MediaSourceKeys.getStation(lastMedia))
                } else {
                    AiringManager.getActiveLineup()
                }
            }
        } else {
            // A missing key reads as "empty". If getLineup returns null, the empty lineup is used.
            val lineupId = savedInstanceState.getString("id", "empty")
            lineup = AiringManager.getLineup(lineupId) ?: AiringManager.getEmptyLineup()
        }

        previousButton.setOnClickListener { onPreviousClicked(it) }
        nextButton.setOnClickListener { onNextClicked(it) }
    }

    /**
     * Safe before the view exists, because findAiringView then returns null.
     */
    fun resetCurrentItem() {
        userScrolling = false
        findAiringView(currentPosition)?.resetActions()
    }

    /**
     * If no jump happened, the current page's actions are refreshed instead.
     */
    fun ensureWatchingVisible() {
        if (!scrollToWatching(false))
            resetCurrentItem()
    }

    /**
     * autoAdvance is on only when the fragment is not hidden and the argument is false. When it is
     * on, the page is reset and moved to the playing station.
     */
    fun setVisibleToUser(visibleToUser: Boolean) {
        autoAdvance = !isHidden && !visibleToUser
        if (autoAdvance) {
            resetCurrentItem()
            scrollToWatching(true)
        }
        scheduleAdvance(true)
    }

    /**
     * Replaces each held airing that equals one in the event list with the event's copy, and keeps
     * positions unchanged. For example, held [A, null, B] and event [B2] where B2 equals B makes
     * index 2 hold B2. Pages are rebound only if something matched.
     */
    @Subscribe
    fun onSolrarelChanged(event: AiringManager.SolrarelUpdatedEvent) {
        val solrarel = event.solrarel

        var shouldRefresh = false

        for (i in 0 until this.solrarel.size) {
            val index = solrarel.indexOf(this.solrarel[i])

            if (index != -1) {
                this.solrarel[i] = solrarel[index]
                shouldRefresh = true
            }
        }

        if (shouldRefresh)
            adapter.refreshVisibleViews()
    }

    /**
     * Compares the airing at the current pager index before and after the reload. For example, if
     * index 2 held A and now holds B, an impression for B may be queued. A null or unchanged entry
     * queues nothing.
     */
    @Subscribe
    fun onLiveSolrarelChanged(event: AiringManager.LiveUpdatedEvent) {
        val currentItem = viewPager.currentItem
        val current = solrarel.getOrNull(currentItem)

        reloadSolrarel()

        val newCurrent = solrarel.getOrNull(currentItem)
        if (newCurrent != null && newCurrent != current)
            openPromo(newCurrent)
    }

    /**
     * Rebinding lets null pages switch to the progress bar while the window load is pending.
     */
    @Subscribe
    fun onLiveSolrarelLoading(event: AiringManager.SolrarelRequestedEvent) {
        adapter.refreshVisibleViews()
    }

    /**
     * Only a local lineup follows station changes. The !! throws if getLocalLineup returns null.
     */
    @Subscribe
    fun onLocalLineupChanged(event: AiringManager.StationsChangedEvent) {
        if (lineup.local) {
            lineup = AiringManager.getLocalLineup()!!
            reloadSolrarel()
            scrollToWatching(false)
        }
    }

    /**
     * A visible overlay cancels the timer, and a hidden one restarts it.
     */
    @Subscribe
    fun onOverlayVisibilityChanged(event: VideoOverlay.OverlayVisibilityEvent) {
        if (autoAdvance && !userScrolling)
            scheduleAdvance(!event.isVisible())
    }

    /**
     * Mirrors the pager listener for scroll states that VideoPager posts on the bus.
     */
    @Subscribe
    fun onPagerScrolled(event: VideoPager.PageScrollStateEvent) {
        if (autoAdvance && !userScrolling) {
            when (event.state) {
                ViewPager.SCROLL_STATE_DRAGGING -> scheduleAdvance(false)
                ViewPager.SCROLL_STATE_IDLE -> scheduleAdvance(true)
            }
        }
    }

    /**
     * The lineup is swapped only when the new station belongs to a different one. Pages are always
     * rebound and the pager jumps without loading.
     */
    @Subscribe
    fun onWatchMediaSource(event: MediaPlaybackController.MediaChangedEvent) {
        if (MediaSourceKeys.hasStation(event.current)) {
            val station = MediaSourceKeys.getStation(event.current)
            val newLineup = AiringManager.getLineupFor(station)
            if (lineup != newLineup) {
                lineup = newLineup
                reloadSolrarel()
            }
        }

        adapter.refreshVisibleViews()
        scrollToWatching(false)
    }

    /**
     * The lateinit views are assigned here, before onViewCreated and every callback that touches
     * them.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.f_live, container, false).apply {
            viewPager = findViewById(R.id.live_pager)
            previousButton = findViewById(R.id.image_station_previous)
            nextButton = findViewById(R.id.image_station_next)
        }
    }

    // Can be reached before the view exists, e.g. from onHiddenChanged.
    private fun findAiringView(position: Int): AiringView? {
        // Pages are looked up by their Int tag, which instantiateItem and getItemPosition keep
        // equal to the solrarel index.
        return if (::viewPager.isInitialized) viewPager.findViewWithTag<View>(position) as AiringView? else null
    }

    /**
     * One page of the pager. Its tag always holds the index into solrarel that it shows, so any
     * move of an airing must also update the tag.
     */
    private inner class AiringView(context: Context) : ConstraintLayout(context) {
        /**
         * Read by getItemPosition to find where this page's airing moved after a reload.
         */
        var airing: Airing? = null
            private set

        private val programInfo: ProgramInfoView
        private val actionView: ProgramInfoActionView
        private val progressBar: ProgressBar
        private val errorText: TextView

        init {
            View.inflate(context, R.layout.v_airing, this)

            programInfo = findViewById(R.id.view_program_info)
            actionView = findViewById(R.id.view_program_action)
            progressBar = findViewById(R.id.progress)
            errorText = findViewById(R.id.text_error)

            // While the action view loads, userScrolling holds the timer off. When loading ends,
            // the flag clears and the timer restarts.
            actionView.setOnUpdateListener(object : ProgramInfoActionView.OnUpdateListener {
                override fun onItemChanged(item: DialogState) {
                    programInfo.setItem(item)
                }

                override fun onLoadingChanged(loading: Boolean) {
                    userScrolling = loading
                    scheduleAdvance(!loading)
                }
            })

            errorText.setOnClickListener { onErrorClicked(it) }
        }

        /**
         * Asks AiringManager to load the window again and rebinds every page, so the error turns
         * into a progress bar while the load is pending.
         */
        private fun onErrorClicked(view: View) {
            AiringManager.loadWindow()
            adapter.notifyDataSetChanged()
        }

        /**
         * loadDetails is called even for null. A null airing shows the progress bar while the
         * window is pending and the error text otherwise.
         */
        fun bind(airing: Airing?) {
            this.airing = airing

            AiringManager.loadDetails(airing)

            if (airing == null) {
                programInfo.visibility = View.GONE
                actionView.visibility = View.GONE

                val pending = AiringManager.isWindowPending()
                progressBar.visibility = if (pending) View.VISIBLE else View.GONE
                errorText.visibility = if (pending) View.GONE else View.VISIBLE
            } else {
                progressBar.visibility = View.GONE
                errorText.visibility = View.GONE

                programInfo.visibility = View.VISIBLE
                actionView.visibility = View.VISIBLE

                programInfo.setItem(airing)
                actionView.setItem(airing)
            }
        }

        /**
         * ACTION_DOWN cancels the timer and ACTION_UP restarts it. The event is always passed on,
         * so the child views still receive touches.
         */
        override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
            if (!userScrolling) {
                when (ev.actionMasked) {
                    MotionEvent.ACTION_DOWN -> scheduleAdvance(false)
                    MotionEvent.ACTION_UP -> scheduleAdvance(true)
                }
            }
            return super.dispatchTouchEvent(ev)
        }

        /**
         * Called through resetCurrentItem when the page loses focus or is reset.
         */
        fun resetActions() {
            actionView.refresh()
        }
    }

    private inner class AiringPagerAdapter : PagerAdapter() {
        /**
         * Holds at most one page. A later destroyItem overwrites it.
         */
        private var recycledView: AiringView? = null

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
            (item as AiringView).also {
                container.removeView(it)
                recycledView = it
            }
        }

        /**
         * Keeps each page's tag in step with solrarel after a reload. A page whose airing moved is
         * re-tagged and returned at its new index. A page whose airing is gone, or that showed a
         * null placeholder, is dropped and rebuilt.
         */
        override fun getItemPosition(item: Any): Int {
            val view = item as AiringView
            val airing = view.airing

            return if (airing != null) {
                val oldPosition = view.tag as Int
                val newPosition = solrarel.indexOf(airing)

                // For example, a page tagged 3 whose airing now sits at index 1 is re-tagged 1 and
                // returned at 1.
                when {
                    newPosition == -1 -> POSITION_NONE
                    newPosition == oldPosition -> POSITION_UNCHANGED
                    else -> {
                        // refreshVisibleViews reads this tag back as the solrarel index, so it must
                        // change before the new position is returned.
                        view.tag = newPosition
                        newPosition
                    }
                }
            } else {
                POSITION_NONE
            }
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Reuse the last destroyed page if there is one
            return (recycledView?.also {
                recycledView = null
            } ?: AiringView(container.context)).apply {
                // The tag is set before bind and addView so findAiringView and refreshVisibleViews
                // can locate this page by index.
                tag = position
                bind(solrarel[position])
                container.addView(this)
            }
        }

        override fun getCount() = solrarel.size

        /**
         * Each page object is its own view.
         */
        override fun isViewFromObject(view: View, item: Any) = view === item

        /**
         * The pager does not rebuild pages kept at POSITION_UNCHANGED, so their possibly updated
         * airing is rebound here.
         */
        override fun notifyDataSetChanged() {
            super.notifyDataSetChanged()
            refreshVisibleViews()
        }

        /**
         * Clears userScrolling first so a loading state from an old page cannot keep auto-advance
         * blocked. Each child is bound again from solrarel at its tag index.
         */
        fun refreshVisibleViews() {
            userScrolling = false

            // Every child is an AiringView, because instantiateItem only adds those.
            for (i in 0 until viewPager.childCount) {
                val child = viewPager.getChildAt(i) as AiringView
                val tag = child.tag as Int
                child.bind(solrarel[tag])
            }
        }
    }
}
