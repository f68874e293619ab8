/*
 * Holds a language code alongside its flag text and two display names.
 */
package app.dratania.ui

data class AppLanguage(
    val code: String,
    val flag: String,
    val name: String,
    val nativeName: String,
)
