/*
 * Base application that counts started activities, refreshes the advertising id when the first one
 * starts, sets up Sentry crash reporting and trims the airing cache under memory pressure.
 * stateFlow lets other code push callbacks to collectors: each new collection points collectionJob
 * at its own channel, and collectionJob is cleared once the last collector leaves. adId is written
 * only by refreshAdId, which reads it from a system setting on Amazon devices and from the
 * advertising id client elsewhere.
 */
package com.fenneren.btv.application

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import com.fenneren.btv.util.AppUtils
import app.solrarel.AiringManager
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.SentryAndroidOptions
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.LogTag

abstract class BaseBtvApplication : Application() {
    private var ready = false
    private var activeActivityCount = 0
    private var inForeground = false
    private val amazonDevice = Build.MANUFACTURER.equals("amazon", true)

    private val xiaomiDevice = Build.MANUFACTURER.equals("xiaomi", true)

    val isStandardDevice: Boolean
        get() = !xiaomiDevice

    val isAmazonDevice: Boolean
        get() = amazonDevice

    val hasActiveActivities: Boolean
        get() = activeActivityCount > 0

    open val isInForeground: Boolean get() = inForeground

    open val isReady: Boolean get() = ready

    /**
     * Overwritten by each new collector, so with several collectors only the most recent one
     * receives sends, and trySend returns its result instead of suspending.
     */
    protected var collectionJob: ((callback: (Any?) -> Unit) -> ChannelResult<Unit>)? = null

    private var collectorCount = 0
    /**
     * The callbackFlow block runs once per collection, and buffer(Int.MAX_VALUE) makes the channel
     * unbounded, so trySend is not refused for lack of room.
     */
    val stateFlow: Flow<(Any?) -> Unit> = callbackFlow {
        collectorCount++
        collectionJob = { callback -> trySend(callback) }
        // Keeps the producer open until the collector is cancelled, then drops the count.
        awaitClose {
            collectorCount--
            if (collectorCount == 0) {
                collectionJob = null
            }
        }
    }.buffer(Int.MAX_VALUE)

    var adId = UUID(0, 0).toString()
        private set

    override fun onCreate() {
        super.onCreate()

        // configure crash reporter
        SentryAndroid.init(this) { options: SentryAndroidOptions -> configureSentry(options) }
        // Counts started activities: starting B before A stops gives 1, then 2, then 1, so the id
        // is refreshed only when the count climbs from 0 to 1.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                activeActivityCount++
                if (activeActivityCount == 1) {
                    refreshAdId()
                }
            }

            override fun onActivityStopped(activity: Activity) {
                activeActivityCount--
            }

            override fun onActivityPaused(activity: Activity) {
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }

            override fun onActivityDestroyed(activity: Activity) {
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            }

            override fun onActivityResumed(activity: Activity) {
            }
        })
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // TRIM_MEMORY_BACKGROUND and every higher level trim the airing cache.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            AiringManager.trimCache()
        }
    }

    private fun refreshAdId() {
        // for amazon devices, we can get the ad id via a system setting
        if (amazonDevice) {
            // A missing limit_ad_tracking setting throws and is caught, and then execution reaches
            // the reset below.
            try {
                val cr = contentResolver

                // the id is only read while ad tracking is not limited
                if (Settings.Secure.getInt(cr, "limit_ad_tracking") == 0) {
                    adId = Settings.Secure.getString(cr, "advertising_id")
                    return
                }
            } catch (e: Exception) {
                Log.e(LogTag.get(), "Error fetching ifa", e)
            }
            // Reached when tracking is limited or reading the settings failed.
            adId = UUID(0L, 0L).toString()
        } else {
            // getAdvertisingIdInfo blocks, so it runs on IO, and adId is assigned back on the main
            // thread.
            CoroutineScope(Dispatchers.Main).launch {
                adId = withContext(Dispatchers.IO) {
                    try {
                        val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(BtvApplication.instance)
                        // Returns the id only if tracking isn't limited and the id is non-null,
                        // and otherwise falls through to the UUID(0, 0) string.
                        if (!adInfo.isLimitAdTrackingEnabled) {
                            adInfo.id?.let {
                                return@withContext it
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(LogTag.get(), "Error fetching ifa", e)
                    }

                    UUID(0L, 0L).toString()
                }
            }
        }
    }

    /**
     * Configures Sentry for crash reporting.
     *
     * @param options The Sentry options to apply.
     */
    private fun configureSentry(options: SentryAndroidOptions) {
        // Reads the DSN from the btv.sentry_dsn system property, with the given default when the
        // property is unset.
        options.setDsn(System.getProperty("btv.sentry_dsn", "https://PUBLIC_KEY@ingest.sentry.io/PROJECT_ID"))
        options.setRelease(AppUtils.getVersionName())
        options.setEnvironment("production")
    }
}
