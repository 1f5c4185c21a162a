/*
 * Three analysis settings share 2048-sample frames. from falls back to GENERAL for any string
 * other than "low" or "high".
 */
package app.zalvivia.pitch

enum class PitchProfile(
  val analysisSampleRate: Int,
  val frameSize: Int,
  val minimumFrequency: Double,
  val maximumFrequency: Double,
) {
  LOW(12_000, 2048, 25.0, 500.0),
  GENERAL(24_000, 2048, 48.0, 2200.0),
  HIGH(48_000, 2048, 150.0, 4500.0);

  companion object {
    fun from(value: String): PitchProfile = when (value) {
      "low" -> LOW
      "high" -> HIGH
      else -> GENERAL
    }
  }
}
