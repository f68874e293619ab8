/*
 * Tor lifecycle states. Running carries a SOCKS host and port plus an onion host, which may be
 * null.
 */
package app.dratania.network

sealed interface TorState {
    data object Stopped : TorState

    data class Running(
        val socksHost: String,
        val socksPort: Int,
        val onionHost: String? = null,
    ) : TorState

    data class Failed(val reason: String) : TorState
}
