/*
 * Drives one call session end to end through the UI against a TestPeer. The app places a call and
 * the peer accepts it by session ID. Proximity routing, hold-to-talk, volume-key talk, incoming
 * playback, hangup and an incoming invite are then checked in sequence. Each block relies on the
 * state the one before it left, so the order of the blocks matters. Shadow audio and sensor hooks
 * are installed before launch: the fake microphone counts its reads, and the speaker listener
 * records the bytes and the track's left volume for later asserts.
 */
package app.dratania

import android.Manifest
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.view.KeyEvent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import app.dratania.AppHarness.hasNode
import app.dratania.ui.IncomingEvent
import app.dratania.ui.appStrings
import app.dratania.ui.callCommandPayload
import app.dratania.ui.compactContactId
import app.dratania.ui.textMessagePayload
import app.dratania.ui.voicePayload
import java.io.ByteArrayOutputStream
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowSensor
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CallTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val strings = appStrings("ru")

    @Before fun host() = AppHarness.installHost()

    /**
     * Matches the text only inside a dialog, so a node with the same label elsewhere on screen is
     * not clicked.
     */
    private fun clickInDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()

    @Test
    fun callPushToTalkPlaybackHangupAndIncomingAccept() {
        val account = AppHarness.seedRegisteredDevice()
        // Speaker volume 0.5 is stored before launch, and the playback block expects exactly this
        // value back from the track.
        SettingsStore(AppHarness.context).writeSpeakerVolume(0.5f)
        // The record permission is granted before launch so that hold-to-talk can read from the
        // source installed below.
        shadowOf(AppHarness.context as android.app.Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The microphone gives a steady pattern; the speaker reports what is written and at which volume.
        val reads = AtomicInteger()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // The 20 ms pause paces the reads. Waiting for more than two reads therefore means
                // the recorder has actually run for a while, not just started.
                Thread.sleep(20)
                reads.incrementAndGet()
                // Each byte gets i % 100 + 1, so values run from 1 to 100 and repeat: i=0 gives 1,
                // i=99 gives 100, and i=100 gives 1 again. No byte is ever zero.
                for (i in 0 until sizeInBytes) audioData[offsetInBytes + i] = (i % 100 + 1).toByte()
                return sizeInBytes
            }
        })
        val played = ByteArrayOutputStream()
        var playedVolume = 0f
        // Each write to any track appends its bytes to played and overwrites playedVolume. After
        // playback, the value is the volume of the last track written.
        ShadowAudioTrack.addAudioDataListener { track, data, _ ->
            playedVolume = ReflectionHelpers.getField(track, "mLeftVolume")
            played.write(data)
        }
        val sensors = AppHarness.context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // With a maximum range of 5, a reading of 0 lies below it and counts as near for the
        // proximity step.
        val proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY).also { shadowOf(it).setMaximumRange(5f) }
        shadowOf(sensors).addSensor(proximity)
        val audio = AppHarness.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        TestPeer().use { peer ->
            peer.seedAsContact()
            AppHarness.launch().use { scenario ->
                AppHarness.unlockAndWaitForTor(rule)
                // Sends as the peer, addressed to the seeded account at the app's own onion. The
                // !! fails the test if the app has no onion yet.
                val send = { payload: String -> peer.send(account.contactId, TestPeer.appOnion()!!, payload) }
                AppHarness.click(rule, compactContactId(peer.contactId))
                rule.onNodeWithText("☎").performClick()
                clickInDialog(strings.ui("Позвонить"))
                // The peer learns the session ID only from the invite. The same ID is reused for
                // the accept, the voice filters and the hangup check.
                val session = peer.await<IncomingEvent.CallInvite>(rule).callSessionId
                send(callCommandPayload("__DRATANIA_CALL_ACCEPT_V1__", session))
                val talk = strings.ui("Удерживайте, чтобы говорить")
                AppHarness.waitForText(rule, talk)
                // Proximity: far keeps the speaker, near moves to the earpiece.
                AppHarness.waitFor(rule) { audio.isSpeakerphoneOn }
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, floatArrayOf(0f)).build())
                assertFalse(audio.isSpeakerphoneOn)

                // Hold-to-talk: press records, release sends the clip. While a silent connection holds the
                // peer's inbox, the send waits, and a message that arrives meanwhile stays after delivery.
                val holdsPeerInbox = Socket("127.0.0.1", 8788)
                rule.onNodeWithText(talk).performTouchInput { down(center) }
                // More than two reads shows that recording is under way before the button is
                // released.
                AppHarness.waitFor(rule) { reads.get() > 2 }
                rule.onNodeWithText(talk).performTouchInput { up() }
                AppHarness.waitForText(rule, strings.ui("Отправляем голосовой пакет..."))
                send(textMessagePayload("peer-msg-1", "Пока идёт голос"))
                AppHarness.waitForText(rule, "Пока идёт голос")
                // Closing the blocking socket lets the waiting voice send finish. The peer's text
                // was already shown while the socket was held open.
                holdsPeerInbox.close()
                assertTrue(peer.await<IncomingEvent.Voice>(rule) { it.callSessionId == session }.bytes.isNotEmpty())
                AppHarness.waitForText(rule, strings.ui("Голосовой пакет доставлен."))
                assertTrue(rule.hasNode("Пока идёт голос"))
                // The volume-up key records and sends too, and is consumed during the call.
                peer.received.clear()
                reads.set(0)
                // A true result from dispatchKeyEvent means the activity consumed the key during
                // the call. After the hangup, the same key returns false at the last check.
                scenario.onActivity { assertTrue(it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))) }
                AppHarness.waitFor(rule) { reads.get() > 2 }
                scenario.onActivity { assertTrue(it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP))) }
                assertTrue(peer.await<IncomingEvent.Voice>(rule) { it.callSessionId == session }.bytes.isNotEmpty())

                // The peer's clip is played at the speaker volume.
                val pcm = ByteArray(3200) { (it % 7).toByte() }
                send(voicePayload(session, pcm))
                AppHarness.waitFor(rule) { played.size() >= pcm.size }
                // Only the first 3200 played bytes are compared, because copyOf truncates any
                // output that came later.
                assertArrayEquals(pcm, played.toByteArray().copyOf(pcm.size))
                assertEquals(0.5f, playedVolume)

                clickInDialog(strings.ui("Завершить"))
                peer.await<IncomingEvent.CallHangup>(rule) { it.callSessionId == session }
                // Volume-up is no longer consumed once the call has ended.
                scenario.onActivity { assertFalse(it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))) }

                // An incoming call rings in the open panel; accepting answers the peer.
                send(callCommandPayload("__DRATANIA_CALL_INVITE_V1__", "peer-session-2"))
                AppHarness.waitForText(rule, strings.ui("Входящий вызов"))
                clickInDialog(strings.ui("Принять"))
                peer.await<IncomingEvent.CallAccept>(rule) { it.callSessionId == "peer-session-2" }
                AppHarness.waitForText(rule, talk)
            }
        }
    }
}
