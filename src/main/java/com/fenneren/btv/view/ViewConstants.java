package com.fenneren.btv.view;

import com.fenneren.btv.application.BtvApplication;
import com.fenneren.btv.util.AppUtils;

import app.resids.DimenIds;

/**
 * Holds shared values that are computed once, when the class is first used.
 */
public abstract class ViewConstants {
    /**
     * The tag is derived from PlayerView, not from this class.
     */
    private static final String TAG = AppUtils.instance.tagFor(PlayerView.class);
    private static final int smallDimen;
    private static final int largeDimen;
    private static final PlayerView.Companion sharedInstance;

    static {
        // Runs on first access, so the application resources must already be available at that
        // point.
        BtvApplication.Companion companion = BtvApplication.Companion;
        smallDimen = companion.getAppResources().getDimensionPixelSize(DimenIds.small_dimen);
        largeDimen = companion.getAppResources().getDimensionPixelSize(DimenIds.large_dimen);
        sharedInstance = new PlayerView.Companion();
    }

    public static final PlayerView.Companion getSharedInstance() {
        return sharedInstance;
    }

    public static final int getSmallDimen() {
        return smallDimen;
    }

    public static final int getLargeDimen() {
        return largeDimen;
    }

    public static final String getTag() {
        return TAG;
    }
}
