package app.dratania.ui

import app.dratania.network.TorState

/**
 * The Tor line shown in settings and the status bar, in the chosen language.
 */
internal fun torStatusText(torState: TorState, languageCode: String?): String {
    val strings = appStrings(languageCode)
    return when (torState) {
        TorState.Stopped -> strings.ui("Tor не подключен.")
        is TorState.Running -> if (torState.onionHost != null) {
            strings.ui("Tor подключен.")
        } else {
            strings.ui("Tor запущен, onion-адрес еще создается.")
        }
        is TorState.Failed -> strings.ui("Tor не запущен") + ": " + strings.ui(torState.reason)
    }
}
