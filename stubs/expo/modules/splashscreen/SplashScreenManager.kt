// Stand-in for Expo's expo.modules.splashscreen.SplashScreenManager, which is published only as
// Gradle source on npm that does not build here. It installs the splash screen on the activity
// through androidx core-splashscreen, which does that work.
package expo.modules.splashscreen

import android.app.Activity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) {
    activity.installSplashScreen()
  }
}
