package com.fenneren.btv.application

import android.content.res.Resources
import app.analytics.PlaybackTracker
import kotlinx.coroutines.flow.Flow

/**
 * The application keeps a static reference to itself, set in the constructor. This lets the
 * companion reach it from anywhere without a Context.
 */
class BtvApplication : BaseBtvApplication() {

    init {
        // This runs before onCreate, so instance is set before any lifecycle callback can call
        // requireApplication.
        instance = this
    }

    override fun onCreate() {
        super.onCreate()
        // Touching the singleton makes sure it is initialized at startup
        val analytics = PlaybackTracker
    }

    companion object {
        /** Set in the constructor; read before that it throws. */
        @JvmStatic
        lateinit var instance: BtvApplication
            private set

        /**
         * Inside the companion, this is the companion object itself, so Java gets it as a static
         * field.
         */
        @JvmField
        val COMPANION = this

        /**
         * Each read goes through requireApplication, so it throws until instance is set.
         */
        val stateFlow: Flow<(Any?) -> Unit> get() = requireApplication().stateFlow

        /**
         * True only when a collection job exists, yields a result for the callback, and that
         * result unwraps to a non-null value. A missing job gives false.
         */
        @JvmStatic
        fun hasCallback(callback: (Any?) -> Unit): Boolean =
            requireApplication().collectionJob?.invoke(callback)?.getOrNull() != null

        @JvmStatic
        val isLoggedIn: Boolean get() = requireApplication().isStandardDevice

        @JvmStatic
        fun getAdvertisingId(): String = requireApplication().adId

        /**
         * Throws if called before the application object exists, for example from code running
         * outside the app process.
         */
        @JvmStatic
        fun requireApplication(): BtvApplication = instance

        /**
         * These three and requireApplication all return the same instance, and all throw while it
         * is unset.
         */
        @JvmStatic
        fun getAppContext(): BtvApplication = instance

        @JvmStatic
        fun appContext(): BtvApplication = instance

        @JvmStatic
        fun getContext(): BtvApplication = instance

        /**
         * The resources come from the application context, so they use the app configuration
         * rather than any activity's.
         */
        @JvmStatic
        val appResources: Resources get() = requireApplication().resources

        @JvmStatic
        val res: Resources get() = appResources

        fun getResources(): Resources = appResources

        @JvmStatic
        val isAdFree: Boolean get() = requireApplication().isAmazonDevice

        val hasActiveActivities: Boolean get() = requireApplication().hasActiveActivities

        val isInForeground: Boolean get() = requireApplication().isInForeground

        @JvmStatic
        val isPremium: Boolean get() = requireApplication().isReady

        /** TV devices; the comments of its callers give it the meaning of isPremium. */
        @JvmStatic
        val isTv: Boolean get() = isPremium

        /** The build flavour is folded to "production". */
        @JvmStatic
        fun isDevBuild(): Boolean = false

        /** Sign-in pages open in a Custom Tab. */
        @JvmStatic
        fun useExternalBrowser(): Boolean = false

        /**
         * This and keepsPausedOnSeek are constant false whatever the device.
         */
        @JvmStatic
        val isCastRestricted: Boolean get() = false

        @JvmStatic
        fun keepsPausedOnSeek(): Boolean = false
    }
}
