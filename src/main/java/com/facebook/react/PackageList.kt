package com.facebook.react

import android.app.Application
import app.zalvivia.pitch.ZalviviaPitchModule

/**
 * The app's autolinked packages, which a React Native build would generate: the one Expo module.
 */
class PackageList(application: Application) {
  val packages: List<ReactPackage> = listOf(
    object : ReactPackage {
      override val expoModules = listOf(ZalviviaPitchModule::class.java)
    },
  )
}
