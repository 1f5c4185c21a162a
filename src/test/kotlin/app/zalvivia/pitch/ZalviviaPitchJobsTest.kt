/*
 * Robolectric tests that use ZalviviaPitch as JavaScript would, through call and addListener on
 * the host's module. A shadow microphone plays a 440 Hz sine at 48 kHz. Every event lands in
 * events, and eventually idles the main looper until a match turns up or ten seconds of wall time
 * pass.
 */
package app.zalvivia.pitch

import android.Manifest
import android.media.AudioRecord
import android.os.Looper
import app.zalvivia.mobile.MainActivity
import app.zalvivia.mobile.MainApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin

/** Jobs 4 to 10, as the app's JavaScript reaches ZalviviaPitch through the React host. */
@RunWith(RobolectricTestRunner::class)
class ZalviviaPitchJobsTest {
  private val app get() = RuntimeEnvironment.getApplication() as MainApplication
  /**
   * Built with the test instance and before pitch, so the host has started and the module exists
   * when pitch looks it up.
   */
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val pitch = app.reactHost.module("ZalviviaPitch")
  private val events = mutableListOf<Pair<String, Map<String, Any?>>>()
  /**
   * Set by the source provider when an AudioRecord is built, so tests can check its state
   * afterwards.
   */
  @Volatile private var recorder: AudioRecord? = null
  /** A negative value is returned by each read as its error code. */
  @Volatile private var readResult = 0
  @Volatile private var amplitude = 0.5

  @Before
  fun listen() {
    for (event in listOf("onPitch", "onPitchAvailable", "onError")) {
      pitch.addListener(event) { events += event to it }
    }
    // Phase carries over between reads, so the sine has no jump at block edges.
    var phase = 0.0
    ShadowAudioRecord.setSourceProvider { record ->
      recorder = record
      object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
          if (readResult < 0) return readResult
          for (index in offset until offset + size) {
            data[index] = (amplitude * 32767 * sin(phase)).toInt().toShort()
            phase += 2 * PI * 440.0 / 48_000
          }
          // The clock runs with the audio, so analyses fall due as on a phone.
          ShadowSystemClock.advanceBy(Duration.ofMillis(size * 1000L / 48_000))
          Thread.sleep(1)
          return size
        }
      }
    }
  }

  @After
  fun stop() {
    pitch.call("stop")
    ShadowAudioRecord.clearSource()
  }

  private fun start(vararg options: Pair<String, Any?>) {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    pitch.call("start", mapOf(*options))
  }

  private fun <T : Any> eventually(what: String, find: () -> T?): T {
    val deadline = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle()
      find()?.let { return it }
      Thread.sleep(5)
    }
    throw AssertionError("no $what")
  }

  /**
   * Gives the body of the first matching event since the last clear, so an event from earlier in
   * the test can satisfy a later await.
   */
  private fun await(event: String, accept: (Map<String, Any?>) -> Boolean = { true }) =
    eventually(event) { events.toList().firstOrNull { it.first == event && accept(it.second) }?.second }

  @Test
  fun startNeedsPermissionThenRecordsFromTheMicrophone() {
    try {
      pitch.call("start", emptyMap<String, Any?>())
      fail("started without permission")
    } catch (expected: PitchPermissionException) {
      assertEquals("Microphone permission is required.", expected.message)
    }
    assertEquals(false, pitch.call("isRunning"))
    start()
    assertEquals(true, pitch.call("isRunning"))
    // The recorder may not exist yet when start returns, so it is polled.
    val record = eventually("recorder") { recorder }
    assertEquals(AudioRecord.RECORDSTATE_RECORDING, record.recordingState)
    assertEquals(48_000, record.sampleRate)
  }

  @Test
  fun detectionReportsTheToneAndNothingBelowMinimumRms() {
    start("profile" to "general")
    val tone = await("onPitch")
    assertEquals(440.0, tone["frequency"] as Double, 1.0)
    assertTrue(tone["confidence"] as Double > 0.9)
    amplitude = 0.001
    // The filter is needed because the loud results from before the change are still in events.
    val quiet = await("onPitch") { it["detected"] == false }
    assertNull(quiet["frequency"])
    assertTrue(quiet["rms"] as Double > 0.0)
  }

  @Test
  fun pushDeliverySendsEachResultWithItsFields() {
    start()
    val result = await("onPitch")
    assertEquals(
      setOf("detected", "frequency", "confidence", "rms", "clipping", "timestamp", "ageMs"),
      result.keys,
    )
    assertEquals(true, result["detected"])
    assertEquals(false, result["clipping"])
    assertTrue(events.none { it.first == "onPitchAvailable" })
  }

  @Test
  fun latestDeliveryWakesThenHandsTheNewestResultToItsSessionOnly() {
    start("deliveryMode" to "latest")
    val session = await("onPitchAvailable")["session"] as Long
    assertTrue(events.none { it.first == "onPitch" })
    // session − 1 is not the current session and gets null; after stop, even the current session
    // gets null.
    assertNull(pitch.call("takeLatestPitch", session - 1))
    @Suppress("UNCHECKED_CAST")
    val latest = pitch.call("takeLatestPitch", session) as Map<String, Any?>
    assertEquals(440.0, latest["frequency"] as Double, 1.0)
    pitch.call("stop")
    assertNull(pitch.call("takeLatestPitch", session))
  }

  @Test
  fun liveSettingsReachTheRunningDetector() {
    start()
    await("onPitch")
    pitch.call("updateSettings", mapOf("minimumRms" to 0.9))
    // An RMS above 0.3 shows that the 0.5-amplitude tone (≈ 0.354) is still measured while the 0.9
    // floor blocks detection.
    assertTrue(await("onPitch") { it["detected"] == false }["rms"] as Double > 0.3)
  }

  @Test
  fun stopEndsCaptureFromJsTheBackgroundAndDestroy() {
    start()
    await("onPitch")
    pitch.call("stop")
    assertEquals(false, pitch.call("isRunning"))
    // stop releases the recorder, which leaves it STATE_UNINITIALIZED.
    assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder!!.state)
    events.clear()
    // A wait and an idle after clearing show that nothing from the stopped capture is still on its
    // way.
    Thread.sleep(100)
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(events.isEmpty())

    start()
    // Pausing the activity reaches the module's background hook, and destroying the host reaches
    // its OnDestroy; both end capture.
    activity.pause()
    assertEquals(false, pitch.call("isRunning"))

    start()
    app.reactHost.destroy()
    assertEquals(false, pitch.call("isRunning"))
  }

  @Test
  fun captureErrorReachesTheCurrentSessionOnly() {
    readResult = AudioRecord.ERROR_INVALID_OPERATION
    start()
    // ERROR_INVALID_OPERATION is −3, the code that the message carries.
    assertEquals("Microphone capture failed (-3).", await("onError")["message"])

    events.clear()
    // readResult is still negative, so this capture fails too. Nothing is idled until after stop,
    // and its error must then stay undelivered.
    start()
    Thread.sleep(200)
    pitch.call("stop")
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(events.isEmpty())
  }
}
