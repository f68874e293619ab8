/*
 * Keeps a call's audio in communication mode while it is started, playing through the loudspeaker
 * and switching to the earpiece while the proximity sensor reports something near. start saves the
 * prior mode and speakerphone state, then routes to the speaker and registers for sensor events.
 * stop unregisters the listener, clears the chosen communication device on API 31 and above, and
 * restores the saved state. The active flag turns repeated start or stop calls into no-ops and
 * makes sensor events that arrive after stop do nothing. On older versions, routing relies only on
 * the speakerphone flag.
 */
package app.dratania.audio

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

class CallAudioRouteController(context: Context) : SensorEventListener {
  private val appContext = context.applicationContext
  private val sensorManager = appContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
  private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private val proximitySensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)

  private var active = false
  private var originalMode = AudioManager.MODE_NORMAL
  private var originalSpeakerphone = false

  fun start() {
    if (active) return
    active = true
    // These values are saved before anything is changed so that stop can restore them. The early
    // return on a second start keeps them from being overwritten with this controller's own
    // settings.
    originalMode = audioManager.mode
    @Suppress("DEPRECATION")
    originalSpeakerphone = audioManager.isSpeakerphoneOn

    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
    routeToSpeaker()
    // Without a proximity sensor, the call stays on the loudspeaker until stop.
    proximitySensor?.let { sensor ->
      sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
    }
  }

  fun stop() {
    if (!active) return
    sensorManager.unregisterListener(this)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // This undoes the device picked by routeToDevice before the older flag and mode are
      // restored. runCatching keeps a failure here from skipping that restore.
      runCatching { audioManager.clearCommunicationDevice() }
    }
    @Suppress("DEPRECATION")
    audioManager.isSpeakerphoneOn = originalSpeakerphone
    audioManager.mode = originalMode
    active = false
  }

  override fun onSensorChanged(event: SensorEvent) {
    if (!active || event.sensor.type != Sensor.TYPE_PROXIMITY) return
    // A missing reading falls back to maximumRange, which counts as far. For example, with a
    // maximum of 5, a reading of 0 routes to the earpiece and a reading of 5 routes to the
    // speaker.
    val distance = event.values.firstOrNull() ?: event.sensor.maximumRange
    if (distance < event.sensor.maximumRange) {
      routeToEarpiece()
    } else {
      routeToSpeaker()
    }
  }

  override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

  private fun routeToEarpiece() {
    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      routeToDevice(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
    }
    @Suppress("DEPRECATION")
    audioManager.isSpeakerphoneOn = false
  }

  private fun routeToSpeaker() {
    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      routeToDevice(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
    }
    @Suppress("DEPRECATION")
    audioManager.isSpeakerphoneOn = true
  }

  private fun routeToDevice(type: Int) {
    // This guard keeps the API 31 calls below from running on older versions, whatever the caller
    // checked.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
    // If no device of the requested type is available, nothing is set here and only the
    // speakerphone flag takes effect.
    audioManager.availableCommunicationDevices
      .firstOrNull { device -> device.type == type }
      ?.let { device ->
        runCatching { audioManager.setCommunicationDevice(device) }
      }
  }
}
