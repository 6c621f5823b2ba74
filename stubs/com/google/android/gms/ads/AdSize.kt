// Stand-in for Google Mobile Ads' AdSize (the ads SDK is not served here): a banner size in dp.
package com.google.android.gms.ads

import android.content.Context

class AdSize(val width: Int, val height: Int) {
    companion object {
        /** The width given; a height of 15% of it, kept between 50 and 90 dp. */
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int): AdSize {
            return AdSize(width, (width * 15 / 100).coerceIn(50, 90))
        }
    }
}
