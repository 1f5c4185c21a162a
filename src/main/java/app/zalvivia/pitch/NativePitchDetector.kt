/*
 * Estimates pitch from 16-bit PCM with a YIN-style lag search. accept averages blocks of samples
 * down to the profile's analysis rate and writes them into a ring buffer. Once the ring is full
 * and the interval has passed, analyzeIfDue copies it oldest-first into frame and analyzes it.
 * Analysis skips quiet frames, takes the first normalized-difference dip under threshold, follows
 * it to its minimum, and refines the lag with two parabolic fits. configure rebuilds every buffer
 * only when the profile changes, and the public entry points share one instance lock.
 */
package app.zalvivia.pitch

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlin.math.sqrt

internal class NativePitchDetector(
  private val captureSampleRate: Int = CAPTURE_SAMPLE_RATE,
  profileName: String,
  threshold: Double,
  minimumRms: Double,
) {
  private var profile = PitchProfile.from(profileName)
  private var threshold = threshold.coerceIn(0.01, 0.9)
  private var minimumRms = minimumRms.coerceAtLeast(0.0)
  /**
   * Integer division: a 48000 capture rate gives 4 for LOW, 2 for GENERAL and 1 for HIGH.
   */
  private var decimationFactor = maxOf(1, captureSampleRate / profile.analysisSampleRate)
  private var ring = FloatArray(profile.frameSize)
  private var frame = FloatArray(profile.frameSize)
  private var differences = FloatArray(differenceLimit(profile))
  private var normalizedDifferences = FloatArray(differenceLimit(profile))
  private var writeIndex = 0
  private var filled = 0
  private var decimationSum = 0.0
  private var decimationCount = 0
  /**
   * Seeding one interval in the past lets the first full ring be analyzed at any time of 0 or
   * later.
   */
  private var lastAnalysisAt = -ANALYSIS_INTERVAL_MS

  internal var lastYinComparisonCount = 0
    private set

  @Synchronized
  fun configure(profileName: String, threshold: Double, minimumRms: Double) {
    val nextProfile = PitchProfile.from(profileName)
    this.threshold = threshold.coerceIn(0.01, 0.9)
    this.minimumRms = minimumRms.coerceAtLeast(0.0)
    // Keeping the same profile keeps the buffered audio, so only the threshold and the RMS floor
    // change.
    if (nextProfile == profile) {
      return
    }
    profile = nextProfile
    decimationFactor = maxOf(1, captureSampleRate / profile.analysisSampleRate)
    ring = FloatArray(profile.frameSize)
    frame = FloatArray(profile.frameSize)
    differences = FloatArray(differenceLimit(profile))
    normalizedDifferences = FloatArray(differenceLimit(profile))
    writeIndex = 0
    filled = 0
    decimationSum = 0.0
    decimationCount = 0
    lastAnalysisAt = -ANALYSIS_INTERVAL_MS
    lastYinComparisonCount = 0
  }

  @Synchronized
  fun accept(samples: ShortArray, length: Int) {
    val count = minOf(length, samples.size)
    for (index in 0 until count) {
      // Scales samples to -1..1. A partial block carries over to the next call.
      decimationSum += samples[index] / 32768.0
      decimationCount += 1
      if (decimationCount < decimationFactor) {
        continue
      }
      ring[writeIndex] = (decimationSum / decimationCount).toFloat()
      writeIndex = (writeIndex + 1) % ring.size
      filled = minOf(ring.size, filled + 1)
      decimationSum = 0.0
      decimationCount = 0
    }
  }

  @Synchronized
  fun analyzeIfDue(nowMs: Long, intervalMs: Long = ANALYSIS_INTERVAL_MS): NativePitchResult? {
    if (filled < ring.size) {
      return null
    }
    if (nowMs - lastAnalysisAt < intervalMs) {
      return null
    }
    lastAnalysisAt = nowMs
    // The two copies unroll the ring oldest-first. For example, size 4 with writeIndex 1 gives
    // ring[1], ring[2], ring[3], ring[0].
    ring.copyInto(frame, 0, writeIndex, ring.size)
    ring.copyInto(frame, ring.size - writeIndex, 0, writeIndex)
    return analyzeFrame(nowMs)
  }

  /**
   * This is the count if the loop reaches the last lag. For GENERAL it is 501 * 1547 = 775047.
   */
  internal fun estimatedComparisonCount(): Int {
    val limit = differenceLimit(profile) - 1
    return limit * (profile.frameSize - limit)
  }

  private fun analyzeFrame(timestamp: Long): NativePitchResult {
    lastYinComparisonCount = 0
    var sumSquares = 0.0
    var peak = 0.0
    for (sample in frame) {
      val amplitude = sample.toDouble()
      sumSquares += amplitude * amplitude
      peak = maxOf(peak, abs(amplitude))
    }
    val rms = sqrt(sumSquares / frame.size)
    val clipping = peak >= 0.99
    // Quiet frames report no frequency and confidence 0, but still return rms and clipping.
    if (rms < minimumRms) {
      return NativePitchResult(null, 0.0, rms, clipping, timestamp)
    }

    differences.fill(0f)
    normalizedDifferences.fill(0f)
    normalizedDifferences[0] = 1f
    val limit = differences.size
    // Every lag compares the same number of pairs. The largest index, (limit-1) + (window-1), is
    // frame.size-1.
    val window = frame.size - (limit - 1)
    var runningSum = 0.0
    var tau = -1

    for (lag in 1 until limit) {
      var difference = 0.0
      for (index in 0 until window) {
        val delta = frame[index] - frame[index + lag]
        difference += (delta * delta).toDouble()
      }
      val value = difference.toFloat()
      differences[lag] = value
      lastYinComparisonCount += window
      runningSum += value
      // d(lag) * lag divided by the sum of d(1..lag). An all-zero sum gives 1.
      val normalized = if (runningSum > 0.0) (value * lag / runningSum).toFloat() else 1f
      normalizedDifferences[lag] = normalized
      if (tau >= 2) {
        // Keep following the dip while it still descends.
        if (lag >= limit - 1 || normalized >= normalizedDifferences[tau]) {
          // Stops at the first value that does not descend, or at the final lag. tau is then never
          // limit-1, so tau+1 exists.
          break
        }
        tau = lag
      } else if (lag >= 2 && lag < limit - 1 && normalized < threshold) {
        tau = lag
      }
    }

    if (tau < 2 || tau >= limit - 1) {
      return NativePitchResult(null, 0.0, rms, clipping, timestamp)
    }

    // Parabolic interpolation around the chosen lag.
    val before = normalizedDifferences[tau - 1].toDouble()
    val center = normalizedDifferences[tau].toDouble()
    val after = normalizedDifferences[tau + 1].toDouble()
    val curvature = before - 2.0 * center + after
    // Moves to the parabola's vertex. For example, 0.3, 0.1 and 0.5 give curvature 0.6 and a
    // correction of about -0.167.
    val correction = if (curvature == 0.0) 0.0 else (before - after) / (2.0 * curvature)
    val boundedLag = tau + correction.coerceIn(-1.0, 1.0)
    val rough = profile.analysisSampleRate / boundedLag
    val frequency = refineFrequency(rough)
    if (frequency < profile.minimumFrequency || frequency > profile.maximumFrequency) {
      return NativePitchResult(null, 0.0, rms, clipping, timestamp)
    }
    // Uses the dip at the integer lag, so a value of 0.1 gives confidence 0.9.
    return NativePitchResult(frequency, (1.0 - center).coerceIn(0.0, 1.0), rms, clipping, timestamp)
  }

  private fun refineFrequency(roughFrequency: Double): Double {
    // Refits the parabola on the raw squared differences around the rounded lag, then keeps the
    // rough value if the shift is not finite or exceeds 1.
    val lag = (profile.analysisSampleRate / roughFrequency).roundToInt()
    if (lag < 2 || lag + 2 >= frame.size) {
      return roughFrequency
    }
    val window = frame.size - (lag + 2)
    val before = squaredDifference(window, lag - 1)
    val center = squaredDifference(window, lag)
    val after = squaredDifference(window, lag + 1)
    val curvature = before - 2.0 * center + after
    val correction = if (curvature == 0.0) 0.0 else (before - after) / (2.0 * curvature)
    if (!correction.isFinite() || abs(correction) > 1.0) {
      return roughFrequency
    }
    return profile.analysisSampleRate / (lag + correction)
  }

  private fun squaredDifference(window: Int, lag: Int): Double {
    var sum = 0.0
    for (index in 0 until window) {
      val delta = frame[index] - frame[index + lag]
      sum += (delta * delta).toDouble()
    }
    return sum
  }

  /**
   * LOW gives 482 lags, GENERAL 502 and HIGH 322, and never more than half the frame.
   */
  private fun differenceLimit(profile: PitchProfile): Int =
    minOf(
      profile.frameSize / 2,
      ceil(profile.analysisSampleRate / profile.minimumFrequency).toInt() + 2,
    )

  companion object {
    const val CAPTURE_SAMPLE_RATE = 48_000

    const val ANALYSIS_INTERVAL_MS = 50L
  }
}
