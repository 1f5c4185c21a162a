/*
 * Exposes microphone pitch detection to JavaScript as an Expo module. start opens a 16-bit mono
 * AudioRecord and hands it to a background thread, which feeds samples into a NativePitchDetector
 * and publishes results to a mailbox keyed by session. Each start and stop resets the mailbox, and
 * results, posted events and takeLatestPitch calls are checked against the current session, so a
 * replaced capture is ignored. In "latest" mode the main thread only signals that a pitch is
 * available and JavaScript pulls it with takeLatestPitch; otherwise the main thread takes the
 * pitch and sends it as a full event.
 */
package app.zalvivia.pitch

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import androidx.core.content.ContextCompat
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

class ZalviviaPitchModule : Module() {
    private var audioRecord: AudioRecord? = null
    private var recordingThread: Thread? = null
    /**
     * The capture thread, main-thread posts and isRunning read this without the lock; it is
     * cleared by stopCapture, or by the capture thread's exit if its session is still current.
     */
    private val running = AtomicBoolean(false)
    private val pitchMailbox = NativePitchMailbox()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val recorderLock = Any()
    /**
     * Replaced on each start; updateSettings reconfigures this field, which is the same instance
     * the running capture thread was given.
     */
    private var detector = NativePitchDetector(
        profileName = "general",
        threshold = 0.15,
        minimumRms = 0.0028,
    )

    override fun definition() = ModuleDefinition {
        Name("ZalviviaPitch")

        Events(PITCH_EVENT, PITCH_AVAILABLE_EVENT, ERROR_EVENT)

        AsyncFunction("start") { options: Map<String, Any?> ->
            startCapture(options)
        }

        AsyncFunction("updateSettings") { options: Map<String, Any?> ->
            detector.configure(
                profileName = options.string("profile", "general"),
                threshold = options.number("threshold", 0.15),
                minimumRms = options.number("minimumRms", 0.0028),
            )
        }

        AsyncFunction("stop") {
            stopCapture()
        }

        Function("isRunning") {
            running.get()
        }

        // Returns null while stopped; otherwise the mailbox returns the pitch for this session,
        // with its age measured against elapsedRealtime, or null.
        Function("takeLatestPitch") { session: Long ->
            if (!running.get()) {
                return@Function null
            }

            pitchMailbox.take(
                session,
                SystemClock.elapsedRealtime(),
            )?.toPayload()
        }

        // Capture ends whenever the app goes to the background, so JavaScript must call start
        // again afterwards.
        OnActivityEntersBackground {
            stopCapture()
        }

        OnDestroy {
            stopCapture()
        }
    }

    private fun startCapture(options: Map<String, Any?>) {
        val context = appContext.reactContext
            ?: throw PitchRecorderException("Audio context is unavailable.")

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            throw PitchPermissionException()
        }

        // Any previous capture is torn down first, so only one recorder and thread exist at a
        // time.
        stopCapture()

        val nextDetector = NativePitchDetector(
            profileName = options.string("profile", "general"),
            threshold = options.number("threshold", 0.15),
            minimumRms = options.number("minimumRms", 0.0028),
        )
        detector = nextDetector
        // Any deliveryMode other than "latest", including a missing one, selects push mode with
        // full pitch events.
        val latestDelivery = options.string("deliveryMode", "legacy") == "latest"
        val minimumBufferSize = AudioRecord.getMinBufferSize(
            NativePitchDetector.CAPTURE_SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // getMinBufferSize returns zero or a negative error code when this format is unsupported.
        if (minimumBufferSize <= 0) {
            throw PitchRecorderException("This device does not support tuner microphone capture.")
        }

        val capturePlan = NativeCapturePlan(minimumBufferSize)
        val nextAudioRecord =
            AudioRecord(
                MediaRecorder.AudioSource.MIC,
                NativePitchDetector.CAPTURE_SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                capturePlan.bufferCapacityBytes,
            )

        // Each failure path releases the recorder here because it is not yet stored in
        // audioRecord, so stopCapture could not free it.
        if (nextAudioRecord.state != AudioRecord.STATE_INITIALIZED) {
            nextAudioRecord.release()
            throw PitchRecorderException("The tuner microphone could not be initialized.")
        }

        try {
            nextAudioRecord.startRecording()
        } catch (error: Exception) {
            nextAudioRecord.release()
            throw PitchRecorderException(error.message ?: "The tuner microphone could not be started.")
        }

        if (nextAudioRecord.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            nextAudioRecord.release()
            throw PitchRecorderException("The tuner microphone did not begin recording.")
        }

        // Done under the lock so stopCapture and an exiting capture thread see the recorder,
        // session and thread change together; the session from this reset is what the new thread
        // checks against.
        synchronized(recorderLock) {
            audioRecord = nextAudioRecord
            val session = pitchMailbox.reset()
            running.set(true)
            recordingThread =
                thread(
                    name = "ZalviviaPitchCapture",
                    start = true,
                ) {
                    captureLoop(
                        recorder = nextAudioRecord,
                        readSamples = capturePlan.readSamples,
                        captureDetector = nextDetector,
                        session = session,
                        latestDelivery = latestDelivery,
                    )
                }
        }
    }

    private fun captureLoop(
        recorder: AudioRecord,
        readSamples: Int,
        captureDetector: NativePitchDetector,
        session: Long,
        latestDelivery: Boolean,
    ) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)

        val buffer = ShortArray(readSamples)

        try {
            // Stops as soon as capture is cancelled or a newer session replaces this one.
            while (running.get() && pitchMailbox.isCurrent(session) && !Thread.currentThread().isInterrupted) {
                // Blocks until a buffer's worth of shorts arrives; stopCapture calls stop and
                // interrupt to try to end the wait.
                val read = recorder.read(buffer, 0, buffer.size, AudioRecord.READ_BLOCKING)
                // Rechecked after the blocking read because a stop or restart may have happened
                // while waiting, and that buffer must not be analyzed.
                if (!running.get() || !pitchMailbox.isCurrent(session)) {
                    break
                }

                when {
                    read > 0 -> {
                        captureDetector.accept(buffer, read)
                        val pitch =
                            captureDetector.analyzeIfDue(
                                SystemClock.elapsedRealtime(),
                            )
                        if (pitch != null) {
                            queuePitchEvent(
                                result = pitch,
                                session = session,
                                latestDelivery = latestDelivery,
                            )
                        }
                    }

                    // A negative count is an AudioRecord error code and is reported only if
                    // capture wasn't stopped on purpose; a zero read just loops again.
                    read < 0 && running.get() -> {
                        queueErrorEvent("Microphone capture failed ($read).", session)
                        break
                    }
                }
            }
        } catch (error: Exception) {
            if (running.get()) {
                queueErrorEvent(
                    message = error.message ?: "Microphone capture stopped unexpectedly.",
                    session = session,
                )
            }
        } finally {
            // Only the current session may clear running, so a replaced thread exiting late cannot
            // mark a newer capture as stopped.
            synchronized(recorderLock) {
                if (pitchMailbox.isCurrent(session)) {
                    running.set(false)
                }
            }
        }
    }

    private fun queuePitchEvent(
        result: NativePitchResult,
        session: Long,
        latestDelivery: Boolean,
    ) {
        // If the mailbox does not accept the result, nothing is posted to the main thread.
        if (!pitchMailbox.publish(session, result)) {
            return
        }

        mainHandler.post {
            // Rechecked on the main thread because a stop or restart can run between publish and
            // this post.
            if (!running.get() || !pitchMailbox.isCurrent(session)) {
                return@post
            }

            if (latestDelivery) {
                sendEvent(
                    PITCH_AVAILABLE_EVENT,
                    mapOf("session" to session),
                )
            } else {
                // In push mode the main thread takes the pitch itself; if take yields null, no
                // event is sent.
                pitchMailbox
                    .take(
                        session,
                        SystemClock.elapsedRealtime(),
                    )
                    ?.let { delivery ->
                        sendEvent(
                            PITCH_EVENT,
                            delivery.toPayload(),
                        )
                    }
            }
        }
    }

    /**
     * detected is derived from frequency being non-null, so a result with rms but no frequency
     * reports detected as false.
     */
    private fun NativePitchDelivery.toPayload(): Map<String, Any?> {
        return mapOf(
            "detected" to (result.frequency != null),
            "frequency" to result.frequency,
            "confidence" to result.confidence,
            "rms" to result.rms,
            "clipping" to result.clipping,
            "timestamp" to result.timestamp,
            "ageMs" to ageMs,
        )
    }

    private fun queueErrorEvent(
        message: String,
        session: Long,
    ) {
        mainHandler.post {
            // Errors from a stopped or replaced session are dropped.
            if (!pitchMailbox.isCurrent(session)) {
                return@post
            }
            sendEvent(ERROR_EVENT, mapOf("message" to message))
        }
    }

    /**
     * The lock only covers swapping out the state; stop, interrupt, join and release happen
     * outside it, so the capture thread's finally block, which takes the same lock, can finish.
     */
    private fun stopCapture() {
        val recorder: AudioRecord?
        val thread: Thread?

        synchronized(recorderLock) {
            running.set(false)
            pitchMailbox.reset()
            recorder = audioRecord
            thread = recordingThread
            audioRecord = null
            recordingThread = null
        }

        try {
            recorder?.stop()
        } catch (_: Exception) {
            // Stopping makes a best effort to unblock a pending read.
        }

        thread?.interrupt()

        // Skips the join when running on the capture thread itself, which would otherwise wait on
        // its own exit.
        if (thread !== Thread.currentThread()) {
            try {
                // Waits at most 500 ms; the recorder is released below even if the thread has not
                // exited yet.
                thread?.join(500)
            } catch (_: InterruptedException) {
                // Restores the interrupt flag that catching InterruptedException cleared.
                Thread.currentThread().interrupt()
            }
        }

        recorder?.release()
    }

    private fun Map<String, Any?>.number(
        key: String,
        fallback: Double,
    ): Double {
        // Any Number type is widened to Double; a missing key or non-number value yields the
        // fallback.
        return (this[key] as? Number)?.toDouble() ?: fallback
    }

    private fun Map<String, Any?>.string(
        key: String,
        fallback: String,
    ): String {
        return this[key] as? String ?: fallback
    }

    companion object {
        private const val PITCH_EVENT = "onPitch"
        private const val PITCH_AVAILABLE_EVENT = "onPitchAvailable"
        private const val ERROR_EVENT = "onError"
    }
}
