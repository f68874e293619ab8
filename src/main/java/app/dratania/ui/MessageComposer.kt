/*
 * Stateless composer: the draft lives with the caller, is shown through draft and is updated
 * through onDraftChanged. The two buttons only fire their callbacks.
 */
package app.dratania.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Draft field with the photo and send buttons under it. Send is off while canSend is false. */
@Composable
internal fun MessageComposer(
    strings: AppStrings,
    draft: String,
    onDraftChanged: (String) -> Unit,
    onAttachPhoto: () -> Unit,
    canSend: Boolean,
    isProcessing: Boolean,
    onSend: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        DarkTextField(draft, onDraftChanged, strings.ui("Сообщение"), minLines = 1, maxLines = 4)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        ) {
            GhostButton(strings.ui("Фото"), onAttachPhoto)
            // Send is enabled only when canSend is true and isProcessing is false. For example,
            // canSend true with isProcessing true still disables it. The photo button stays active
            // either way.
            AccentButton(strings.ui("Отправить"), enabled = canSend && !isProcessing, onClick = onSend)
        }
    }
}
