/*
 * One analysis outcome. frequency is null when no pitch was accepted.
 */
package app.zalvivia.pitch

data class NativePitchResult(
  val frequency: Double?,
  val confidence: Double,
  val rms: Double,
  val clipping: Boolean,
  val timestamp: Long,
)
