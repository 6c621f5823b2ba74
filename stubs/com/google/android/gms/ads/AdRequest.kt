// Stand-in for Google Mobile Ads' AdRequest (the ads SDK is not served here and ad services are
// not rebuilt). A request carries nothing.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
