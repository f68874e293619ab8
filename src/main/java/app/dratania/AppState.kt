/*
 * Holds one immutable snapshot of the app's screen and session state: the local account and lock,
 * note editing, direct and group chats with invites and contact requests, drafts, settings, Tor
 * connection details and call and voice-recording progress. Every field has a default, so
 * AppState() with no arguments gives an unregistered, locked state with empty lists and a volume
 * of 1.0.
 */
package app.dratania

/**
 * As a data class, a changed state is built with copy and two states compare equal field by field;
 * a null id means no chat, group or call phase of that kind is set.
 */
data class AppState(
    val account: LocalAccount? = null,
    val isUnlocked: Boolean = false,
    val unlockCodeConfigured: Boolean = false,
    val inviteText: String = "",
    val status: String = "",
    val notes: List<MaskNote> = emptyList(),
    val noteTitleText: String = "",
    val noteBodyText: String = "",
    val editingNoteId: String? = null,
    val chatIds: List<String> = emptyList(),
    val groupChats: List<GroupChat> = emptyList(),
    val pendingGroupInvites: List<GroupInvite> = emptyList(),
    val outgoingContactRequests: List<String> = emptyList(),
    val incomingContactRequests: List<String> = emptyList(),
    val peerIdText: String = "",
    val groupIdText: String = "",
    val groupMemberIdText: String = "",
    val selectedChatId: String? = null,
    val selectedGroupId: String? = null,
    val messageDraft: String = "",
    val isNetworkBusy: Boolean = false,
    val transientMessages: List<TransientMessage> = emptyList(),
    val pendingMessages: Map<String, List<TransientMessage>> = emptyMap(),
    val newUnlockCodeText: String = "",
    val isSettingsOpen: Boolean = false,
    val usageGuideAccepted: Boolean = false,
    val languageCode: String? = null,
    val speakerVolume: Float = 1.0f,
    val torStatus: String = "Tor не подключен.",
    val torOnionId: String? = null,
    val torWarmupPercent: Int? = null,
    val torBridgeLines: String = "",
    val activeCallPeerId: String? = null,
    val outgoingCallPeerId: String? = null,
    val incomingCallPeerId: String? = null,
    val activeCallSessionId: String? = null,
    val outgoingCallSessionId: String? = null,
    val incomingCallSessionId: String? = null,
    val endedCallSessionIds: List<String> = emptyList(),
    val callPeerLastSeenAtMillis: Long? = null,
    val isRecordingVoice: Boolean = false,
    val voiceRecordingStartedAtMillis: Long? = null,
) {
    // Derived from account rather than stored, so it cannot disagree with it; the default state,
    // whose account is null, reports false.
    val isRegistered: Boolean get() = account != null
}
