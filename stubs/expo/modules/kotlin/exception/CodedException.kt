// Stand-in for Expo's CodedException: the error that a module's function throws back to JS.
package expo.modules.kotlin.exception

open class CodedException(message: String) : Exception(message)
