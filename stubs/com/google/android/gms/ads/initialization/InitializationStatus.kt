// Stand-in for Google Mobile Ads' initialisation status and listener (the ads SDK is not served
// here).
package com.google.android.gms.ads.initialization

class InitializationStatus

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(initializationStatus: InitializationStatus)
}
