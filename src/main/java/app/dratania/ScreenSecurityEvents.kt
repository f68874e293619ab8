/*
 * Keeps one volatile callback and posts each capture report to the main looper, so the listener
 * runs on the UI thread.
 */
package app.dratania

import android.os.Handler
import android.os.Looper

object ScreenSecurityEvents {
    @Volatile
    private var listener: (() -> Unit)? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    fun setListener(newListener: (() -> Unit)?) {
        listener = newListener
    }

    fun reportCaptureDetected() {
        // The listener is read when the posted task runs, so a listener cleared before then is not
        // called.
        mainHandler.post {
            listener?.invoke()
        }
    }
}
