package com.fenneren.btv.application;

import android.content.res.Resources;

import analytics.Analytics;

import f9.j_2;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.flow.f_2;

import l8.r_2;

import v8.l_2;

/**
 * The application keeps a static reference to itself, set in the constructor. This lets the
 * Companion reach it from anywhere without a Context.
 */
public final class BtvApplication extends BaseBtvApplication {

    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);

    private static BtvApplication instance;

    public BtvApplication() {
        // This runs before onCreate, so instance is set before any lifecycle callback can call
        // requireApplication.
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Touching the singleton makes sure it is initialized at startup
        Analytics analytics = Analytics.INSTANCE;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final f_2 getStateFlow() {
            return requireApplication().getStateFlow();
        }

        /**
         * True only when a collection job exists, yields a result for the callback, and that
         * result unwraps to a non-null value. A missing job gives false.
         */
        public final boolean hasCallback(l_2 callback) {
            Intrinsics.checkNotNullParameter(callback, "callback");
            l_2 collectionJob = requireApplication().getCollectionJob();
            j_2 result;
            if (collectionJob != null) {
                result = (j_2) collectionJob.b(callback);
            } else {
                result = null;
            }
            return (result != null ? (r_2) j_2.f(result.k()) : null) != null;
        }

        public final boolean isLoggedIn() {
            return requireApplication().isStandardDevice();
        }

        public final String getToken() {
            return requireApplication().getAdId();
        }

        /**
         * Throws if called before the application object exists, for example from code running
         * outside the app process. The return null after it is never reached.
         */
        public final BtvApplication requireApplication() {
            BtvApplication btvApplication = BtvApplication.instance;
            if (btvApplication != null) {
                return btvApplication;
            }
            Intrinsics.throwUninitializedPropertyAccessException("instance");
            return null;
        }

        /**
         * The resources come from the application context, so they use the app configuration
         * rather than any activity's.
         */
        public final Resources getAppResources() {
            Resources resources = requireApplication().getResources();
            Intrinsics.checkNotNullExpressionValue(resources, "instance.resources");
            return resources;
        }

        public final boolean isAdFree() {
            return requireApplication().isAmazonDevice();
        }

        public final boolean isDarkMode() {
            return requireApplication().hasActiveActivities();
        }

        public final boolean isOffline() {
            return requireApplication().isInForeground();
        }

        public final boolean isPremium() {
            return requireApplication().isReady();
        }
    }

    /**
     * Unlike requireApplication, this may return null before construction.
     */
    public static final BtvApplication getInstance() {
        return instance;
    }
}
