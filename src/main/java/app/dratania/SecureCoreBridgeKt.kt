package app.dratania

import android.content.Context

fun bestAvailableSecureCoreBridge(context: Context): SecureCoreBridge {
    // When the native core is unavailable, the pending bridge is returned instead.
    return if (NativeSecureCore.isAvailable()) {
        // Application context, so the bridge never holds an Activity.
        AndroidSecureCoreBridge(context.applicationContext)
    } else {
        PendingNativeSecureCoreBridge()
    }
}
