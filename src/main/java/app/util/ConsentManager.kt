package app.util

import android.app.Activity
import android.content.Context
import app.consent.ConsentFormError
import app.consent.ConsentInfoProvider

/** Gathers the user's ad consent through the consent service. One per process. */
class ConsentManager private constructor(context: Context) {
    private val consentInformation = ConsentInfoProvider.getConsentInformation(context)

    /**
     * Updates the consent information, shows the consent form when one is required, then calls
     * onComplete with the error, or null.
     */
    fun gatherConsent(
        activity: Activity,
        onFormDismissed: () -> Unit,
        onComplete: (ConsentFormError?) -> Unit
    ) {
        consentInformation.requestConsentInfoUpdate(activity, {
            if (consentInformation.isConsentFormRequired()) {
                consentInformation.showConsentForm(activity) { formError ->
                    onFormDismissed()
                    onComplete(formError)
                }
            } else {
                onComplete(null)
            }
        }, { updateError -> onComplete(updateError) })
    }

    fun canRequestAds(): Boolean = consentInformation.canRequestAds()

    companion object {
        private var instance: ConsentManager? = null

        @Synchronized
        fun getInstance(context: Context): ConsentManager {
            if (instance == null) {
                instance = ConsentManager(context.applicationContext)
            }
            return instance as ConsentManager
        }
    }
}
