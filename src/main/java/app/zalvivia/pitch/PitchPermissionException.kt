/*
 * Expo coded error with a fixed microphone-permission message.
 */
package app.zalvivia.pitch

import expo.modules.kotlin.exception.CodedException

internal class PitchPermissionException : CodedException("Microphone permission is required.")
