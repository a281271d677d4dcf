/*
 * Writes a change-log entry as a compact JSON object with one- or two-letter keys and parses it
 * back, so toJson and fromJson must keep the same key set; create builds a fresh entry with a
 * random UUID as its id.
 */
package com.example.chessapp.sync

import org.json.JSONObject
import java.util.UUID

/** One entry of the change log; the id is unique and kept when relayed. */
data class Change(
    val id: String, val deviceId: String, val userId: String, val type: ChangeType, val payload: String,
    val timestamp: Long, val targetUserId: String? = null, val gameId: String? = null,
) {
    /**
     * A null target or game id leaves its key out, because JSONObject.put removes the name when
     * the value is null.
     */
    fun toJson() = JSONObject().put("id", id).put("d", deviceId).put("u", userId).put("t", type.name)
        .put("p", payload).put("ts", timestamp).put("to", targetUserId).put("g", gameId)

    companion object {
        fun create(deviceId: String, userId: String, type: ChangeType, payload: String,
            createdAt: Long = System.currentTimeMillis(), targetUserId: String? = null, gameId: String? = null) =
            Change(UUID.randomUUID().toString(), deviceId, userId, type, payload, createdAt, targetUserId, gameId)

        /** null if malformed. */
        fun fromJson(json: JSONObject) = runCatching {
            json.run {
                // A missing key, a wrong value type or an unknown type name throws, and
                // runCatching turns that into null; an absent or non-string "to" or "g" becomes
                // null.
                Change(getString("id"), getString("d"), getString("u"), ChangeType.valueOf(getString("t")),
                    getString("p"), getLong("ts"), opt("to") as? String, opt("g") as? String)
            }
        }.getOrNull()
    }
}
