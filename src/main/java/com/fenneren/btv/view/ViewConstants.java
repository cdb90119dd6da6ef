/*
 * Holds process-wide values computed once, when the class is first used: a log tag derived from
 * PlayerView, two pixel sizes read from the application's resources, and one shared
 * PlayerView.ClickEvent. The static block reads resources through BtvApplication, so they must be
 * available at that moment.
 */
package com.fenneren.btv.view;

import com.fenneren.btv.application.BtvApplication;
import com.fenneren.btv.util.AppUtils;

import app.resids.DimenIds;

public abstract class ViewConstants {
    private static final String TAG = AppUtils.instance.tagFor(PlayerView.class);
    public static final String tag = TAG;
    public static final int smallDimen;
    public static final int largeDimen;
    public static final PlayerView.ClickEvent sharedInstance;

    static {
        BtvApplication.Companion companion = BtvApplication.Companion;
        // getDimensionPixelSize converts the dimension to a whole number of pixels for the current
        // display.
        smallDimen = companion.getAppResources().getDimensionPixelSize(DimenIds.small_dimen);
        largeDimen = companion.getAppResources().getDimensionPixelSize(DimenIds.large_dimen);
        sharedInstance = new PlayerView.ClickEvent();
    }

    public static final PlayerView.ClickEvent getSharedInstance() {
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
