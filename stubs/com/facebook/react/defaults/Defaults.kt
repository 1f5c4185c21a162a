// Stand-in for React Native's default entry point and activity delegate: they hold the app's
// release level and fabric flag, which the host records when it starts.
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  var releaseLevel: ReleaseLevel? = null
  val fabricEnabled: Boolean get() = releaseLevel == ReleaseLevel.STABLE
}

open class DefaultReactActivityDelegate(
  activity: ReactActivity,
  mainComponentName: String,
  override val fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)
