// Stand-in for the InMobi mediation adapter's consent holder (not served here; ad services are not
// rebuilt): it keeps the consent it is given.
package com.google.ads.mediation.inmobi

import org.json.JSONObject

object InMobiConsent {
    var consentObj: JSONObject? = null
        private set

    @JvmStatic
    fun updateGDPRConsent(consent: JSONObject) {
        consentObj = consent
    }
}
