// Stand-in for Google Mobile Ads' AppOpenAd (the ads SDK is not served here and ad services are
// not rebuilt). There is no ad server here, so a load answers on the main thread that no ad was
// loaded.
package com.google.android.gms.ads.appopen

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError

class AppOpenAd private constructor() {
    private var callback: FullScreenContentCallback? = null

    fun setFullScreenContentCallback(callback: FullScreenContentCallback?) {
        this.callback = callback
    }

    /** Shows nothing: the full screen content is over at once. */
    fun show(activity: Activity) {
        callback?.onAdShowedFullScreenContent()
        callback?.onAdDismissedFullScreenContent()
    }

    abstract class AppOpenAdLoadCallback {
        open fun onAdLoaded(ad: AppOpenAd) {}
        open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
    }

    companion object {
        const val ERROR_CODE_NO_FILL = 3

        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, orientation: Int, loadCallback: AppOpenAdLoadCallback) {
            Handler(Looper.getMainLooper()).post {
                loadCallback.onAdFailedToLoad(LoadAdError(ERROR_CODE_NO_FILL, "No ad server is available"))
            }
        }
    }
}
