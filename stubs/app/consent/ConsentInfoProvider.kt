// Stand-in for the consent service (a user-messaging consent SDK that no registry here serves).
// There is no consent server here: an update answers, on the main thread, that no consent form is
// required, so ads may be requested.
package app.consent

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

object ConsentInfoProvider {
    private var information: ConsentInformation? = null

    @Synchronized
    fun getConsentInformation(context: Context): ConsentInformation {
        if (information == null) {
            information = ConsentInformation()
        }
        return information as ConsentInformation
    }
}

class ConsentInformation internal constructor() {
    /** UNKNOWN until an update has answered. */
    var consentStatus = UNKNOWN
        private set

    fun requestConsentInfoUpdate(activity: Activity, onUpdated: () -> Unit, onFailed: (ConsentFormError) -> Unit) {
        Handler(Looper.getMainLooper()).post {
            consentStatus = NOT_REQUIRED
            onUpdated()
        }
    }

    fun isConsentFormRequired(): Boolean = consentStatus == REQUIRED

    /** There is no form to show here; the callback says so. */
    fun showConsentForm(activity: Activity, onDismissed: (ConsentFormError?) -> Unit) {
        Handler(Looper.getMainLooper()).post {
            onDismissed(ConsentFormError(NO_FORM, "No consent form is available"))
        }
    }

    fun canRequestAds(): Boolean = consentStatus == NOT_REQUIRED || consentStatus == OBTAINED

    companion object {
        const val UNKNOWN = 0
        const val NOT_REQUIRED = 1
        const val REQUIRED = 2
        const val OBTAINED = 3
        const val NO_FORM = 1
    }
}
