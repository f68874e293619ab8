package app.dratania.ui

/**
 * Shown once the own onion inbox answered the receiver check.
 */
internal fun torReadyStatus(onionHost: String, languageCode: String?): String =
    appStrings(languageCode).ui("Tor подключен. Входящий onion-канал готов") + ": $onionHost"
