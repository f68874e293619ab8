/*
 * Builds the group delete payload: the marker plus a JSON object holding only groupId.
 */
package app.dratania.ui

import org.json.JSONObject

internal fun groupDeletePayload(groupId: String): String =
    "__DRATANIA_GROUP_DELETE_V1__" + JSONObject().put("groupId", groupId)
