/*
 * Builds a map from member id to onion address out of the group's member list. It packs the map
 * with the group id, owner and member list into an invite payload, and sends that to memberId
 * alone as a normal message, not a control one.
 */
package app.dratania.ui

import app.dratania.ContactAddressStore
import app.dratania.GroupChat
import app.dratania.GroupInvite
import app.dratania.SecureCoreBridge
import app.dratania.network.DirectOnionTransport
import app.dratania.network.RelayResult

/**
 * Sends the group invite, with the known member onion addresses, to one member only.
 */
internal suspend fun sendGroupInviteToMember(
    secureCore: SecureCoreBridge,
    directOnionTransport: DirectOnionTransport,
    contactAddressStore: ContactAddressStore,
    secretKeyB64: String,
    group: GroupChat,
    ownId: String,
    ownOnionId: String?,
    memberId: String,
): RelayResult {
    // A member with no known address is left out of the map instead of failing the send. The own
    // entry comes from ownOnionId, so a null value drops it too.
    val memberOnionIds = group.memberIds.mapNotNull { id ->
        (if (id == ownId) ownOnionId else contactAddressStore.readOnionId(id))?.let { id to it }
    }.toMap()
    val payload = groupInvitePayload(GroupInvite(group.id, group.ownerId, group.memberIds), memberOnionIds)
    // The RelayResult is returned as is. If memberId itself has no stored address, the result is
    // Rejected before anything is encrypted.
    return sendTextEnvelope(secureCore, directOnionTransport, contactAddressStore, secretKeyB64, memberId, payload)
}
