/*
 * Routes volume-up presses to one registered listener; reporting returns false when none is set.
 */
package app.dratania

object HardwareKeyEvents {
    private var volumeUpListener: ((Boolean) -> Boolean)? = null

    fun setVolumeUpListener(listener: ((Boolean) -> Boolean)?) {
        volumeUpListener = listener
    }

    fun reportVolumeUp(pressed: Boolean): Boolean = volumeUpListener?.invoke(pressed) ?: false
}
