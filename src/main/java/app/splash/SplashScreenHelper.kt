package app.splash

import android.app.Activity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

/** Installs the system splash screen; it must run before the activity's super.onCreate. */
object SplashScreenHelper {
    fun install(activity: Activity) {
        activity.installSplashScreen()
    }
}
