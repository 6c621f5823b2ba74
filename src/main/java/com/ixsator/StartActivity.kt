/*
 * Runs the launch screen: it installs the splash screen, gathers ad consent, then initializes the
 * Mobile Ads SDK and loads an app open ad through BaseApplication. Consent can finish through its
 * callback or already allow ads at start, so initializeMobileAdsSdk may be reached twice, and an
 * atomic flag lets only the first call proceed. The ad load callback and an 8 second timer race to
 * call showContinueButton, and a second atomic flag lets only the first of them reveal the button.
 * Tapping the button shows the ad if one is ready, then starts MainActivity and finishes this
 * activity.
 */
package com.ixsator

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.preference.PreferenceManager
import app.consent.ConsentFormError
import app.consent.ConsentInfoProvider
import app.consent.ConsentInformation
import app.memory.MemoryHandler
import app.util.ConsentManager
import app.util.StoreLinks
import com.airbnb.lottie.LottieAnimationView
import com.google.ads.mediation.inmobi.InMobiConsent
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.inmobi.sdk.InMobiSdk
import com.gallavo.android.faltu_music.amadeus_mozart.R
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

class StartActivity : AppCompatActivity() {
    /**
     * Flips to true on the first showContinueButton call and never back, so the button is revealed
     * at most once per activity.
     */
    private val continueButtonShown = AtomicBoolean(false)
    /**
     * Guards initializeMobileAdsSdk and is set by the first call, whether that call comes from the
     * consent callback or from onCreate.
     */
    private val adsInitStarted = AtomicBoolean(false)
    /** Runs the continue button's timer; cancelled when the activity is destroyed. */
    private val scope = MainScope()

    // Shows the continue button once the app open ad loading
    // finishes or MAX_AD_LOADING_TIME is over.
    fun showContinueButton() {
        // Avoid getting call backs multiple times.
        if (continueButtonShown.getAndSet(true)) {
            return
        }

        // Check if the activity of being destroyed or not
        if (isFinishing) {
            // The flag is already set at this point, so a finishing activity never gets the button
            // from a later call either.
            return
        }
        Log.d("appdebug", "showContinueButton: Called")
        findViewById<Button>(R.id.continueButton).visibility = View.VISIBLE
        hideLoadingAnimation()
    }

    fun showLoadingAnimation() {
        // Starting only when idle keeps the second call, from initializeMobileAdsSdk after the one
        // in onCreate, from restarting the animation.
        if (!findViewById<LottieAnimationView>(R.id.loadingAnimation).isAnimating) {
            findViewById<LottieAnimationView>(R.id.loadingAnimation).playAnimation()
        }
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        // Safe call because findViewById returns null when the layout has no view with that id.
        progressBar?.visibility = View.VISIBLE
    }

    fun hideLoadingAnimation() {
        findViewById<LottieAnimationView>(R.id.loadingAnimation).cancelAnimation()
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        progressBar?.visibility = View.GONE
    }

    private fun startMainActivity() {
        Log.d("appdebug", "Go to next activity")
        // Create an Intent to start next Activity.
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        // Finishing removes this screen from the back stack, so pressing Back in MainActivity does
        // not return here.
        finish()
    }

    public override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Install splash screen
        installSplashScreen()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        findViewById<Button>(R.id.continueButton).visibility = View.GONE
        findViewById<Button>(R.id.continueButton).setOnClickListener {
            // Show ad if continue button is clicked.
            findViewById<Button>(R.id.continueButton).visibility = View.GONE
            val application = getApplication() as? BaseApplication
            if (application != null) {
                // When no fresh ad is cached, BaseApplication calls onShowAdComplete right away,
                // so MainActivity still starts; otherwise it starts after the ad is dismissed or
                // fails to show.
                application.showAdIfAvailable(
                    this,
                    object : BaseApplication.OnShowAdCompleteListener {
                        override fun onShowAdComplete() {
                            startMainActivity()
                        }
                    })
            }
        }
        MemoryHandler.getInstance(this).initialize()
        showLoadingAnimation()
        // Consent manager
        val consentManager = ConsentManager.getInstance(this).also {
            it.gatherConsent(
                this,
                { onConsentFormDismissed() },
                { formError: ConsentFormError? ->
                    if (formError != null) {
                        // Consent gathering failed.
                        Log.w(
                            "appdebug",
                            String.format(
                                "%s: %s",
                                formError.errorCode,
                                formError.message
                            )
                        )
                    }

                    // Initialize the Mobile Ads SDK once consent gathering is over.
                    initializeMobileAdsSdk()
                })
        }

        // If ads can already be requested, initialization starts now instead of waiting for the
        // consent callback, and the callback's later call then returns early.
        if (consentManager.canRequestAds()) {
            initializeMobileAdsSdk()
        }
    }

    private fun onConsentFormDismissed() {
        // Hides the animation once the form closes; initializeMobileAdsSdk shows it again if it
        // runs next.
        hideLoadingAnimation()
    }

    private fun initializeMobileAdsSdk() {
        // Initialize the Mobile Ads SDK only once.
        if (adsInitStarted.getAndSet(true)) {
            return
        }
        showLoadingAnimation()
        val mediationExtras = JSONObject()

        try {
            // True only when the consent status equals OBTAINED.
            mediationExtras.put(
                InMobiSdk.IM_GDPR_CONSENT_AVAILABLE,
                ConsentInfoProvider.getConsentInformation(applicationContext).consentStatus == ConsentInformation.OBTAINED
            )
            // IABTCF_gdprApplies is the TCF key in the default preferences, and 0 is used when it
            // is absent.
            mediationExtras.put(
                "gdpr",
                PreferenceManager.getDefaultSharedPreferences(applicationContext).getInt("IABTCF_gdprApplies", 0)
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // Pass the User's decision to InMobi Mediation as mediation extras.
        InMobiConsent.updateGDPRConsent(mediationExtras)
        val initCompleteListener =
            OnInitializationCompleteListener { initializationStatus: InitializationStatus ->
                onAdsInitialized(
                    initializationStatus
                )
            }
        MobileAds.initialize(
            this,
            initCompleteListener
        )

        // Show the continue button once MAX_AD_LOADING_TIME is over.
        // After 8000 ms the button appears even if the ad has not finished. If the ad finished at
        // 3 s, this later call does nothing.
        scope.launch {
            delay(8000L)
            Log.d(
                "appdebug",
                "startAnimationAndLoadAds: Ad loading time is GREATER that MAX_AD_LOADING_TIME"
            )
            showContinueButton()
        }

        MobileAds.initialize(applicationContext) { initializationStatus ->
            onAppAdsInitialized(
                initializationStatus
            )
        }
        val application = getApplication() as? BaseApplication

        // Nothing to load if the application is not a BaseApplication.
        if (application == null) {
            return
        }

        // Load the app open ad.
        application.loadAdIfNeeded(this, object : StoreLinks.AdCompleteListener {
            override fun AdFinished() {
                // The load can finish after the user has left, so a finishing activity ignores it.
                if (isFinishing) {
                    return
                }
                Log.d("appdebug", "openAdFinished: Callback called")
                showContinueButton()
            }
        })
    }

    override fun onDestroy() {
        // Cancelling stops a pending 8 second timer so it cannot touch the views of a destroyed
        // activity.
        scope.cancel()
        super.onDestroy()
    }

    private fun onAdsInitialized(initializationStatus: InitializationStatus) {
    }

    private fun onAppAdsInitialized(initializationStatus: InitializationStatus) {
    }
}
