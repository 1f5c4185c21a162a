/*
 * Plain JUnit checks of the pitch core. They cover a detector fed synthetic tones through accept
 * and analyzeIfDue at explicit millisecond times, the mailbox that hands results to latest-mode
 * sessions, the capture buffer size rule and profile lookup.
 */
package app.zalvivia.pitch

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI
import kotlin.math.sin

class PitchRulesTest {
  /**
   * A 48 kHz sine as 16-bit samples; amplitude 0.5 peaks near 16383 and has an RMS of 0.5/√2 ≈
   * 0.354 of full scale.
   */
  private fun tone(frequency: Double, amplitude: Double = 0.5, count: Int = 8192) =
    ShortArray(count) { (amplitude * 32767 * sin(2 * PI * frequency * it / 48_000)).toInt().toShort() }

  private fun detector(profile: String, minimumRms: Double = 0.0028) =
    NativePitchDetector(profileName = profile, threshold = 0.15, minimumRms = minimumRms)

  private fun NativePitchDetector.hear(samples: ShortArray, nowMs: Long = 0L): NativePitchResult? {
    accept(samples, samples.size)
    return analyzeIfDue(nowMs)
  }

  @Test
  fun eachProfileFindsAToneInItsRange() {
    for ((profile, frequency) in listOf("low" to 82.4, "general" to 440.0, "high" to 3000.0)) {
      val result = detector(profile).hear(tone(frequency))!!
      assertEquals(profile, frequency, result.frequency!!, frequency * 0.005)
      assertTrue(profile, result.confidence > 0.9)
    }
  }

  @Test
  fun quietOrOutOfRangeAudioIsNotDetectedButStillMeasured() {
    val quiet = detector("general").hear(tone(440.0, amplitude = 0.002))!!
    assertNull(quiet.frequency)
    assertEquals(0.0, quiet.confidence, 0.0)
    // RMS is still reported when nothing is detected: 0.002/√2 ≈ 0.0014, which is under the 0.0028
    // floor.
    assertEquals(0.002 / Math.sqrt(2.0), quiet.rms, 0.0002)

    val tooHigh = detector("low").hear(tone(1000.0))!!
    assertNull(tooHigh.frequency)
    assertEquals(0.5 / Math.sqrt(2.0), tooHigh.rms, 0.01)

    val clipped = detector("general").hear(tone(440.0, amplitude = 1.0))!!
    assertTrue(clipped.clipping)
    assertFalse(detector("general").hear(tone(440.0))!!.clipping)
  }

  @Test
  fun analysisWaitsForAFullFrameAndTheInterval() {
    val detector = detector("low")
    // The frame fills at 8192 samples: 8188 gives no analysis, and four more give one.
    assertNull(detector.hear(tone(110.0, count = 8188)))
    assertNotNull(detector.hear(tone(110.0, count = 4), nowMs = 0L))
    // With the last analysis at 0, the next one is due at exactly ANALYSIS_INTERVAL_MS, not a
    // millisecond before.
    assertNull(detector.analyzeIfDue(NativePitchDetector.ANALYSIS_INTERVAL_MS - 1))
    assertNotNull(detector.analyzeIfDue(NativePitchDetector.ANALYSIS_INTERVAL_MS))
  }

  @Test
  fun onlyAProfileChangeClearsBufferedAudio() {
    val detector = detector("general")
    detector.accept(tone(440.0), 8192)
    detector.configure(profileName = "general", threshold = 0.3, minimumRms = 0.9)
    // Keeping the same profile keeps the buffered tone, so the new 0.9 floor applies to it and
    // nothing is detected.
    assertNull(detector.analyzeIfDue(0L)!!.frequency)
    detector.configure(profileName = "high", threshold = 0.15, minimumRms = 0.0)
    // Changing to high empties the buffer; after that, 2048 fresh samples give a high-profile
    // result.
    assertNull(detector.analyzeIfDue(100L))
    assertEquals(440.0, detector.hear(tone(440.0, count = 2048), 200L)!!.frequency!!, 2.0)
  }

  @Test
  fun mailboxServesOnlyTheCurrentSessionAndWakesOncePerTake() {
    val mailbox = NativePitchMailbox()
    val result = NativePitchResult(440.0, 0.9, 0.3, false, timestamp = 1_000L)
    val old = mailbox.reset()
    val session = mailbox.reset()
    assertFalse(mailbox.isCurrent(old))
    assertFalse(mailbox.publish(old, result))
    assertTrue(mailbox.publish(session, result))
    // A second publish before any take returns false but still replaces the result, as the 441 Hz
    // take shows.
    assertFalse(mailbox.publish(session, result.copy(frequency = 441.0)))
    assertNull(mailbox.take(old, 1_000L))
    // ageMs is the take time minus the timestamp: 1025 − 1000 = 25.
    assertEquals(NativePitchDelivery(result.copy(frequency = 441.0), 25L), mailbox.take(session, 1_025L))
    assertNull(mailbox.take(session, 1_030L))
    assertTrue(mailbox.publish(session, result))
    // A take time earlier than the timestamp gives an age of 0 rather than −100.
    assertEquals(0L, mailbox.take(session, 900L)!!.ageMs)
  }

  @Test
  fun captureBufferIsTwiceTheLargerOfTheMinimumAndEightReads() {
    assertEquals(7680, NativeCapturePlan(1024).bufferCapacityBytes)
    assertEquals(48_000, NativeCapturePlan(24_000).bufferCapacityBytes)
  }

  @Test
  fun unknownProfileNamesFallBackToGeneral() {
    assertEquals(PitchProfile.LOW, PitchProfile.from("low"))
    assertEquals(PitchProfile.HIGH, PitchProfile.from("high"))
    assertEquals(PitchProfile.GENERAL, PitchProfile.from("High"))
    assertEquals(PitchProfile.GENERAL, PitchProfile.from(""))
  }
}
