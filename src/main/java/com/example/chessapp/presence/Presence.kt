/*
 * Stores, per user id, the last time that user was seen in shared preferences and turns it into a
 * three-level presence and a Russian "last seen" label, both counted in whole minutes from now.
 */
package com.example.chessapp.presence

import android.content.Context

enum class PresenceState { ONLINE, RECENT, OFFLINE }

data class Presence(val state: PresenceState, val lastSeenAt: Long)

/** When each user was last heard on the mesh (prefs "presence"). */
class PresenceTracker(context: Context) {
    private val prefs = context.getSharedPreferences("presence", Context.MODE_PRIVATE)

    fun markSeen(userId: String, atMillis: Long = System.currentTimeMillis()) {
        // Keeps only the newest time; earlier or equal reports are dropped, so out-of-order
        // reports can't move it back.
        if (atMillis > prefs.getLong(userId, 0)) prefs.edit().putLong(userId, atMillis).apply()
    }

    fun presenceOf(userId: String): Presence {
        val at = prefs.getLong(userId, 0)
        val m = minutesSince(at)
        // Example: seen 5 minutes ago is RECENT, 1 minute ago ONLINE, 30 minutes ago or never
        // OFFLINE.
        return Presence(if (at <= 0 || m >= 30) PresenceState.OFFLINE else if (m < 2) PresenceState.ONLINE else PresenceState.RECENT, at)
    }

    companion object {
        /**
         * A time in the future counts as 0 minutes instead of a negative value.
         */
        private fun minutesSince(millis: Long) = ((System.currentTimeMillis() - millis) / 60_000).coerceAtLeast(0)

        fun formatLastSeen(millis: Long): String {
            val m = minutesSince(millis)
            // Under an hour shows minutes, under a day hours, otherwise days, so 90 minutes reads
            // as 1 hour.
            return if (millis <= 0) "никогда" else if (m < 60) "был $m мин назад"
            else if (m < 1440) "был ${m / 60} ч назад" else "был ${m / 1440} д назад"
        }
    }
}
