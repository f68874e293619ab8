/*
 * Reports whether RECORD_AUDIO is granted to this app right now, without requesting it.
 */
package app.dratania.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

internal fun hasMicrophonePermission(context: Context): Boolean =
    context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
