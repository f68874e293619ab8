/*
 * Switches the launcher entry among five activity aliases so that exactly one, chosen from a
 * language code, is enabled. Each call sets every alias explicitly, so the outcome does not depend
 * on earlier calls.
 */
package app.dratania

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

object LauncherLabelManager {
    private const val DEFAULT_ALIAS = "NotesIconDefault"
    private const val RU_ALIAS = "NotesIconRu"
    private const val EN_ALIAS = "NotesIconEn"
    private const val UK_ALIAS = "NotesIconUk"
    private const val ZH_ALIAS = "NotesIconZh"

    private val aliases = listOf(
        DEFAULT_ALIAS,
        RU_ALIAS,
        EN_ALIAS,
        UK_ALIAS,
        ZH_ALIAS,
    )

    fun applyLanguage(context: Context, languageCode: String?) {
        // Only null picks the default alias. Matching is exact, so any other code, including "zh",
        // "en-US" or an empty string, falls to the RU alias.
        val activeAlias = when (languageCode) {
            null -> DEFAULT_ALIAS
            "en" -> EN_ALIAS
            "uk" -> UK_ALIAS
            "zh-CN" -> ZH_ALIAS
            else -> RU_ALIAS
        }
        val appPackage = context.packageName
        val packageManager = context.packageManager
        aliases.forEach { alias ->
            val enabledState = if (alias == activeAlias) {
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            } else {
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            }
            // The component name is the package name, a dot and the alias; DONT_KILL_APP keeps the
            // running process alive while states change.
            val component = ComponentName(appPackage, "$appPackage.$alias")
            packageManager.setComponentEnabledSetting(
                component,
                enabledState,
                PackageManager.DONT_KILL_APP,
            )
        }
    }
}
