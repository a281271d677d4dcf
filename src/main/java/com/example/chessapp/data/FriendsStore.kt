/*
 * Keeps one JSON record per past opponent in the "friends" preferences, keyed by user id, and
 * reads the records back as FriendEntry values with the newest game first. recordOpponent rewrites
 * the whole record each time and carries over only the stored background. init must run before
 * either call.
 */
package com.example.chessapp.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

data class FriendEntry(
    val userId: String, val name: String, val elo: Int,
    val avatarBase64: String?, val backgroundBase64: String?, val lastPlayedMs: Long,
)

/** Opponents of past games: prefs "friends", userId -> JSON. */
object FriendsStore {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) { prefs = context.getSharedPreferences("friends", Context.MODE_PRIVATE) }

    /** Latest opponent first. */
    fun list() = prefs.all.map { (id, v) ->
        JSONObject(v as String).run {
            // Every stored value must be a JSON string with name, elo and at; a missing avatar or
            // bg key becomes null.
            FriendEntry(id, getString("name"), getInt("elo"), opt("avatar") as? String, opt("bg") as? String, getLong("at"))
        }
    }.sortedByDescending { it.lastPlayedMs }

    /** Adds or updates by userId, keeping a known background. */
    fun recordOpponent(userId: String, name: String, elo: Int, avatarBase64: String?) {
        // The old bg is read before the overwrite, because the new JSON would otherwise drop it; a
        // null avatar or bg leaves its key out of the record.
        val bg = prefs.getString(userId, null)?.let { JSONObject(it).opt("bg") }
        prefs.edit().putString(userId, JSONObject().put("name", name).put("elo", elo).put("avatar", avatarBase64)
            .put("bg", bg).put("at", System.currentTimeMillis()).toString()).apply()
    }
}
