package app.dratania.ui

import app.dratania.network.RelayClient
import app.dratania.network.RelayResult
import kotlin.coroutines.cancellation.CancellationException

/**
 * RelayClient.register throws when the registrar can't be reached or answers badly; that becomes
 * a Rejected carrying the error text, so the caller only handles RelayResult.
 */
internal suspend fun registerAccountWithRoot(
    relayClient: RelayClient,
    registrationRequestJson: String,
    languageCode: String?,
): RelayResult {
    return try {
        relayClient.register(registrationRequestJson)
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        RelayResult.Rejected(t.message?.takeIf { it.isNotBlank() } ?: appStrings(languageCode).ui("Root-регистратор недоступен."))
    }
}
