/*
 * Shows a program guide with three views that scroll together: the GuideGridView grid, a vertical
 * list of half-hour time labels, and a horizontal row of station cards. onCreateView looks up the
 * views, and onViewCreated loads the lineup for lineupKey from AiringManager, attaches both
 * adapters and wires the listeners. Scrolling any one of the three views moves the other two along
 * the matching axis, and the shared syncingScroll flag stops the moved views from passing the
 * scroll back. Guide callbacks update the date header, the progress bar, the time labels and the
 * station row. Between onStart and onStop the fragment is registered on the event bus and the
 * guide's time ticker runs.
 */
package app.channels;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.solrarel.AiringManager;
import app.solrarel.StationLineup;
import app.solrarel.MediaPlaybackController;
import app.resids.LayoutIds;
import app.resids.StringIds;
import app.resids.ViewIds;
import app.net.ImageLoaders;

import com.fenneren.btv.activity.MainActivity;
import com.fenneren.btv.api.model.Station;
import com.fenneren.btv.application.BtvApplication;
import com.fenneren.btv.util.EventBusConfig;
import com.fenneren.btv.view.GuideGridView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

/**
 * Both adapters read guideView and lineup from this enclosing instance, so neither adapter can be
 * bound before onViewCreated has run.
 */
public class GuideFragment extends BaseFragment {
    /**
     * The view fields stay null until onCreateView. Each read checks for null and throws an
     * uninitialized-property exception with the field's name instead of failing later with a
     * NullPointerException.
     */
    private TextView dateText;
    private RecyclerView stationRecyclerView;
    private RecyclerView timeRecyclerView;
    private GuideGridView guideView;
    private ProgressBar progressBar;
    // Cleared while one view scrolls the others, so the synced views don't echo the scroll back.
    private boolean syncingScroll = true;
    /**
     * Reused by updateDateText on each call, which overwrites its time before it is formatted.
     */
    private final Date currentDate = new Date();
    /**
     * Resolved through the application instance when the fragment object is constructed, so it
     * does not need an attached context.
     */
    private final String todayLabel = BtvApplication.getInstance().getString(StringIds.today);
    /**
     * Read once in onViewCreated to choose the lineup. While it equals "local",
     * onLocalLineupChanged also swaps in the new local lineup.
     */
    private String lineupKey = "local";
    /**
     * Assigned in onViewCreated. StationAdapter reads it on every count and bind, so it must be
     * set before the station list lays out.
     */
    private StationLineup lineup;
    /**
     * Both adapters live as long as the fragment object and are attached again to new
     * RecyclerViews each time the view is created.
     */
    private final TimeAdapter timeAdapter = new TimeAdapter();
    private final StationAdapter stationAdapter = new StationAdapter();

    /**
     * Runs when the guide grid scrolls by (dx, dy). The station row follows horizontally and the
     * time column follows vertically, so a guide scroll of dx=40, dy=-20 becomes
     * stationRecyclerView.scrollBy(40, 0) and timeRecyclerView.scrollBy(0, -20). The flag is
     * cleared first so those lists' own scroll listeners skip calling guideView.scrollBy again.
     */
    private static final void onGuideScrolled(GuideFragment this$0, int dx, int dy) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        if (this$0.syncingScroll) {
            this$0.syncingScroll = false;
            RecyclerView recyclerView = this$0.stationRecyclerView;
            RecyclerView recyclerView2 = null;
            if (recyclerView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("stationRecyclerView");
                recyclerView = null;
            }
            recyclerView.scrollBy(dx, 0);
            RecyclerView recyclerView3 = this$0.timeRecyclerView;
            if (recyclerView3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("timeRecyclerView");
            } else {
                recyclerView2 = recyclerView3;
            }
            recyclerView2.scrollBy(0, dy);
            // Restored only after both lists have been moved, so later scrolls made by the user
            // sync again.
            this$0.syncingScroll = true;
        }
    }

    /**
     * Runs on the guide's advance callback. Each time label is computed from the guide's current
     * start time, so the labels are rebound. The first visible row and its top offset are read
     * before the rebind so the column stays at the same pixel position.
     */
    private static final void advanceTimeSlice(GuideFragment this$0) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        RecyclerView recyclerView = this$0.timeRecyclerView;
        if (recyclerView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("timeRecyclerView");
            recyclerView = null;
        }
        // Null only when no layout manager is attached, which is the case before onViewCreated
        // sets one, and then nothing happens.
        LinearLayoutManager layoutManager2 = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager2 != null) {
            int pos = layoutManager2.findFirstVisibleItemPosition();
            // -1 is RecyclerView.NO_POSITION, meaning no row is laid out yet, so there is no
            // offset to keep.
            if (pos != -1) {
                View view = layoutManager2.findViewByPosition(pos);
                if (view != null) {
                    // Rebind the time labels and restore the previous scroll offset.
                    int top = view.getTop();
                    this$0.timeAdapter.notifyDataSetChanged();
                    layoutManager2.scrollToPositionWithOffset(pos, top);
                }
            }
        }
    }

    /**
     * The guide reports a time as seconds from its own start, and that time becomes the date
     * header.
     */
    private static final void onGuideTimeChanged(GuideFragment this$0, int timeSec) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.updateDateText(timeSec);
    }

    /**
     * The guide's station callback causes a full rebind of the station row from the current
     * lineup.
     */
    private static final void refreshStations(GuideFragment this$0) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.stationAdapter.notifyDataSetChanged();
    }

    /**
     * Tapping the date header scrolls the guide back to its selected position.
     */
    private static final void onDateClicked(GuideFragment this$0, View v) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.reloadGuide();
    }

    /**
     * Converts a seconds offset from the guide start into epoch milliseconds. The cast to long
     * happens before the multiply by 1000, because present-day epoch seconds times 1000 exceed the
     * int range. For example, a start of 100 s and an offset of 20 s give 120,000 ms. The header
     * shows todayLabel when that instant falls on the current day and the short date otherwise.
     */
    private final void updateDateText(int startOffsetSec) {
        GuideGridView guideView = this.guideView;
        TextView textView = null;
        if (guideView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("guideView");
            guideView = null;
        }
        long startTimeMs = ((long) guideView.getStartTimeSec() + startOffsetSec) * 1000;
        this.currentDate.setTime(startTimeMs);
        TextView textView2 = this.dateText;
        if (textView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("dateText");
        } else {
            textView = textView2;
        }
        textView.setText(DateUtils.isToday(startTimeMs) ? this.todayLabel : DateFormats.getDateFormat().format(this.currentDate));
    }

    @Override
    public void onHiddenChanged(boolean isVisibleToUser) {
        super.onHiddenChanged(isVisibleToUser);
        if (!isVisibleToUser) {
            reloadGuide();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // This registration is paired with the unregister in onStop, so onLocalLineupChanged
        // receives events only while the fragment is started.
        EventBusConfig.instance.getConfig().register(this);
        GuideGridView guideView = this.guideView;
        GuideGridView guideView2 = null;
        if (guideView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("guideView");
            guideView = null;
        }
        // The ticker is stopped again in onStop, so it runs only while the fragment is started.
        guideView.startTimeTicker();
        GuideGridView guideView3 = this.guideView;
        if (guideView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("guideView");
        } else {
            guideView2 = guideView3;
        }
        // After a restart, the guide scrolls back to its selection if that selection was purged.
        guideView2.scrollToSelectedIfPurged();
    }

    @Override
    public void onStop() {
        // Popups are dismissed and the ticker is stopped, matching the register and start steps in
        // onStart.
        super.onStop();
        EventBusConfig.instance.getConfig().unregister(this);
        refreshGuide();
        GuideGridView guideView = this.guideView;
        if (guideView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("guideView");
            guideView = null;
        }
        guideView.stopTimeTicker();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        // checkNotNull throws if AiringManager has no lineup for lineupKey, so the key must
        // already be set when the view is created.
        StationLineup lineup = AiringManager.instance.getLineup(this.lineupKey);
        Intrinsics.checkNotNull(lineup);
        this.lineup = lineup;
        GuideGridView guideView2 = this.guideView;
        if (guideView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("guideView");
            guideView2 = null;
        }
        StationLineup lineup2 = this.lineup;
        if (lineup2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("lineup");
            lineup2 = null;
        }
        guideView2.setLineup(lineup2);
        // An offset of 0 makes the header show the date at the start of the guide.
        updateDateText(0);
        RecyclerView recyclerView = this.timeRecyclerView;
        if (recyclerView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("timeRecyclerView");
            recyclerView = null;
        }
        recyclerView.setHasFixedSize(true);
        RecyclerView recyclerView2 = this.timeRecyclerView;
        if (recyclerView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("timeRecyclerView");
            recyclerView2 = null;
        }
        recyclerView2.setAdapter(this.timeAdapter);
        RecyclerView recyclerView3 = this.timeRecyclerView;
        if (recyclerView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("timeRecyclerView");
            recyclerView3 = null;
        }
        // Orientation 1 is vertical, so the time labels stack down the side of the grid.
        recyclerView3.setLayoutManager(new LinearLayoutManager(getActivity(), 1, false));
        RecyclerView recyclerView4 = this.stationRecyclerView;
        if (recyclerView4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("stationRecyclerView");
            recyclerView4 = null;
        }
        recyclerView4.setHasFixedSize(true);
        RecyclerView recyclerView5 = this.stationRecyclerView;
        if (recyclerView5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("stationRecyclerView");
            recyclerView5 = null;
        }
        recyclerView5.setAdapter(this.stationAdapter);
        RecyclerView recyclerView6 = this.stationRecyclerView;
        if (recyclerView6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("stationRecyclerView");
            recyclerView6 = null;
        }
        // Orientation 0 is horizontal, so the station cards run across the grid.
        recyclerView6.setLayoutManager(new LinearLayoutManager(getActivity(), 0, false));
        GuideGridView guideView3 = this.guideView;
        if (guideView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("guideView");
            guideView3 = null;
        }
        // Each guide callback forwards to a static helper that receives this fragment explicitly.
        guideView3.setOnScrollListener((dx, dy) -> onGuideScrolled(this, dx, dy));
        GuideGridView guideView4 = this.guideView;
        if (guideView4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("guideView");
            guideView4 = null;
        }
        guideView4.setOnAdvanceListener(() -> advanceTimeSlice(this));
        GuideGridView guideView5 = this.guideView;
        if (guideView5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("guideView");
            guideView5 = null;
        }
        guideView5.setOnTimeListener(timeSec -> onGuideTimeChanged(this, timeSec));
        GuideGridView guideView6 = this.guideView;
        if (guideView6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("guideView");
            guideView6 = null;
        }
        guideView6.setOnStationsListener(() -> refreshStations(this));
        GuideGridView guideView7 = this.guideView;
        if (guideView7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("guideView");
            guideView7 = null;
        }
        guideView7.setOnProgressListener(new GuideGridView.OnProgressListener() {
            @Override
            public void onProgressStart() {
                View view2 = GuideFragment.this.progressBar;
                if (view2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("progress");
                    view2 = null;
                }
                // 0 is View.VISIBLE and 8 in onProgressStop is View.GONE, so the spinner takes no
                // layout space while hidden.
                view2.setVisibility(0);
            }

            @Override
            public void onProgressStop() {
                View view2 = GuideFragment.this.progressBar;
                if (view2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("progress");
                    view2 = null;
                }
                view2.setVisibility(8);
            }
        });
        RecyclerView recyclerView7 = this.timeRecyclerView;
        if (recyclerView7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("timeRecyclerView");
            recyclerView7 = null;
        }
        // A scroll of the time column moves the guide only vertically. When this list is moved by
        // onGuideScrolled the flag is false, so the guide is not scrolled a second time.
        recyclerView7.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                Intrinsics.checkNotNullParameter(recyclerView, "recyclerView");
                super.onScrolled(recyclerView, dx, dy);
                if (GuideFragment.this.syncingScroll) {
                    GuideFragment.this.syncingScroll = false;
                    View guideView = GuideFragment.this.guideView;
                    if (guideView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("guideView");
                        guideView = null;
                    }
                    guideView.scrollBy(0, dy);
                    GuideFragment.this.syncingScroll = true;
                }
            }
        });
        RecyclerView recyclerView8 = this.stationRecyclerView;
        if (recyclerView8 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("stationRecyclerView");
            recyclerView8 = null;
        }
        // A scroll of the station row moves the guide only horizontally, and the same flag guard
        // applies.
        recyclerView8.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                Intrinsics.checkNotNullParameter(recyclerView, "recyclerView");
                super.onScrolled(recyclerView, dx, dy);
                if (GuideFragment.this.syncingScroll) {
                    GuideFragment.this.syncingScroll = false;
                    View guideView = GuideFragment.this.guideView;
                    if (guideView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("guideView");
                        guideView = null;
                    }
                    guideView.scrollBy(dx, 0);
                    GuideFragment.this.syncingScroll = true;
                }
            }
        });
        TextView textView = this.dateText;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("dateText");
            textView = null;
        }
        textView.setOnClickListener(v -> onDateClicked(this, v));
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            RecyclerView recyclerView9 = this.timeRecyclerView;
            if (recyclerView9 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("timeRecyclerView");
                recyclerView9 = null;
            }
            recyclerView9.scrollToPosition(0);
            RecyclerView recyclerView10 = this.stationRecyclerView;
            if (recyclerView10 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("stationRecyclerView");
                recyclerView10 = null;
            }
            recyclerView10.scrollToPosition(0);
            GuideGridView guideView8 = this.guideView;
            if (guideView8 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("guideView");
                guideView8 = null;
            }
            guideView8.scrollToSelected();
        }
    }

    /**
     * lineupKey is read in onViewCreated, so a new key takes effect only if it is set before the
     * view is created.
     */
    protected final void setLineupKey(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.lineupKey = str;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Intrinsics.checkNotNullParameter(newConfig, "newConfig");
        super.onConfigurationChanged(newConfig);
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null && !activity.getExpanded()) {
            refreshGuide();
        }
    }

    @org.greenrobot.eventbus.Subscribe
    public final void onLocalLineupChanged(AiringManager.StationsChangedEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        if (Intrinsics.areEqual(this.lineupKey, "local")) {
            StationLineup localLineup = AiringManager.instance.getLocalLineup();
            // Throws if AiringManager has no local lineup when the event arrives.
            Intrinsics.checkNotNull(localLineup);
            this.lineup = localLineup;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View view = inflater.inflate(LayoutIds.fragment_guide, container, false);
        View findViewById = view.findViewById(ViewIds.text_date);
        Intrinsics.checkNotNullExpressionValue(findViewById, "view.findViewById(R.id.text_date)");
        this.dateText = (TextView) findViewById;
        View findViewById2 = view.findViewById(ViewIds.recycler_view_time);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "view.findViewById(R.id.recycler_view_time)");
        this.timeRecyclerView = (RecyclerView) findViewById2;
        View findViewById3 = view.findViewById(ViewIds.recycler_view_station);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "view.findViewById(R.id.recycler_view_station)");
        this.stationRecyclerView = (RecyclerView) findViewById3;
        View findViewById4 = view.findViewById(ViewIds.view_guide);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "view.findViewById(R.id.view_guide)");
        this.guideView = (GuideGridView) findViewById4;
        View findViewById5 = view.findViewById(ViewIds.progress);
        Intrinsics.checkNotNullExpressionValue(findViewById5, "view.findViewById(R.id.progress)");
        this.progressBar = (ProgressBar) findViewById5;
        return view;
    }

    /**
     * Dismisses the guide's popups. The outer null test makes this a no-op when it is called
     * before onCreateView, so the inner throw branch cannot be reached.
     */
    private final void refreshGuide() {
        if (this.guideView != null) {
            GuideGridView guideView = this.guideView;
            if (guideView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("guideView");
                guideView = null;
            }
            guideView.dismissPopups();
        }
    }

    /**
     * Public so that other code can scroll the guide back to its selection. It does nothing until
     * the view exists.
     */
    public final void reloadGuide() {
        if (this.guideView != null) {
            GuideGridView guideView = this.guideView;
            if (guideView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("guideView");
                guideView = null;
            }
            guideView.scrollToSelected();
        }
    }

    /**
     * One item for each station in the current lineup, in the lineup list's order, so position n
     * in the station row matches index n of getStations().
     */
    private final class StationAdapter extends RecyclerView.Adapter<StationViewHolder> {
        public StationAdapter() {
        }

        @Override
        public void onBindViewHolder(StationViewHolder holder, int position) {
            Intrinsics.checkNotNullParameter(holder, "holder");
            StationLineup lineup = GuideFragment.this.lineup;
            if (lineup == null) {
                Intrinsics.throwUninitializedPropertyAccessException("lineup");
                lineup = null;
            }
            // get(position) relies on position being below the size returned by getItemCount from
            // the same lineup.
            holder.bind(lineup.getStations().get(position));
        }

        @Override
        public int getItemCount() {
            StationLineup lineup = GuideFragment.this.lineup;
            if (lineup == null) {
                Intrinsics.throwUninitializedPropertyAccessException("lineup");
                lineup = null;
            }
            return lineup.getStations().size();
        }

        @Override
        public StationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Intrinsics.checkNotNullParameter(parent, "parent");
            View root = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_guide_station, parent, false);
            Intrinsics.checkNotNullExpressionValue(root, "root");
            return new StationViewHolder(root);
        }
    }

    /**
     * Keeps the last bound Station so a tap acts on the station currently shown in this row.
     */
    private static final class StationViewHolder extends RecyclerView.ViewHolder {
        private final TextView callsignText;
        private final TextView channelText;
        private final ImageView logoView;
        private Station station;

        public StationViewHolder(View itemView) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
            View findViewById = itemView.findViewById(ViewIds.text_callsign);
            Intrinsics.checkNotNullExpressionValue(findViewById, "itemView.findViewById(R.id.text_callsign)");
            this.callsignText = (TextView) findViewById;
            View findViewById2 = itemView.findViewById(ViewIds.text_channel);
            Intrinsics.checkNotNullExpressionValue(findViewById2, "itemView.findViewById(R.id.text_channel)");
            this.channelText = (TextView) findViewById2;
            View findViewById3 = itemView.findViewById(ViewIds.image_logo);
            Intrinsics.checkNotNullExpressionValue(findViewById3, "itemView.findViewById(R.id.image_logo)");
            ImageView imageView = (ImageView) findViewById3;
            this.logoView = imageView;
            itemView.setOnClickListener(v -> onItemClick(this, v));
        }

        /**
         * A tap on a station row that is not already playing switches playback to it. Tapping the
         * current station does nothing, so playback is not restarted.
         */
        private static final void onItemClick(StationViewHolder this$0, View v) {
            Intrinsics.checkNotNullParameter(this$0, "this$0");
            MediaPlaybackController controller = MediaPlaybackController.instance;
            Station station = this$0.station;
            if (station == null) {
                Intrinsics.throwUninitializedPropertyAccessException("station");
                station = null;
            }
            // station is assigned only by bind, so a tap before the first bind throws the
            // uninitialized-property exception.
            if (!controller.isCurrentMedia(station)) {
                Station station2 = this$0.station;
                if (station2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("station");
                    station2 = null;
                }
                controller.watchMedia(station2);
            }
        }

        /**
         * Replaces the held station and all three views on every rebind, so a recycled holder
         * shows no leftovers from its previous station.
         */
        public final void bind(Station station) {
            Intrinsics.checkNotNullParameter(station, "station");
            this.station = station;
            this.callsignText.setText(station.getCallsign());
            this.channelText.setText(station.getChannel());
            ImageLoaders.loadImage(this.logoView, station.getLogoImage());
        }
    }

    /**
     * The item count comes from the guide, and each position's label is derived from the guide
     * start time, so changing that start time only needs a rebind.
     */
    private final class TimeAdapter extends RecyclerView.Adapter<TimeViewHolder> {
        /**
         * One Date and one formatter are reused for every bind instead of being allocated each
         * time.
         */
        private final Date currentTime = new Date();
        private final DateFormat timeFormat = new SimpleDateFormat("h:mma", Locale.US);

        public TimeAdapter() {
        }

        @Override
        public void onBindViewHolder(TimeViewHolder holder, int position) {
            Intrinsics.checkNotNullParameter(holder, "holder");
            GuideGridView guideView = GuideFragment.this.guideView;
            if (guideView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("guideView");
                guideView = null;
            }
            // Each time slice spans 30 minutes.
            this.currentTime.setTime(guideView.getStartTimeMs() + ((long) position * 1800000));
            // Formats in US English as h:mma, so position 3 on a guide that starts at 8:00PM shows
            // 9:30PM, because 3 × 1,800,000 ms is 90 minutes.
            holder.getTimeText().setText(this.timeFormat.format(this.currentTime));
        }

        @Override
        public int getItemCount() {
            GuideGridView guideView = GuideFragment.this.guideView;
            if (guideView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("guideView");
                guideView = null;
            }
            return guideView.getTimeSliceCount();
        }

        @Override
        public TimeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Intrinsics.checkNotNullParameter(parent, "parent");
            View root = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_guide_time, parent, false);
            Intrinsics.checkNotNullExpressionValue(root, "root");
            return new TimeViewHolder(root);
        }
    }

    /**
     * Holds the single label of a time row, which TimeAdapter fills through getTimeText.
     */
    private static final class TimeViewHolder extends RecyclerView.ViewHolder {
        private final TextView timeText;

        public TimeViewHolder(View itemView) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
            View findViewById = itemView.findViewById(ViewIds.text_time);
            Intrinsics.checkNotNullExpressionValue(findViewById, "itemView.findViewById(R.id.text_time)");
            this.timeText = (TextView) findViewById;
        }

        public final TextView getTimeText() {
            return this.timeText;
        }
    }
}
