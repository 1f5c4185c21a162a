/*
 * Pairs a pitch result with its age in milliseconds when taken.
 */
package app.zalvivia.pitch

internal data class NativePitchDelivery(
  val result: NativePitchResult,
  val ageMs: Long,
)
