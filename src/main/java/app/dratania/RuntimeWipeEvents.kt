/*
 * Holds one replaceable callback, run synchronously whenever reportAppHidden is called.
 */
package app.dratania

object RuntimeWipeEvents {
    private var listener: (() -> Unit)? = null

    fun setListener(nextListener: (() -> Unit)?) {
        listener = nextListener
    }

    fun reportAppHidden() {
        listener?.invoke()
    }
}
