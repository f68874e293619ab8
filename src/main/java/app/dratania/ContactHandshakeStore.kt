/*
 * Records contact handshakes in encrypted preferences. It tracks the peers this side has asked
 * (outgoing pending, with the send time), the peers that have asked this side (incoming pending),
 * and two replay sets of peers ever asked or heard from. A local request and a remote request for
 * the same id meet in Matched, whichever arrives second. Each change reads a JSON-encoded set or
 * map, builds a modified copy and writes it back whole. Stale outgoing entries are dropped by age
 * before each new local request.
 */
package app.dratania

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import org.json.JSONArray
import org.json.JSONObject

class ContactHandshakeStore(context: Context) {
    /**
     * getOrCreate returns the alias of an AES-256-GCM key kept in the Android Keystore, creating
     * the key on first use.
     */
    private val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
    /**
     * Key names are encrypted deterministically with AES256-SIV, so the same key name always finds
     * the same stored entry; values use AES256-GCM.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        "dratania_contact_handshakes",
        masterKeyAlias,
        context,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    /**
     * The order follows the stored JSON array, which writeSet always saves sorted.
     */
    fun readOutgoingPendingIds(): List<String> {
        return readSet(KEY_OUTGOING_PENDING).toList()
    }

    fun readIncomingPendingIds(): List<String> {
        return readSet(KEY_INCOMING_PENDING).toList()
    }

    fun beginLocalRequest(peerId: String): ContactHandshakeResult {
        val now = System.currentTimeMillis()
        // Expiry runs first, so a peer whose earlier request timed out is no longer pending and
        // can be asked again. For example, a request sent at t=0 is gone by t=360000 with the
        // six-minute timeout.
        expireStaleOutgoingRequests(nowMillis = now)
        val normalizedId = peerId.trim()
        if (normalizedId.isEmpty()) {
            return ContactHandshakeResult.Rejected("ID пустой.")
        }
        val incomingPending = readSet(KEY_INCOMING_PENDING)
        val outgoingPending = readSet(KEY_OUTGOING_PENDING)
        // If the peer has already asked this side, this request completes the pair. Nothing is
        // written, so the incoming entry stays until completePeer or clearPeer removes it.
        if (incomingPending.contains(normalizedId)) {
            return ContactHandshakeResult.Matched
        }
        if (outgoingPending.contains(normalizedId)) {
            return ContactHandshakeResult.Rejected("Запрос к этому ID уже создавался. Повторная отправка заблокирована.")
        }

        // The attempted set is only added to here, never checked, so an earlier attempt alone does
        // not block a new request once the pending entry is gone.
        val attemptedOutgoing = readSet(KEY_ATTEMPTED_OUTGOING)
        writeSet(KEY_OUTGOING_PENDING, outgoingPending + normalizedId)
        // The send time feeds expireStaleOutgoingRequests; a pending id with no stored time is
        // expired on the next sweep.
        writeLongMap(KEY_OUTGOING_PENDING_SINCE, readLongMap(KEY_OUTGOING_PENDING_SINCE) + (normalizedId to now))
        // Remember that this peer was already used for a request.
        writeSet(KEY_ATTEMPTED_OUTGOING, attemptedOutgoing + normalizedId)
        return ContactHandshakeResult.Pending
    }

    fun receiveRemoteRequest(peerId: String): ContactHandshakeResult {
        val normalizedId = peerId.trim()
        if (normalizedId.isEmpty()) {
            return ContactHandshakeResult.Rejected("ID пустой.")
        }
        val incomingPending = readSet(KEY_INCOMING_PENDING)
        val outgoingPending = readSet(KEY_OUTGOING_PENDING)
        val attemptedIncoming = readSet(KEY_ATTEMPTED_INCOMING)
        // A request that crosses this side's own pending request matches. No expiry sweep runs on
        // this path.
        if (outgoingPending.contains(normalizedId)) {
            return ContactHandshakeResult.Matched
        }
        // The attempted-incoming guard outlives clearPeer and completePeer, so a second request
        // from the same id is rejected until forgetPeer removes it.
        if (incomingPending.contains(normalizedId) || attemptedIncoming.contains(normalizedId)) {
            return ContactHandshakeResult.Rejected("Повторный запрос от этого ID отклонен.")
        }
        writeSet(KEY_INCOMING_PENDING, incomingPending + normalizedId)
        writeSet(KEY_ATTEMPTED_INCOMING, attemptedIncoming + normalizedId)
        return ContactHandshakeResult.Pending
    }

    /**
     * An id that is empty after trimming is always rejected below, because readSet drops blank
     * entries and so no set can contain it.
     */
    fun receiveRemoteAccept(peerId: String): ContactHandshakeResult {
        val normalizedId = peerId.trim()
        val outgoingPending = readSet(KEY_OUTGOING_PENDING)
        val attemptedOutgoing = readSet(KEY_ATTEMPTED_OUTGOING)
        // The attempted set also admits an accept that arrives after the outgoing request has
        // expired and left the pending set.
        if (!outgoingPending.contains(normalizedId) && !attemptedOutgoing.contains(normalizedId)) {
            return ContactHandshakeResult.Rejected("Подтверждение без локального запроса отклонено.")
        }
        // Clears pending state in both directions and the send time; both attempted sets stay as
        // they are.
        writeSet(KEY_OUTGOING_PENDING, outgoingPending - normalizedId)
        writeSet(KEY_INCOMING_PENDING, readSet(KEY_INCOMING_PENDING) - normalizedId)
        writeLongMap(KEY_OUTGOING_PENDING_SINCE, readLongMap(KEY_OUTGOING_PENDING_SINCE) - normalizedId)
        return ContactHandshakeResult.Matched
    }

    /**
     * Removes only active pending state. Replay history is intentionally preserved.
     */
    fun clearPeer(peerId: String) {
        val normalizedId = peerId.trim()
        writeSet(KEY_OUTGOING_PENDING, readSet(KEY_OUTGOING_PENDING) - normalizedId)
        writeSet(KEY_INCOMING_PENDING, readSet(KEY_INCOMING_PENDING) - normalizedId)
        writeLongMap(KEY_OUTGOING_PENDING_SINCE, readLongMap(KEY_OUTGOING_PENDING_SINCE) - normalizedId)
    }

    /** Removes the peer from every replay/pending set so it can be added again from scratch. */
    fun forgetPeer(peerId: String) {
        val normalizedId = peerId.trim()
        writeSet(KEY_OUTGOING_PENDING, readSet(KEY_OUTGOING_PENDING) - normalizedId)
        writeSet(KEY_INCOMING_PENDING, readSet(KEY_INCOMING_PENDING) - normalizedId)
        writeLongMap(KEY_OUTGOING_PENDING_SINCE, readLongMap(KEY_OUTGOING_PENDING_SINCE) - normalizedId)
        writeSet(KEY_ATTEMPTED_OUTGOING, readSet(KEY_ATTEMPTED_OUTGOING) - normalizedId)
        writeSet(KEY_ATTEMPTED_INCOMING, readSet(KEY_ATTEMPTED_INCOMING) - normalizedId)
    }

    /**
     * Clears the pending state of a confirmed peer. The local/remote replay ids remain
     * as guards until a deliberate forgetPeer() call.
     */
    fun completePeer(peerId: String) {
        val normalizedId = peerId.trim()
        writeSet(KEY_OUTGOING_PENDING, readSet(KEY_OUTGOING_PENDING) - normalizedId)
        writeSet(KEY_INCOMING_PENDING, readSet(KEY_INCOMING_PENDING) - normalizedId)
        writeLongMap(KEY_OUTGOING_PENDING_SINCE, readLongMap(KEY_OUTGOING_PENDING_SINCE) - normalizedId)
        // Mark the peer as already requested locally.
        writeSet(KEY_ATTEMPTED_OUTGOING, readSet(KEY_ATTEMPTED_OUTGOING) + normalizedId)
        // A later request from the same remote is now a duplicate, not a new request.
        writeSet(KEY_ATTEMPTED_INCOMING, readSet(KEY_ATTEMPTED_INCOMING) + normalizedId)
    }

    /**
     * Rolls back an outgoing request that was not delivered, so the contact
     * stays retryable.
     */
    fun cancelUndeliveredLocalRequest(peerId: String) {
        // Incoming pending and attempted-incoming are left alone. Once the attempted-outgoing
        // entry is removed, a later receiveRemoteAccept for this id is rejected.
        val normalizedId = peerId.trim()
        writeSet(KEY_OUTGOING_PENDING, readSet(KEY_OUTGOING_PENDING) - normalizedId)
        writeLongMap(KEY_OUTGOING_PENDING_SINCE, readLongMap(KEY_OUTGOING_PENDING_SINCE) - normalizedId)
        writeSet(KEY_ATTEMPTED_OUTGOING, readSet(KEY_ATTEMPTED_OUTGOING) - normalizedId)
    }

    /**
     * Clears all replay registry state for a peer whose local data is unusable.
     */
    fun resetCorruptPeer(peerId: String) {
        forgetPeer(peerId)
    }

    /**
     * Rollback only unanswered outgoing requests. Incoming user requests belong to the user
     * and are intentionally left untouched. The replay guard remains active for every peer.
     * Returns the expired ids.
     */
    fun expireStaleOutgoingRequests(
        nowMillis: Long = System.currentTimeMillis(),
        timeoutMillis: Long = OUTGOING_REQUEST_TIMEOUT_MS
    ): List<String> {
        val pending = readSet(KEY_OUTGOING_PENDING)
        if (pending.isEmpty()) {
            return emptyList()
        }
        val sentAt = readLongMap(KEY_OUTGOING_PENDING_SINCE)
        val expired = pending.filter { peerId ->
            val timestamp = sentAt[peerId]
            // A missing time expires at once. Otherwise an entry expires when the elapsed time
            // reaches the timeout exactly: sent at 1000 and checked at 361000 gives 360000 >=
            // 360000. If the clock moves backward, the elapsed time is negative and the entry is
            // kept.
            timestamp == null || (nowMillis - timestamp) >= timeoutMillis
        }
        if (expired.isEmpty()) {
            return emptyList()
        }
        val expiredSet = expired.toSet()
        writeSet(KEY_OUTGOING_PENDING, pending - expiredSet)
        // The time map is filtered to the same surviving ids, so the two keys stay in step.
        writeLongMap(KEY_OUTGOING_PENDING_SINCE, sentAt.filterKeys { it !in expiredSet })
        return expired
    }

    private fun readSet(key: String): Set<String> {
        // A missing key reads as empty. Stored text that is not a JSON array makes JSONArray
        // throw, and the exception reaches the caller.
        val raw = prefs.getString(key, null) ?: return emptySet()
        val array = JSONArray(raw)
        return buildSet {
            for (index in 0 until array.length()) {
                // Entries are trimmed and blanks are skipped; duplicates collapse in the set.
                val value = array.optString(index).trim()
                if (value.isNotEmpty()) {
                    add(value)
                }
            }
        }
    }

    private fun writeSet(key: String, values: Set<String>) {
        val array = JSONArray()
        // Sorting makes equal sets produce identical stored strings.
        for (value in values.sorted()) {
            array.put(value)
        }
        // apply() updates the in-memory preferences at once, so the next readSet in the same
        // method sees this write; the disk write happens in the background.
        prefs.edit().putString(key, array.toString()).apply()
    }

    private fun readLongMap(key: String): Map<String, Long> {
        val raw = prefs.getString(key, null) ?: return emptyMap()
        // Unparseable text yields an empty map, and then every outgoing pending id expires on the
        // next sweep.
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return emptyMap()
        return buildMap {
            val keys = json.keys()
            while (keys.hasNext()) {
                val rawKey = keys.next()
                val peerId = rawKey.trim()
                val value = json.optLong(peerId, -1L)
                // Missing and non-positive times are dropped, so a time of 0 counts as absent and
                // its id expires.
                if (peerId.isNotEmpty() && value > 0L) {
                    put(peerId, value)
                }
            }
        }
    }

    private fun writeLongMap(key: String, values: Map<String, Long>) {
        val json = JSONObject()
        // Sorted keys give stable output for the same map.
        for ((peerId, value) in values.toSortedMap()) {
            json.put(peerId, value)
        }
        prefs.edit().putString(key, json.toString()).apply()
    }

    companion object {
        /**
         * These strings are the stored key names; renaming them makes existing data unreachable.
         */
        private const val KEY_OUTGOING_PENDING = "outgoing_pending"
        private const val KEY_INCOMING_PENDING = "incoming_pending"
        private const val KEY_OUTGOING_PENDING_SINCE = "outgoing_pending_since"
        private const val KEY_ATTEMPTED_OUTGOING = "attempted_outgoing"
        private const val KEY_ATTEMPTED_INCOMING = "attempted_incoming"
        // How long an outgoing request may stay pending before it expires.
        private const val OUTGOING_REQUEST_TIMEOUT_MS = 6 * 60 * 1000L
    }
}
