package com.ixsator

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import app.util.StoreLinks
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.gallavo.android.faltu_music.amadeus_mozart.R
import java.util.Date

/**
 * Tracks the started activity through lifecycle callbacks and owns the single app open ad manager.
 */
class BaseApplication : Application(), Application.ActivityLifecycleCallbacks {
    /** Loads and shows the app open ad. */
    private lateinit var appOpenAdManager: AppOpenAdManager

    // The current Activity displayed
    private var currentActivity: Activity? = null

    fun loadAdIfNeeded(activity: Activity, listener: StoreLinks.AdCompleteListener?) {
        appOpenAdManager.loadAd(activity, listener)
    }

    fun showAdIfAvailable(activity: Activity, onShowAdCompleteListener: OnShowAdCompleteListener) {
        appOpenAdManager.showAd(activity, onShowAdCompleteListener)
    }

    override fun onActivityResumed(activity: Activity) {
    }

    /**
     * While an ad is showing, currentActivity keeps the activity from before the ad.
     */
    override fun onActivityStarted(activity: Activity) {
        if (!appOpenAdManager.isShowingAd) {
            currentActivity = activity
        }
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
    }

    override fun onCreate() {
        super.onCreate()
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        // The manager must exist before callbacks are registered, because onActivityStarted reads
        // isShowingAd from this lateinit field.
        appOpenAdManager = AppOpenAdManager()
        registerActivityLifecycleCallbacks(this)
    }

    interface OnShowAdCompleteListener {
        fun onShowAdComplete()
    }

    /** Inner class that loads and shows app open ads.  */
    private class AppOpenAdManager {
        /**
         * At most one ad is cached. isLoadingAd blocks overlapping loads, and isShowingAd blocks
         * overlapping shows.
         */
        private var appOpenAd: AppOpenAd? = null
        private var isLoadingAd = false
        /** Listeners that asked for an ad while a load was running; that load's end calls them. */
        private val waitingListeners = ArrayList<StoreLinks.AdCompleteListener>()
        var isShowingAd = false

        /** Keep track of the time an app open ad is loaded to ensure you don't show an expired ad.  */
        private var loadTime: Long = 0

        /**
         * Load an ad.
         *
         * @param context the context used to load the ad.
         */
        fun loadAd(context: Context, listener: StoreLinks.AdCompleteListener?) {
            Log.d("appdebug", "loadOpenAppAd: STARTED")

            // Do not load ad if there is an unused ad or one is already loading.
            if (isLoadingAd || isAdAvailable()) {
                // The listener is called at once when a fresh ad is cached. If a load is already
                // running, it is called when that load ends.
                if (listener != null && !isLoadingAd && isAdAvailable()) {
                    listener.AdFinished()
                } else if (listener != null) {
                    waitingListeners.add(listener)
                }
                Log.d(
                    "appdebug",
                    "loadOpenAppAd: isLoadingAd || isAdAvailable() = " + (isLoadingAd || isAdAvailable()) + " RETURN"
                )
                return
            }

            // Set before the request, so calls made while loading return early.
            isLoadingAd = true
            val request = AdRequest.Builder().build()
            // 1: portrait orientation
            AppOpenAd.load(
                context, context.getString(R.string.open_app_ad_id), request,
                1, object : AppOpenAd.AppOpenAdLoadCallback() {
                    /**
                     * Called when an app open ad has loaded.
                     *
                     * @param ad the loaded app open ad.
                     */
                    override fun onAdLoaded(ad: AppOpenAd) {
                        Log.d("appdebug", "onOpenAppAdLoaded.")
                        appOpenAd = ad
                        isLoadingAd = false
                        // Set before the listeners run, so a listener that shows the ad finds it
                        // fresh.
                        loadTime = Date().time
                        if (listener != null) {
                            listener.AdFinished()
                        }
                        waitingListeners.forEach { it.AdFinished() }
                        waitingListeners.clear()
                    }

                    /**
                     * Called when an app open ad has failed to load.
                     *
                     * @param loadAdError the error.
                     */
                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        Log.d("appdebug", "onOpenAppFailedToLoad: " + loadAdError.message)
                        // A failed load leaves appOpenAd as it was. The listener still runs, so
                        // waiting screens can move on.
                        isLoadingAd = false
                        if (listener != null) {
                            listener.AdFinished()
                        }
                        waitingListeners.forEach { it.AdFinished() }
                        waitingListeners.clear()
                    }
                })
        }

        /** Check if ad exists and can be shown.  */
        private fun isAdAvailable(): Boolean {
            // A cached ad counts as usable only for 4 hours after loading.
            return appOpenAd != null && wasLoadedWithinHours(4)
        }

        /** Check if ad was loaded less than n hours ago.  */
        private fun wasLoadedWithinHours(numHours: Long): Boolean {
            // Example: 3 hours after loading, 10,800,000 ms < 14,400,000 ms gives true. At exactly
            // 4 hours the strict < gives false.
            val dateDifference = Date().time - this.loadTime
            val numMilliSecondsPerHour: Long = 3600000
            return dateDifference < (numMilliSecondsPerHour * numHours)
        }

        /**
         * Show the ad if one isn't already showing.
         *
         * @param activity the activity that shows the app open ad.
         */
        fun showAd(activity: Activity, listener: OnShowAdCompleteListener) {
            // If the app open ad is already showing, do not show the ad again.
            if (isShowingAd) {
                Log.d("appdebug", "The app open ad is already showing.")
                return
            }

            // If the app open ad is not available yet, invoke the callback then load the ad.
            if (!isAdAvailable()) {
                Log.d("appdebug", "The app open ad is not ready yet.")
                // The caller continues at once. The load that follows has no listener, so its
                // result only refills the cache.
                listener.onShowAdComplete()
                loadAd(activity, null)
                return
            }

            Log.d("appdebug", "Will show ad.")
            // isAdAvailable just confirmed that appOpenAd is non-null.
            appOpenAd!!.setFullScreenContentCallback(object : FullScreenContentCallback() {
                /** Called when full screen content is dismissed.  */
                override fun onAdDismissedFullScreenContent() {
                    // Set the reference to null so isAdAvailable() returns false.
                    appOpenAd = null
                    // Dismissal and show failure both clear the ad and the flag, then preload the
                    // next ad.
                    isShowingAd = false
                    Log.d("appdebug", "on APPOpenAd DismissedFullScreenContent.")
                    listener.onShowAdComplete()
                    loadAd(activity, null)
                }

                /** Called when fullscreen content failed to show.  */
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    appOpenAd = null
                    isShowingAd = false
                    Log.d("appdebug", "onAdFailedToShowFullScreenContent: " + adError.message)
                    listener.onShowAdComplete()
                    loadAd(activity, null)
                }

                /** Called when fullscreen content is shown.  */
                override fun onAdShowedFullScreenContent() {
                    Log.d("appdebug", "onAdShowedFullScreenContent.")
                }
            })
            // Set before show(), so repeat showAd calls and onActivityStarted see the ad as
            // showing for its whole display.
            isShowingAd = true
            appOpenAd!!.show(activity)
        }
    }
}
