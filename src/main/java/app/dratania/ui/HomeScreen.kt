/*
 * Renders the home screen from one AppState snapshot and sends every user action out through the
 * callbacks. The only state kept here is the local flag isGroupComposerSelected. The two tab
 * buttons write that flag, and it is passed as the same MutableState into HomeGroupOrChatPanel.
 * The shareable ID, the Tor line, the chat and group rows with their waiting-message counts, and
 * the request lists are all recomputed from AppState on each recomposition. The chat section is
 * drawn only when there is a chat or group, and the request section only when there is a request.
 */
package app.dratania.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.dratania.AppState
import app.dratania.buildShareableContactId

/**
 * Main inner screen: own ID, new chat / group forms, chats and groups to open (with the count of
 * messages waiting in each), pending contact requests, Tor status, Settings and Lock.
 */
@Composable
internal fun HomeScreen(
    state: AppState,
    strings: AppStrings,
    onStatus: (String) -> Unit,
    onPeerIdChanged: (String) -> Unit,
    onGroupIdChanged: (String) -> Unit,
    onAddPeer: () -> Unit,
    onCreateGroup: () -> Unit,
    onJoinGroup: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenPeer: (String) -> Unit,
    onOpenGroup: (String) -> Unit,
    onLock: () -> Unit,
) {
    val clipboard = LocalClipboardManager.current
    // remember keeps the flag across recompositions but, unlike rememberSaveable, not across
    // configuration changes. It starts as false, so the chat tab is selected first.
    val isGroupComposerSelected = remember { mutableStateOf(false) }
    // Empty until Tor has given this device its onion ID.
    val deviceId = buildShareableContactId(state.account?.contactId.orEmpty(), state.torOnionId)
    // The background is applied before the system-bar and IME insets, so the dark colour also
    // fills the area under the bars. The 22.dp padding comes after verticalScroll, so it belongs
    // to the scrolled content and scrolls with it.
    Column(
        modifier = Modifier.fillMaxSize().background(InternalBackground).statusBarsPadding().navigationBarsPadding()
            .imePadding().verticalScroll(rememberScrollState()).padding(22.dp),
    ) {
        // spacedBy with Alignment.End packs Settings and Lock against the right edge, 8.dp apart.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        ) {
            GhostButton(strings.settingsTitle, onOpenSettings)
            GhostButton(strings.backToNotes, onLock)
        }
        Spacer(Modifier.height(8.dp))
        // With torStatus "... 40%" and torWarmupPercent 40, the text already contains "40%", so
        // nothing is added. With "Tor ready" and 100 the line becomes "Tor ready 100%". A null
        // percent adds nothing.
        Text(
            // The warm-up lines end with their percent already; the others get it appended.
            state.torStatus + (state.torWarmupPercent?.takeUnless { state.torStatus.contains("$it%") }?.let { " $it%" } ?: ""),
            color = InternalMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(12.dp))
        InternalPanel {
            // While deviceId is empty, compactDeviceId is blanked too, so no shortened ID shows
            // before a shareable one exists. The trailing (this) calls the returned ColumnScope
            // lambda inside the panel's column.
            HomeDeviceIdPanel(
                strings = strings,
                compactDeviceId = if (deviceId.isEmpty()) "" else compactContactId(state.account?.contactId.orEmpty()),
                deviceId = deviceId,
                clipboard = clipboard,
                onStatusChanged = onStatus,
            )(this)
        }
        Spacer(Modifier.height(14.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both branches draw the same two buttons and only swap which one is the AccentButton,
            // so the selected tab is the accented one. Each click sets the flag to a fixed value
            // instead of toggling it, so tapping the selected tab again changes nothing.
            if (isGroupComposerSelected.value) {
                GhostButton(strings.ui("Новый чат")) { isGroupComposerSelected.value = false }
                AccentButton(strings.ui("Группы")) { isGroupComposerSelected.value = true }
            } else {
                AccentButton(strings.ui("Новый чат")) { isGroupComposerSelected.value = false }
                GhostButton(strings.ui("Группы")) { isGroupComposerSelected.value = true }
            }
        }
        Spacer(Modifier.height(8.dp))
        InternalPanel {
            HomeGroupOrChatPanel(
                strings = strings,
                onCreateGroup = onCreateGroup,
                state = state,
                onGroupIdChanged = onGroupIdChanged,
                onJoinGroup = onJoinGroup,
                onPeerIdChanged = onPeerIdChanged,
                onCreateChat = onAddPeer,
                isGroupComposerSelected = isGroupComposerSelected,
            )(this)
        }
        // Direct chats are listed first, then groups, each in the order of its list in AppState.
        if (state.chatIds.isNotEmpty() || state.groupChats.isNotEmpty()) {
            Spacer(Modifier.height(14.dp))
            InternalPanel {
                SectionLabel(strings.ui("Чаты"))
                state.chatIds.forEach { chatId ->
                    HomeListRow(compactContactId(chatId), state.pendingMessages[chatId].orEmpty().size) { onOpenPeer(chatId) }
                }
                state.groupChats.forEach { group ->
                    HomeListRow("${strings.ui("Группа")}: ${compactContactId(group.id)}", state.pendingMessages[group.id].orEmpty().size) { onOpenGroup(group.id) }
                }
            }
        }
        // Outgoing requests come before incoming ones. Their rows have no click handler, so
        // requests are shown here but not opened.
        if (state.outgoingContactRequests.isNotEmpty() || state.incomingContactRequests.isNotEmpty()) {
            Spacer(Modifier.height(14.dp))
            InternalPanel {
                if (state.outgoingContactRequests.isNotEmpty()) {
                    SectionLabel(strings.ui("Отправленные заявки"))
                    // CompactPeerIdText returns a composable lambda, and the trailing () draws it
                    // right away.
                    state.outgoingContactRequests.forEach { CompactPeerIdText(compactContactId(it))() }
                }
                if (state.incomingContactRequests.isNotEmpty()) {
                    // This 8.dp gap is added even when there are no outgoing requests above it.
                    Spacer(Modifier.height(8.dp))
                    SectionLabel(strings.ui("Входящие заявки"))
                    state.incomingContactRequests.forEach { CompactPeerIdText(compactContactId(it))() }
                }
            }
        }
        StatusText(state.status)
    }
}
