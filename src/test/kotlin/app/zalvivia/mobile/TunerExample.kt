/*
 * Plays a WAV file into the pitch module through Robolectric's AudioRecord shadow, and prints
 * every event and every latest-mode take. Optional system properties profile, deliveryMode,
 * threshold and minimumRms become start options. While audio remains and the module runs, the main
 * looper is idled in a loop.
 */
package app.zalvivia.mobile

import android.Manifest
import android.os.Looper
import expo.modules.kotlin.exception.CodedException
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/**
 * The README's start: the app on Robolectric with a WAV file as its microphone, and this class as
 * its JavaScript side. Run with `mvn -q test -Dtest=TunerExample -Dwav=tone.wav`; the plain test
 * run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class TunerExample {
  @Volatile private var position = 0

  @Test
  fun play() {
    val path = System.getProperty("wav")
    val samples = path?.let { readWav(File(it)) }
    if (samples == null) {
      println("Give a 16-bit mono 48 kHz PCM WAV file with -Dwav=FILE (got: $path).")
      return
    }
    Robolectric.buildActivity(MainActivity::class.java).setup()
    val app = RuntimeEnvironment.getApplication() as MainApplication
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    ShadowAudioRecord.setSourceProvider {
      object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
          // Returns at most what remains: a read for 960 with 500 left copies 500, and once the
          // file is used up every read returns 0.
          val count = minOf(size, samples.size - position)
          if (count <= 0) return 0
          samples.copyInto(data, offset, position, position + count)
          position += count
          // The clock runs with the audio, so analyses fall due as on a phone.
          ShadowSystemClock.advanceBy(Duration.ofNanos(count * 1_000_000_000L / 48_000))
          return count
        }
      }
    }

    val pitch = app.reactHost.module("ZalviviaPitch")
    pitch.addListener("onPitch") { println("onPitch $it") }
    pitch.addListener("onError") { println("onError $it") }
    pitch.addListener("onPitchAvailable") {
      println("onPitchAvailable $it")
      println("takeLatestPitch ${pitch.call("takeLatestPitch", it["session"])}")
    }
    val options = listOf("profile", "deliveryMode").mapNotNull { key ->
      System.getProperty(key)?.let { key to it }
    } + listOf("threshold", "minimumRms").mapNotNull { key ->
      System.getProperty(key)?.let { key to it.toDouble() }
    }
    try {
      pitch.call("start", options.toMap())
      while (position < samples.size && pitch.call("isRunning") == true) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(2)
      }
      // A last wait and idle give work from the final reads time to finish and reach the listeners
      // before stop.
      Thread.sleep(50)
      shadowOf(Looper.getMainLooper()).idle()
    } catch (error: CodedException) {
      println("start failed: ${error.message}")
    }
    pitch.call("stop")
    println("isRunning ${pitch.call("isRunning")}")
  }

  /** The samples of a 16-bit mono 48 kHz PCM WAV file, or null for any other file. */
  private fun readWav(file: File): ShortArray? {
    if (!file.isFile) return null
    val bytes = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
    if (bytes.limit() < 12 || String(bytes.array(), 0, 4) != "RIFF" || String(bytes.array(), 8, 4) != "WAVE") {
      return null
    }
    var pcm = false
    // Chunks follow the 12-byte RIFF header; each is an id and a little-endian size, then its
    // body.
    var at = 12
    while (at + 8 <= bytes.limit()) {
      val size = bytes.getInt(at + 4)
      val body = at + 8
      // fmt must give format 1, one channel, 48000 Hz and 16 bits. A data chunk is read only if
      // such a fmt came first, and its size is cut to the bytes present.
      when (String(bytes.array(), at, 4)) {
        "fmt " -> pcm = bytes.getShort(body) == 1.toShort() && bytes.getShort(body + 2) == 1.toShort() &&
          bytes.getInt(body + 4) == 48_000 && bytes.getShort(body + 14) == 16.toShort()
        "data" -> return if (pcm) ShortArray(minOf(size, bytes.limit() - body) / 2) { bytes.getShort(body + 2 * it) } else null
      }
      // An odd size skips a pad byte: a 5-byte chunk at 12 puts the next one at 12 + 8 + 5 + 1 =
      // 26.
      at = body + size + (size and 1)
    }
    return null
  }
}
