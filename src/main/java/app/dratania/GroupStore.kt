/*
 * Persists group chats and pending invites as two JSON arrays in encrypted shared preferences.
 * Every read and every write passes entries through normalizeGroup or normalizeInvite. As a
 * result, stored ids carry the AMG1. prefix, and member lists start with the owner, hold no blanks
 * or duplicates and stay within MAX_GROUP_MEMBERS. Each mutator reads the whole list, edits it in
 * memory and rewrites the whole key, so the last write wins. acceptInvite turns a stored invite
 * into a group and then deletes that invite.
 */
package app.dratania

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

class GroupStore(context: Context) {
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        "dratania_groups",
        MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
        context,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    fun readGroups(): List<GroupChat> {
        // An absent key means no groups. A stored string that is not a JSON array makes the
        // JSONArray constructor throw JSONException.
        val raw = prefs.getString(KEY_GROUPS, null) ?: return emptyList()
        val array = JSONArray(raw)
        return buildList {
            for (index in 0 until array.length()) {
                groupFromJson(array.optJSONObject(index))?.let { add(it) }
            }
        }
    }

    /**
     * Accepts either the prefixed id or the bare 32-hex form; an id that fails parsing returns
     * null without touching storage.
     */
    fun readGroup(groupId: String): GroupChat? =
        parseShareableGroupId(groupId)?.let { normalized -> readGroups().firstOrNull { it.id == normalized } }

    fun createGroup(ownerId: String): List<GroupChat> {
        val owner = ownerId.trim()
        // A blank owner creates nothing and writes nothing; the current list comes back unchanged.
        if (owner.isEmpty()) return readGroups()
        val group = GroupChat(id = buildShareableGroupId(), ownerId = owner, memberIds = listOf(owner))
        return (readGroups() + group)
            .distinctBy { it.id }
            .also { writeGroups(it) }
    }

    fun upsertGroup(group: GroupChat): List<GroupChat> {
        val normalized = normalizeGroup(group) ?: return readGroups()
        // Replacing by id also moves the updated group to the end of the list.
        val updated = readGroups().filterNot { it.id == normalized.id } + normalized
        writeGroups(updated)
        return updated
    }

    fun addMember(groupId: String, memberId: String): GroupChat? {
        val member = memberId.trim()
        val group = readGroup(groupId) ?: return null
        // Rejects a blank member, or a new member when the group is already full; re-adding an
        // existing member passes and leaves the member list unchanged.
        if (member.isEmpty() || (group.memberIds.size >= GroupStore.MAX_GROUP_MEMBERS && member !in group.memberIds)) return null
        return group.copy(memberIds = (group.memberIds + member).distinct().take(GroupStore.MAX_GROUP_MEMBERS)).also { upsertGroup(it) }
    }

    fun removeGroup(groupId: String): List<GroupChat> {
        // An id that fails parsing is matched as its trimmed text.
        val normalizedId = parseShareableGroupId(groupId) ?: groupId.trim()
        val filtered = readGroups().filterNot { it.id == normalizedId }
        writeGroups(filtered)
        // Вместе с группой удаляем и приглашение в неё.
        writeInvites(readInvites().filterNot { it.groupId == normalizedId })
        return filtered
    }

    fun readInvites(): List<GroupInvite> {
        val raw = prefs.getString(KEY_INVITES, null) ?: return emptyList()
        val array = JSONArray(raw)
        return buildList {
            for (index in 0 until array.length()) inviteFromJson(array.optJSONObject(index))?.let { add(it) }
        }
    }

    fun readInvite(groupId: String): GroupInvite? =
        parseShareableGroupId(groupId)?.let { normalized -> readInvites().firstOrNull { it.groupId == normalized } }

    fun storeInvite(invite: GroupInvite): List<GroupInvite> {
        val normalized = normalizeInvite(invite) ?: return readInvites()
        // A newer invite for the same group replaces the older one.
        return (readInvites().filterNot { it.groupId == normalized.groupId } + normalized).also { writeInvites(it) }
    }

    fun acceptInvite(groupId: String, ownId: String): List<GroupChat> {
        val invite = readInvite(groupId) ?: return readGroups()
        val own = ownId.trim()
        // A blank ownId is filtered out. If the invite already lists ten members, take drops
        // ownId, so the caller is not added.
        val group = GroupChat(invite.groupId, invite.ownerId, (invite.memberIds + own).filter { it.isNotBlank() }.distinct().take(GroupStore.MAX_GROUP_MEMBERS))
        // upsertGroup normalizes the group, which moves the owner to the front before it is
        // stored.
        val groups = upsertGroup(group)
        // The invite is deleted only after the group has been written.
        writeInvites(readInvites().filterNot { it.groupId == invite.groupId })
        return groups
    }

    private fun normalizeGroup(group: GroupChat): GroupChat? {
        // Example: owner "a" with members ["b", " a", " c "] becomes ["a", "b", "c"]. Prepending
        // the owner before distinct keeps the owner first and counted toward the cap.
        val id = parseShareableGroupId(group.id) ?: return null
        // A missing or blank owner discards the whole group, not just that field.
        val owner = group.ownerId.trim().takeIf { it.isNotEmpty() } ?: return null
        val members = (listOf(owner) + group.memberIds.map { it.trim() })
            .filter { it.isNotEmpty() }
            .distinct()
            .take(GroupStore.MAX_GROUP_MEMBERS)
        return GroupChat(id = id, ownerId = owner, memberIds = members)
    }

    private fun normalizeInvite(invite: GroupInvite): GroupInvite? {
        val id = parseShareableGroupId(invite.groupId) ?: return null
        val owner = invite.ownerId.trim().takeIf { it.isNotEmpty() } ?: return null
        val members = (listOf(owner) + invite.memberIds.map { it.trim() }).filter { it.isNotEmpty() }.distinct().take(GroupStore.MAX_GROUP_MEMBERS)
        return GroupInvite(id, owner, members)
    }

    private fun writeGroups(groups: List<GroupChat>) {
        val array = JSONArray()
        // Normalizing again here drops entries with unparseable ids or blank owners instead of
        // persisting them.
        groups.mapNotNull(::normalizeGroup).forEach { array.put(JSONObject().put("id", it.id).put("ownerId", it.ownerId).put("memberIds", JSONArray().also { ids -> it.memberIds.forEach(ids::put) })) }
        // apply() writes asynchronously, so this returns before the data reaches disk.
        prefs.edit().putString(KEY_GROUPS, array.toString()).apply()
    }

    private fun writeInvites(invites: List<GroupInvite>) {
        val array = JSONArray()
        invites.mapNotNull(::normalizeInvite).forEach { array.put(JSONObject().put("groupId", it.groupId).put("ownerId", it.ownerId).put("memberIds", JSONArray().also { ids -> it.memberIds.forEach(ids::put) })) }
        prefs.edit().putString(KEY_INVITES, array.toString()).apply()
    }

    private fun groupFromJson(obj: JSONObject?) = obj?.let {
        // A missing id or owner reads as empty text, fails normalization, and the entry is
        // dropped.
        normalizeGroup(GroupChat(it.optString("id"), it.optString("ownerId"), jsonArrayToStrings(it.optJSONArray("memberIds"))))
    }

    private fun inviteFromJson(obj: JSONObject?) = obj?.let {
        normalizeInvite(GroupInvite(it.optString("groupId"), it.optString("ownerId"), jsonArrayToStrings(it.optJSONArray("memberIds"))))
    }

    private fun jsonArrayToStrings(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        // Whitespace-only member ids are discarded here, before normalization.
        return buildList { for (index in 0 until array.length()) array.optString(index).trim().takeIf { it.isNotEmpty() }?.let { add(it) } }
    }

    companion object {
        const val MAX_GROUP_MEMBERS = 10
        private const val KEY_GROUPS = "groups"
        private const val KEY_INVITES = "group_invites"
    }
}

/**
 * The generated id is 5 prefix characters plus 32 hex digits, 37 in total.
 */
fun buildShareableGroupId(): String = "AMG1." + UUID.randomUUID().toString().replace("-", "")

fun parseShareableGroupId(value: String): String? {
    val trimmed = value.trim()
    val normalized = when {
        trimmed.startsWith("AMG1.") -> trimmed
        // A bare 32-character hex string gets the prefix and is lowercased; any other unprefixed
        // text stays as is and is rejected below.
        trimmed.length == 32 && trimmed.all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' } -> "AMG1." + trimmed.lowercase(Locale.ROOT)
        else -> trimmed
    }
    // Only prefixed ids of 20 to 80 characters pass, and a prefixed id keeps its original letter
    // case.
    return normalized.takeIf { it.startsWith("AMG1.") && it.length in 20..80 }
}
