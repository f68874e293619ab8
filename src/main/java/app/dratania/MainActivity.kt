package app.dratania

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import app.dratania.ui.AppRoot

/**
 * The only activity. It shows AppRoot and passes the system events that only an activity sees
 * (volume-up key, leaving the screen, screen capture) to the app's event objects. The window is
 * not FLAG_SECURE: the screen-capture callback is not invoked for such a window.
 */
class MainActivity : ComponentActivity() {
    private val screenCaptureCallback = if (Build.VERSION.SDK_INT >= 34) {
        Activity.ScreenCaptureCallback { ScreenSecurityEvents.reportCaptureDetected() }
    } else {
        null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { AppRoot() }
    }

    override fun onStart() {
        super.onStart()
        if (Build.VERSION.SDK_INT >= 34) registerScreenCaptureCallback(mainExecutor, screenCaptureCallback!!)
    }

    override fun onStop() {
        if (Build.VERSION.SDK_INT >= 34) unregisterScreenCaptureCallback(screenCaptureCallback!!)
        RuntimeWipeEvents.reportAppHidden()
        super.onStop()
    }

    // Volume-up press and release go to the push-to-talk listener; the key is consumed only
    // when the listener takes it (during a call).
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP &&
            (event.action == KeyEvent.ACTION_DOWN || event.action == KeyEvent.ACTION_UP) &&
            HardwareKeyEvents.reportVolumeUp(event.action == KeyEvent.ACTION_DOWN)
        ) {
            return true
        }
        return super.dispatchKeyEvent(event)
    }
}
