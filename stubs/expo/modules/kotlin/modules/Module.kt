// Stand-in for Expo's Module and its definition DSL. The JS side calls a module's functions with
// [Module.call] and hears its events through [Module.addListener]; async functions run on the
// caller's thread.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext
  internal lateinit var definitionData: ModuleDefinitionData
  private val listeners = mutableListOf<Pair<String, (Map<String, Any?>) -> Unit>>()

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>) =
    listeners.filter { it.first == name }.forEach { it.second(body) }

  fun call(function: String, vararg args: Any?): Any? =
    definitionData.functions.getValue(function)(args.toList())

  fun addListener(event: String, listener: (Map<String, Any?>) -> Unit) {
    require(event in definitionData.events) { "$event is not one of the module's Events" }
    listeners += event to listener
  }
}

class ModuleDefinitionData {
  var name = ""
  internal val events = mutableSetOf<String>()
  internal val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  internal var onActivityEntersBackground: (() -> Unit)? = null
  internal var onDestroy: (() -> Unit)? = null

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  @Suppress("UNCHECKED_CAST")
  fun <P> Function(name: String, body: (P) -> Any?) {
    // The argument is cast unchecked, extra arguments are ignored, and a missing one throws
    // IndexOutOfBoundsException. Expo checks the argument count and converts each type, rejecting
    // a mismatch with a CodedException.
    functions[name] = { args -> body(args[0] as P) }
  }

  fun AsyncFunction(name: String, body: () -> Any?) = Function(name, body)

  fun <P> AsyncFunction(name: String, body: (P) -> Any?) = Function(name, body)

  fun OnActivityEntersBackground(body: () -> Unit) {
    onActivityEntersBackground = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }
}

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)
