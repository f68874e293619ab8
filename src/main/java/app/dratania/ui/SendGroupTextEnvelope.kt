package app.dratania.ui

import app.dratania.ContactAddressStore
import app.dratania.GroupChat
import app.dratania.SecureCoreBridge
import app.dratania.network.DirectOnionTransport
import app.dratania.network.RelayResult
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Sends one payload to every group member except [senderId], all members at once, and returns
 * (accepted, total): how many sends were accepted out of how many were tried.
 */
internal suspend fun sendGroupTextEnvelope(
    bridge: SecureCoreBridge,
    transport: DirectOnionTransport,
    store: ContactAddressStore,
    secretKeyB64: String,
    group: GroupChat,
    senderId: String,
    payload: String,
): Pair<Int, Int> = coroutineScope {
    val recipients = group.memberIds.filter { it != senderId }.distinct()
    val accepted = recipients
        .map { memberId -> async { sendTextEnvelope(bridge, transport, store, secretKeyB64, memberId, payload) } }
        .awaitAll()
        .count { it is RelayResult.Accepted }
    accepted to recipients.size
}
