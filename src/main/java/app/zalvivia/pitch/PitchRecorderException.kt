/*
 * Expo coded error that carries a message supplied by the caller.
 */
package app.zalvivia.pitch

import expo.modules.kotlin.exception.CodedException

internal class PitchRecorderException(message: String) : CodedException(message)
