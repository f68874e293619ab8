/*
 * Contract for a Tor runtime: start() suspends and returns the resulting state.
 */
package app.dratania.network

interface TorRuntime {
    val state: TorState
    suspend fun start(): TorState
    suspend fun stop()
}
