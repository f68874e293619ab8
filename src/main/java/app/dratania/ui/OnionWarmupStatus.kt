package app.dratania.ui

/**
 * The warm-up line: whether the onion address exists yet, the percent, and the last failure
 * reason when there is one.
 */
internal fun onionWarmupStatus(percent: Int, onionHost: String?, reason: String? = null, languageCode: String?): String {
    val strings = appStrings(languageCode)
    val stage = if (onionHost == null) {
        strings.ui("Запускаем Tor и создаем onion-адрес...")
    } else {
        strings.ui("Прогреваем входящий onion-канал...")
    }
    val line = "$stage $percent%"
    return if (reason.isNullOrBlank()) line else line + "\n" + strings.ui(reason)
}
