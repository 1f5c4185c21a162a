// Stand-in for Expo's splash screen: there is no screen to show it on.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) {}
}
