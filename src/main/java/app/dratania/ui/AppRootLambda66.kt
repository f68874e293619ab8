package app.dratania.ui

import androidx.compose.runtime.Composer
import app.dratania.AppState
import app.dratania.GroupChat

/**
 * Unlike AppRootLambda18, this holds no GroupChat. onAction8 and onAction9 take GroupChat?, so
 * callers may pass null.
 */
internal class AppRootLambda66(
    private val state: AppState,
    private val strings: AppStrings,
    private val onAction1: (String) -> Unit,
    private val onAction2: (String) -> Unit,
    private val onAction3: (String) -> Unit,
    private val onAction4: () -> Unit,
    private val onAction5: () -> Unit,
    private val onAction6: () -> Unit,
    private val onAction7: () -> Unit,
    private val onAction8: (GroupChat?) -> Unit,
    private val onAction9: (GroupChat?) -> Unit,
    private val onAction10: () -> Unit,
    private val changedFirst: Int,
    private val changedSecond: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // onAction1 to onAction3 share (String) -> Unit, and onAction4 to onAction7 share () ->
        // Unit, so a reordering compiles but wires the wrong callbacks.
        appRootLambda66(
            state,
            strings,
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
            changedFirst,
            changedSecond,
            p1,
            p2
        )
    }
}
