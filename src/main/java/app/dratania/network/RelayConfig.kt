/*
 * Holds a single relay base URL as an immutable value with value equality.
 */
package app.dratania.network

data class RelayConfig(val baseUrl: String)
