// Stand-in for the InMobi SDK (not served here; ad services are not rebuilt): the consent key.
package com.inmobi.sdk

object InMobiSdk {
    const val IM_GDPR_CONSENT_AVAILABLE = "gdpr_consent_available"
}
