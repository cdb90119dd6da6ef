/*
 * Hosts a 16:9 ViewPager in which each page is a PlayerView for one PlaybackSource, and ties page
 * changes to MediaPlaybackController. When a page is selected, the view calls updateActiveView if
 * the source is already current, or otherwise passes the source to watchMedia. While the pager
 * scrolls or sources are being swapped, that choice waits in pendingPlayback until the scroll
 * state is idle. updateActiveView starts the view at the current item and stops the others.
 * setMediaSources creates the adapter on first use, and release takes it down.
 */
package com.fenneren.btv.view

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.fenneren.btv.R
import com.fenneren.btv.application.BtvApplication
import com.fenneren.btv.util.EventBusConfig
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import app.solrarel.MediaPlaybackController
import app.solrarel.PlaybackSource

class VideoPager @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
    ) :
    FrameLayout(context, attrs, defStyle) {
        private val viewPager: ViewPager
        private var adapter: PagerAdapter? = null
        private var mediaSources: List<PlaybackSource>? = null
        /**
         * The last state seen by onPageScrollStateChanged, which onPageSelected reads to decide
         * whether to defer.
         */
        private var scrollState = 0
        /**
         * The most recently destroyed PlayerView, held so that the next instantiateItem reuses it
         * instead of creating one. Only one view is kept.
         */
        private var currentView: PlayerView? = null
        /**
         * Set when a selection arrives mid-scroll, during a source update or with no sources. It
         * is cleared on the next idle state.
         */
        private var pendingPlayback = false
        /**
         * True only while notifyDataSetChanged runs, so that selections caused by reindexing are
         * deferred.
         */
        private var updatingSources = false
        /**
         * Set when updateActiveView finds no child for the current page yet. instantiateItem then
         * starts that page's view once it is created.
         */
        private var noActiveView = false

        //add to gesture exclusion rectangles to avoid using horizontal scroll as back event
        private val exclusionRect = Rect()
        /**
         * A single-element list wrapping the rect, which onLayout changes in place, so the same
         * list is passed on each layout.
         */
        private val exclusionRects = listOf(exclusionRect)
        private val minHeight = BtvApplication.appResources.getDimensionPixelSize(R.dimen.gesture_exclusion_height)

        init {
            View.inflate(getContext(), R.layout.view_video_pager, this)
            val aspectRatioFrameLayout =
                findViewById<AspectRatioFrameLayout>(R.id.aspect_ratio_layout)
            // The float divisor keeps the ratio near 1.78; 16 / 9 in integers would give 1.
            aspectRatioFrameLayout.setAspectRatio(16 / 9f)
            viewPager = findViewById(R.id.view_player_pager)
            viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageScrollStateChanged(state: Int) {
                    // Other components receive every scroll state through the event bus.
                    EventBusConfig.getConfig().post(PageScrollStateEvent(state))
                    scrollState = state
                    //if playback was deferred, start it now that the page has settled
                    if (state == ViewPager.SCROLL_STATE_IDLE && pendingPlayback) {
                        pendingPlayback = false
                        if (mediaSources != null) {
                            val page = viewPager.getCurrentItem()
                            val source = mediaSources!![page]
                            if (MediaPlaybackController.isCurrentMedia(source)) {
                                updateActiveView()
                            } else {
                                MediaPlaybackController.watchMedia(source)
                            }
                        }
                    }
                }

                //defer playback until page settles
                override fun onPageSelected(position: Int) {
                    if (scrollState != ViewPager.SCROLL_STATE_IDLE || updatingSources || mediaSources == null) {
                        pendingPlayback = true
                    } else {
                        val source = mediaSources!![position]
                        if (MediaPlaybackController.isCurrentMedia(source)) {
                            updateActiveView()
                        } else {
                            MediaPlaybackController.watchMedia(source)
                        }
                    }
                }
            })
        }

        //stop old active view and start play of active view
        private fun updateActiveView() {
            // Pages are matched by tag, not by child index, because the pager keeps only nearby
            // pages as children and in no fixed order.
            val currentPage = viewPager.getCurrentItem()
            var activeView: PlayerView? = null
            val count = viewPager.getChildCount()
            for (i in 0 until count) {
                // Every pager child is a PlayerView whose Int tag holds its adapter position,
                // set in instantiateItem and updated in getItemPosition.
                val playerView = viewPager.getChildAt(i) as PlayerView
                val position = playerView.tag as Int
                if (position == currentPage) {
                    activeView = playerView
                } else {
                    playerView.stop()
                }
            }
            if (activeView == null) {
                // This happens when the current page has not been instantiated yet.
                noActiveView = true
            } else {
                activeView.start()
            }
        }

        private inner class MediaPagerAdapter : PagerAdapter() {
            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                val playerView = `object` as PlayerView
                playerView.stop()
                container.removeView(playerView)
                // The removed view is kept for reuse; see currentView.
                currentView = playerView
            }

            /**
             * Reports where each existing page moved after sources change. For example, a view
             * tagged 2 whose source is now at index 0 gets tag 0 and returns 0. A source no longer
             * in the list returns POSITION_NONE, so the pager destroys that view.
             */
            override fun getItemPosition(`object`: Any): Int {
                val playerView = `object` as PlayerView
                val source = playerView.mediaSource
                val position = playerView.getTag() as Int

                //update index if changed
                val newPosition = mediaSources?.indexOf(source) ?: -1
                if (newPosition == -1) {
                    return POSITION_NONE
                } else if (newPosition != position) {
                    playerView.setTag(newPosition)
                    return newPosition
                }
                return POSITION_UNCHANGED
            }

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val playerView: PlayerView
                if (currentView != null) {
                    playerView = currentView as PlayerView
                    currentView = null
                } else {
                    playerView = PlayerView(container.getContext())
                }
                playerView.setTag(position)
                container.addView(playerView)
                // With null sources this sets a null mediaSource, although getCount is then 0.
                val source = mediaSources?.get(position)
                playerView.mediaSource = source
                // This completes a start that updateActiveView could not do earlier.
                if (noActiveView && position == viewPager.getCurrentItem()) {
                    noActiveView = false
                    playerView.start()
                }
                return playerView
            }

            override fun getCount(): Int {
                return if (mediaSources != null) mediaSources!!.size else 0
            }

            override fun isViewFromObject(view: View, `object`: Any): Boolean {
                return view === `object`
            }
        }

        /**
         * Stops every child and detaches the adapter; a later setMediaSources builds a new
         * adapter.
         */
        fun release() {
            val count = viewPager.getChildCount()
            for (i in 0 until count) {
                val playerView = viewPager.getChildAt(i) as PlayerView
                playerView.stop()
            }
            mediaSources = null
            adapter = null
            viewPager.setAdapter(null)
        }

        fun selectMediaSource(source: PlaybackSource?) {
            // The match uses list indexOf, so equality follows PlaybackSource's equals.
            val position = if (mediaSources != null) mediaSources!!.indexOf(source) else -1
            if (position != -1) {
                if (viewPager.getCurrentItem() == position) {
                    updateActiveView()
                } else {
                    // A non-animated jump; playback then follows the onPageSelected path.
                    viewPager.setCurrentItem(position, false)
                }
            } else {
                Log.w(ViewConstants.tag, "Can't find source")
            }
        }

        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            super.onLayout(changed, left, top, right, bottom)
            // System gesture exclusion rects exist only from API 29.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val height = bottom - top
                // The rect is in the view's own coordinates. A view no taller than minHeight is
                // excluded whole. Otherwise a centred band of minHeight is excluded, for example
                // height 600 and minHeight 200 give an offset of 200, leaving a 200-pixel band.
                if (minHeight >= height) {
                    // The indexed assignment calls Rect.set(left, top, right, bottom), so this
                    // covers the full width and height.
                    exclusionRect[0, 0, right - left] = height
                } else {
                    val offset = (height - minHeight) / 2
                    exclusionRect[0, offset, right - left] = height - offset
                }
                setSystemGestureExclusionRects(exclusionRects)
            }
        }

        /**
         * A first call attaches a new adapter. Later calls reindex existing pages through
         * getItemPosition, with updatingSources raised for the duration.
         */
        fun setMediaSources(mediaSources: List<PlaybackSource>?) {
            if (adapter == null) {
                this.mediaSources = mediaSources
                adapter = MediaPagerAdapter()
                viewPager.setAdapter(adapter)
            } else {
                this.mediaSources = mediaSources
                updatingSources = true
                adapter!!.notifyDataSetChanged()
                updatingSources = false
            }
        }

        /**
         * Carries a ViewPager SCROLL_STATE_* value posted on each scroll state change.
         */
        class PageScrollStateEvent(val state: Int)
    }
