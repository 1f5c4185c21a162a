// Stand-in for React Native's host classes: no JavaScript engine runs here. The host creates the
// Expo modules that the packages register, and the JS side (the tests, the README's example) looks
// them up with [ReactHost.module].
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.os.Bundle
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module

interface ReactApplication {
  val reactHost: ReactHost
}

/** Here a package only names the Expo modules that it registers. */
interface ReactPackage {
  val expoModules: List<Class<out Module>>
}

object ReactNativeApplicationEntryPoint {
  /** There are no native libraries to load on the JVM. */
  fun loadReactNative(context: Context) {}
}

open class ReactActivityDelegate(
  private val activity: Activity,
  val mainComponentName: String?,
) {
  protected open val fabricEnabled: Boolean get() = false

  private val host get() = (activity.application as ReactApplication).reactHost

  open fun onCreate(savedInstanceState: Bundle?) = host.start(mainComponentName!!, fabricEnabled)

  open fun onPause() = host.onHostPause()
}

class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
  private var modules = emptyList<Module>()
  var mainComponentName: String? = null
    private set
  var fabricEnabled = false
    private set

  /** Runs the component once: the registered modules are created and their definitions built. */
  fun start(mainComponentName: String, fabricEnabled: Boolean) {
    if (this.mainComponentName != null) return
    this.mainComponentName = mainComponentName
    this.fabricEnabled = fabricEnabled
    modules = packages.flatMap { it.expoModules }.map { type ->
      type.getDeclaredConstructor().newInstance().also {
        it.appContext = AppContext(context)
        it.definitionData = it.definition()
      }
    }
  }

  /** The running module whose definition has this Name, as JavaScript reaches it. */
  fun module(name: String): Module = modules.first { it.definitionData.name == name }

  fun onHostPause() = modules.forEach { it.definitionData.onActivityEntersBackground?.invoke() }

  /** Ends the host, as a reload does: each module's OnDestroy runs. */
  fun destroy() {
    modules.forEach { it.definitionData.onDestroy?.invoke() }
    modules = emptyList()
    mainComponentName = null
  }
}
