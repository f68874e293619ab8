package app.dratania.ui

import androidx.compose.runtime.Composer
import app.dratania.AppState
import app.dratania.GroupChat

/**
 * Holds every value the composable body needs, fixed at construction, so a changed state, strings
 * or chat only takes effect through a new instance.
 */
internal class AppRootLambda18(
    private val state: AppState,
    private val strings: AppStrings,
    private val chat: GroupChat?,
    private val onAction1: (String) -> Unit,
    private val onAction2: () -> Unit,
    private val onAction3: (String) -> Unit,
    private val onAction4: (String, List<String>) -> Unit,
    private val onAction5: () -> Unit,
    private val onAction6: (GroupChat) -> Unit,
    private val onAction7: () -> Unit,
    private val onAction8: () -> Unit,
    private val onAction9: () -> Unit,
    private val onAction10: () -> Unit,
    private val onAction11: () -> Unit,
    private val onAction12: () -> Unit,
    private val onAction13: () -> Unit,
    private val onAction14: () -> Unit,
    private val onAction15: () -> Unit,
    private val onAction16: () -> Unit,
    private val changedFirst: Int,
    private val changedSecond: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // Order must match appRootLambda18 exactly. onAction7 through onAction16 all have type ()
        // -> Unit, so a swap still compiles but fires the wrong action.
        appRootLambda18(
            state,
            strings,
            chat,
            onAction1,
            onAction2,
            onAction3,
            onAction4,
            onAction5,
            onAction6,
            onAction7,
            onAction8,
            onAction9,
            onAction10,
            onAction11,
            onAction12,
            onAction13,
            onAction14,
            onAction15,
            onAction16,
            changedFirst,
            changedSecond,
            p1,
            p2
        )
    }
}
