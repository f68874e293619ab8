/*
 * Records push-to-talk clips from the microphone into memory as 16 kHz mono 16-bit PCM and plays
 * such clips back, along with short tone cues. startRecording opens a recorder and starts a daemon
 * thread that copies each read into a byte stream until the recording flag clears or the
 * ten-second cap is reached. stopRecording clears the flag, stops the recorder, waits briefly for
 * the thread, releases the recorder and returns the bytes. The volatile recording flag is the
 * signal between the caller and the recording thread. Playback and tones each run on their own
 * daemon thread, so the caller is not kept waiting while audio plays.
 */
package app.dratania.audio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.ToneGenerator
import java.io.ByteArrayOutputStream
import kotlin.concurrent.thread
import kotlin.math.max
import kotlin.math.min

class PushToTalkAudio(private val context: Context) {
  private val sampleRate = 16_000
  private val channelIn = AudioFormat.CHANNEL_IN_MONO
  private val channelOut = AudioFormat.CHANNEL_OUT_MONO
  private val encoding = AudioFormat.ENCODING_PCM_16BIT
  /**
   * 16,000 samples per second × 2 bytes × 10 s gives 320,000 bytes, the most one clip can hold.
   */
  private val maxRecordingBytes = sampleRate * 2 * 10
  private var recorder: AudioRecord? = null
  private var recordedBytes: ByteArrayOutputStream? = null
  @Volatile private var recording = false
  private var recordingThread: Thread? = null

  val isRecording: Boolean
    get() = recording

  fun startRecording(): Boolean {
    if (recording || !hasMicrophonePermission()) return false
    val minSize = AudioRecord.getMinBufferSize(sampleRate, channelIn, encoding)
    if (minSize <= 0) return false
    // The buffer holds at least sampleRate bytes, which is half a second at 32,000 bytes per
    // second, or the platform minimum if that is larger.
    val bufferSize = max(minSize, sampleRate)
    val nextRecorder = createRecorder(bufferSize) ?: return false
    if (nextRecorder.state != AudioRecord.STATE_INITIALIZED) return false
    val stream = ByteArrayOutputStream(maxRecordingBytes)
    recorder = nextRecorder
    recordedBytes = stream
    // The flag is set before the thread starts, so the loop sees true on its first check.
    recording = true
    // beep sleeps about 150 ms on the calling thread.
    beep()

    recordingThread = thread(name = "dratania-ptt-recorder", start = true, isDaemon = true) {
      val buffer = ByteArray(minSize)
      runCatching {
        nextRecorder.startRecording()
        while (recording && stream.size() < maxRecordingBytes) {
          val read = nextRecorder.read(buffer, 0, buffer.size)
          if (read > 0) {
            // min trims the last chunk so the stream never passes the cap. For example, with
            // 319,000 bytes stored, a read of 2,000 bytes writes only 1,000.
            stream.write(buffer, 0, min(read, maxRecordingBytes - stream.size()))
          }
        }
      }
    }
    return true
  }

  fun stopRecording(): ByteArray {
    // This also returns an empty array when nothing was captured, so the two cases look the same
    // to the caller.
    if (!recording) return ByteArray(0)
    recording = false
    // Stopping the recorder before the join lets a pending read return, so the thread can see the
    // cleared flag.
    recorder?.let { active -> runCatching { active.stop() } }
    // The wait is bounded at 700 ms, so the caller is never blocked longer than that here.
    recordingThread?.join(700)
    recordingThread = null
    recorder?.release()
    recorder = null
    beep()
    val bytes = recordedBytes?.toByteArray() ?: ByteArray(0)
    recordedBytes = null
    return bytes
  }

  fun playPcm16(bytes: ByteArray, volume: Float) {
    if (bytes.isEmpty()) return
    // The caller's array is zeroed as soon as this returns. The thread works on the copy and
    // zeroes it after playback.
    val safeBytes = bytes.copyOf()
    bytes.fill(0)
    thread(name = "dratania-ptt-player", start = true, isDaemon = true) {
      // The buffer is at least as large as the clip, so the whole clip fits into the single write
      // below.
      val bufferSize = max(
        AudioTrack.getMinBufferSize(sampleRate, channelOut, encoding),
        safeBytes.size,
      )
      val track = AudioTrack.Builder()
        .setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build(),
        )
        .setAudioFormat(
          AudioFormat.Builder()
            .setSampleRate(sampleRate)
            .setEncoding(encoding)
            .setChannelMask(channelOut)
            .build(),
        )
        .setBufferSizeInBytes(bufferSize)
        .setTransferMode(AudioTrack.MODE_STREAM)
        .build()
      runCatching {
        // The volume is clamped, so 0 plays at 0.2 and 1.5 plays at 1.
        track.setVolume(volume.coerceIn(0.2f, 1f))
        track.play()
        track.write(safeBytes, 0, safeBytes.size, AudioTrack.WRITE_BLOCKING)
        // A blocking write returns once the data is queued, not once it has played. The sleep
        // covers the clip's length plus 180 ms so the end is heard before stop.
        Thread.sleep(playbackDurationMillis(safeBytes.size))
        track.stop()
      }
      track.release()
      safeBytes.fill(0)
    }
  }

  fun playIncomingCallTone() {
    thread(name = "dratania-ptt-incoming-tone", start = true, isDaemon = true) {
      runCatching {
        val tone = ToneGenerator(
          AudioManager.STREAM_MUSIC,
          80,
        )
        // This plays three 180 ms beeps started 340 ms apart, about one second in all.
        repeat(3) {
          tone.startTone(ToneGenerator.TONE_PROP_BEEP, 180)
          Thread.sleep(340)
        }
        tone.release()
      }
    }
  }

  private fun hasMicrophonePermission(): Boolean {
    return context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
      PackageManager.PERMISSION_GRANTED
  }

  private fun createRecorder(bufferSize: Int): AudioRecord? {
    // VOICE_COMMUNICATION is tried first, then plain MIC. A candidate that fails to initialize is
    // released before the next source is tried.
    val sources = intArrayOf(MediaRecorder.AudioSource.VOICE_COMMUNICATION, MediaRecorder.AudioSource.MIC)
    for (source in sources) {
      val candidate = try {
        AudioRecord(source, sampleRate, channelIn, encoding, bufferSize)
      } catch (_: SecurityException) {
        // A SecurityException ends the search at once. An IllegalArgumentException only moves on
        // to the next source.
        return null
      } catch (_: IllegalArgumentException) {
        null
      }
      if (candidate?.state == AudioRecord.STATE_INITIALIZED) return candidate
      candidate?.release()
    }
    return null
  }

  private fun beep() {
    runCatching {
      val tone = ToneGenerator(AudioManager.STREAM_MUSIC, 65)
      tone.startTone(ToneGenerator.TONE_PROP_BEEP, 120)
      // startTone returns at once; releasing before the tone ends would cut it off.
      Thread.sleep(150)
      tone.release()
    }
  }

  private fun playbackDurationMillis(byteCount: Int): Long {
    val samples = byteCount / 2.0
    // For example, 32,000 bytes gives 16,000 samples, which is 1,000 ms, plus 180 ms for 1,180 ms.
    return ((samples / sampleRate) * 1000.0).toLong() + 180L
  }
}
