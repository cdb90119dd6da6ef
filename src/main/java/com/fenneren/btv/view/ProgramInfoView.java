/*
 * Fills a details panel from a DialogState: setItem stores the item and populateViews rewrites the
 * child views from it each time, so rows are rebuilt rather than updated. Recording items that are
 * not an episode list their upcoming airings as one-line rows with highlighted season, episode and
 * title details, plus a row counting the airings not listed. Other items get a single description
 * row with a highlighted prefix, and a blackout, DVR or cancellation warning. The promo image
 * opens the item's promo URL in a browser and queues a click with PlaybackTracker, with a short
 * lockout against repeated taps.
 */
package com.fenneren.btv.view;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.fenneren.btv.api.model.Airing;
import com.fenneren.btv.api.model.Program;
import com.fenneren.btv.api.model.ScheduledRecordingAiring;
import com.fenneren.btv.api.model.Station;
import com.fenneren.btv.util.AppUtils;

import app.solrarel.DialogState;
import app.solrarel.ListingItemUtilsKt;
import app.analytics.PlaybackTracker;
import app.net.ImageLoaders;
import app.resids.ColorIds;
import app.resids.LayoutIds;
import app.resids.StringIds;
import app.resids.StyleIds;
import app.resids.ViewIds;

import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Shows the details of one DialogState: logo, title, attributes, upcoming solrarel or description,
 * and warning and promo rows; setItem rebuilds all of them.
 */
public final class ProgramInfoView extends ConstraintLayout {
    /**
     * Null until setItem is called; populateViews dereferences it directly, so setItem must run
     * before any population.
     */
    private DialogState item;

    private final ImageView stationLogo;
    private final TextView titleView;
    private final TextView attributesView;
    private final TextView recordingAttributesView;
    private final TextView upcomingEpisodesView;
    private final LinearLayout descriptionLayout;
    private final TextView warningView;
    private final ImageView errorImage;
    private final ImageView promoLinkImage;

    public ProgramInfoView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ProgramInfoView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        // Inflating with this view as the root attaches the layout's children directly to it,
        // which is what lets the findViewById calls below resolve them.
        View.inflate(context, LayoutIds.view_program_info, this);

        stationLogo = findViewById(ViewIds.image_station_logo);

        titleView = findViewById(ViewIds.text_title);

        attributesView = findViewById(ViewIds.text_attributes);

        recordingAttributesView = findViewById(ViewIds.text_attributes_recording);

        upcomingEpisodesView = findViewById(ViewIds.text_upcoming_episodes);

        descriptionLayout = findViewById(ViewIds.layout_description);

        warningView = findViewById(ViewIds.text_warning);

        errorImage = findViewById(ViewIds.image_error);

        promoLinkImage = findViewById(ViewIds.image_promo_link);
        // Installed once; the handler reads item at click time, so it always acts on the most
        // recent setItem value.
        promoLinkImage.setOnClickListener(view -> onPromoLinkClick(this, view));
    }

    private static final void onPromoLinkClick(ProgramInfoView programInfoView, View view) {
        // Both the eligibility check and the item's promo flag must hold, otherwise the tap does
        // nothing.
        if (ListingItemUtilsKt.isPromoEligible(programInfoView.item) && programInfoView.item.getPromoLink()) {
            // Briefly disable the link to ignore repeated taps.
            programInfoView.promoLinkImage.setEnabled(false);
            // For 250 ms after a tap the image is disabled, so a second tap in that window is
            // ignored.
            programInfoView.promoLinkImage.postDelayed(() -> enablePromoLink(programInfoView), 250L);

            Context context = programInfoView.getContext();

            AppUtils.openInBrowser(context, programInfoView.item.getPromoUrl());
            PlaybackTracker playbackTracker = PlaybackTracker.INSTANCE;
            Airing airing = ListingItemUtilsKt.toAiring(programInfoView.item);

            // The browser has already been opened when this check runs; a null airing throws here
            // and the click is not queued.
            Objects.requireNonNull(airing);
            playbackTracker.queueClick(airing);
        }
    }

    private static final void enablePromoLink(ProgramInfoView programInfoView) {
        programInfoView.promoLinkImage.setEnabled(true);
    }

    private final void populateViews() {
        Station station = item.getStation();
        ImageLoaders.loadImage(stationLogo, station.getLogoImage());
        titleView.setText(item.getTitle());

        CharSequence attributes = AppUtils.buildProgramLabel(item, false);
        if (ListingItemUtilsKt.hasSchedule(item)) {
            SpannableStringBuilder labelBuilder = new SpannableStringBuilder(attributes);
            // nextSpanTransition returns the first offset after 0 where a ForegroundColorSpan
            // begins or ends, or the limit if none does; for a 30-character label with colour
            // starting at 20 it returns 20, and with no colour it returns 29, choosing the else
            // branch.
            int spanStart = labelBuilder.nextSpanTransition(0, labelBuilder.length() - 1, ForegroundColorSpan.class);
            if (spanStart != labelBuilder.length() - 1) {
                // The colored tail goes to its own view and is cut from the main attributes.
                recordingAttributesView.setText(labelBuilder.subSequence(spanStart, labelBuilder.length()));
                recordingAttributesView.setVisibility(VISIBLE);
                // Cuts from five characters before the coloured part, dropping the separator along
                // with it; with spanStart 20, characters 0 to 14 remain, so at least five
                // characters must precede the colour.
                labelBuilder.delete(spanStart - 5, labelBuilder.length());
            } else {
                recordingAttributesView.setText(null);
                recordingAttributesView.setVisibility(GONE);
            }
            attributesView.setText(labelBuilder);
        } else {
            recordingAttributesView.setText(null);
            recordingAttributesView.setVisibility(GONE);
            attributesView.setText(attributes);
        }

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        // Cleared first so repeated setItem calls do not stack rows from earlier items.
        descriptionLayout.removeAllViews();

        if (ListingItemUtilsKt.isRecordingItem(item) && !item.getRecordingEpisode()) {
            warningView.setVisibility(GONE);
            errorImage.setVisibility(GONE);

            List<ScheduledRecordingAiring> solrarel = ListingItemUtilsKt.toScheduledRecording(item).getSolrarel();

            if (solrarel == null || solrarel.isEmpty()) {
                upcomingEpisodesView.setVisibility(GONE);
            } else {
                upcomingEpisodesView.setVisibility(VISIBLE);

                for (ScheduledRecordingAiring scheduledRecordingAiring : solrarel) {
                    Date date = scheduledRecordingAiring.getStartTime();
                    Program program = scheduledRecordingAiring.getProgram();
                    // The builder is reused across rows, so it is cleared for each airing to start
                    // with only that airing's start time.
                    spannableStringBuilder.clear();
                    spannableStringBuilder.append(AppUtils.formatStartTime(date));

                    if (program != null) {
                        // Skips the ": " that the first detail adds, so only the details are
                        // highlighted; a start time of 11 characters gives startIndex 13, and
                        // appending ": Season 2" colours 13 to 21.
                        int startIndex = spannableStringBuilder.length() + 2, endIndex;
                        boolean hasDetails = false;

                        if (!(program.getSeason() == null || program.getSeason().length() == 0)) {
                            spannableStringBuilder.append(": ").append(getContext().getString(StringIds.season_format, program.getSeason()));
                            hasDetails = true;
                        }

                        if (!(program.getEpisode() == null || program.getEpisode().length() == 0)) {
                            // The first detail present gets ": " after the time, later ones a
                            // single space.
                            spannableStringBuilder.append(hasDetails ? " " : ": ");
                            hasDetails = true;
                            spannableStringBuilder.append(getContext().getString(StringIds.episode_format, program.getEpisode()));
                        }

                        if (!(program.getEpisodeTitle() == null || program.getEpisodeTitle().length() == 0)) {
                            spannableStringBuilder.append(hasDetails ? " " : ": ");
                            hasDetails = true;
                            spannableStringBuilder.append(program.getEpisodeTitle());
                        }

                        // Without any detail startIndex would lie past the text's end, so the span
                        // is only set when something was appended.
                        if (hasDetails) {
                            endIndex = spannableStringBuilder.length();
                            spannableStringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), ColorIds.highlight_text)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }

                    AppCompatTextView airingView = new AppCompatTextView(getContext());
                    airingView.setTextAppearance(StyleIds.description_text);
                    airingView.setEllipsize(TextUtils.TruncateAt.END);
                    airingView.setMaxLines(1);
                    airingView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.0f));
                    airingView.setText(spannableStringBuilder);
                    descriptionLayout.addView(airingView);
                }

                // Counts airings not shown as rows: an airing count of 10 with 3 listed adds a row
                // for the remaining 7; zero or less adds nothing.
                int remainingCount = ListingItemUtilsKt.toScheduledRecording(item).getAiringCount() - solrarel.size();

                if (remainingCount > 0) {
                    AppCompatTextView moreView = new AppCompatTextView(getContext());
                    moreView.setTextAppearance(StyleIds.description_text);
                    moreView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.0f));
                    moreView.setText(getContext().getString(StringIds.more_solrarel_format, Integer.valueOf(remainingCount)));
                    descriptionLayout.addView(moreView);
                }
            }
        } else {
            Program program = item.getProgram();
            // The value from component2 is shown as a numbered label, but only for non-series
            // items and only when positive.
            int number = program.component2();
            CharSequence episodeTitle = program.getEpisodeTitle();
            CharSequence description = program.getDescription();
            CharSequence season = program.getSeason();
            CharSequence episode = program.getEpisode();
            upcomingEpisodesView.setVisibility(GONE);

            // Series get season, episode and quoted episode title, each present part followed by a
            // space; non-series items fall back to the number label.
            if (item.isSeries()) {
                if (!(season == null || season.length() == 0)) {
                    spannableStringBuilder.append(getContext().getString(StringIds.season_format, season)).append(" ");
                }

                if (!(episode == null || episode.length() == 0)) {
                    spannableStringBuilder.append(getContext().getString(StringIds.episode_format, episode)).append(" ");
                }

                if (!(episodeTitle == null || episodeTitle.length() == 0)) {
                    spannableStringBuilder.append("\"").append(episodeTitle).append("\"").append(" ");
                }
            } else if (number > 0) {
                spannableStringBuilder.append(getContext().getString(StringIds.number_label)).append(" ").append(String.valueOf(number)).append(" ");
            }

            // The highlight covers only the prefix built so far; exclusive bounds keep the
            // description appended next uncoloured, e.g. a 19-character prefix colours 0 to 19 and
            // the description starts at 19.
            if (spannableStringBuilder.length() > 0) {
                spannableStringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), ColorIds.highlight_text)), 0, spannableStringBuilder.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (!(description == null || description.length() == 0)) {
                spannableStringBuilder.append(description);
            }

            AppCompatTextView descriptionView = new AppCompatTextView(getContext());
            descriptionView.setTextAppearance(StyleIds.description_text);
            descriptionView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.0f));
            descriptionView.setText(spannableStringBuilder);
            descriptionLayout.addView(descriptionView);

            // Only items neither blacked out nor DVR-disabled reach the cancellation check; any
            // other item always shows a warning.
            if (!item.getBlackout() && item.getDvrEnabled()) {
                if (ListingItemUtilsKt.hasSchedule(item)
                        && ListingItemUtilsKt.toRecordedSchedule(item).isCancelled()) {
                    spannableStringBuilder.clear();
                    spannableStringBuilder.append(getContext().getString(StringIds.recording_cancelled)).append(" ").append(getContext().getString(StringIds.recording_cancelled_message));
                    warningView.setText(spannableStringBuilder);
                    warningView.setVisibility(VISIBLE);
                    errorImage.setVisibility(VISIBLE);
                } else {
                    warningView.setVisibility(GONE);
                    errorImage.setVisibility(GONE);
                }
            } else {
                // Blackout wins over DVR, so a blacked-out item shows its blackout message even if
                // DVR is also disabled.
                warningView.setText(item.getBlackout() ? item.getBlackoutMessage() : item.getDvrMessage());
                warningView.setVisibility(VISIBLE);
                errorImage.setVisibility(VISIBLE);
            }
        }

        ImageLoaders.loadImage(promoLinkImage, item.getPromoImage());
        promoLinkImage.setVisibility(item.getPromoLink() ? VISIBLE : GONE);
        // Resets any scroll from the previous item so the new one is shown from the top.
        scrollTo(0, 0);
    }

    public final void setItem(DialogState dialogState) {
        this.item = dialogState;
        populateViews();
    }
}
