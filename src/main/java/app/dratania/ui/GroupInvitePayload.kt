package app.dratania.ui

import app.dratania.GroupInvite
import org.json.JSONArray
import org.json.JSONObject

/**
 * A group invite: the group, its owner and members, and the onion address of each member known
 * to the sender (contact id → onion).
 */
internal fun groupInvitePayload(invite: GroupInvite, memberOnionIds: Map<String, String>): String =
    "__DRATANIA_GROUP_INVITE_V1__" + JSONObject()
        .put("groupId", invite.groupId)
        .put("ownerId", invite.ownerId)
        .put("memberIds", JSONArray(invite.memberIds))
        .put("memberOnionIds", JSONObject(memberOnionIds))
