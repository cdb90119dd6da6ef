package com.fenneren.btv.fragment.playback;

import androidx.annotation.NonNull;
import androidx.leanback.app.PlaybackSupportFragmentGlueHost;

/**
 * Glue host of the TV playback screen; it also hands the screen to its glue, which shows the
 * program's title and subtitle in the screen's banner.
 */
final class PlaybackHostAdapter extends PlaybackSupportFragmentGlueHost {
    @NonNull
    private final PlaybackFragment fragment;

    PlaybackHostAdapter(@NonNull PlaybackFragment fragment) {
        super(fragment);
        this.fragment = fragment;
    }

    @NonNull
    PlaybackFragment getFragment() {
        return fragment;
    }
}
