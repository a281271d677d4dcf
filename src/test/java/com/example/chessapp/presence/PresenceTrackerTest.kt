/*
 * Checks three things: PresenceTracker keeps last-seen times so that a new tracker on the same
 * context reads them back, it maps their age to a presence state, and it formats the age as
 * Russian text.
 */
package com.example.chessapp.presence

import androidx.test.core.app.ApplicationProvider.getApplicationContext
import com.example.chessapp.presence.PresenceState.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PresenceTrackerTest {
    @Test
    fun statesAndLastSeen() {
        val now = System.currentTimeMillis()
        // Timestamps 1, 10, 200 and 3000 minutes ago.
        val ago = listOf(1, 10, 200, 3000).map { now - it * 60_000L }
        PresenceTracker(getApplicationContext()).run { ago.forEachIndexed { i, at -> markSeen("u$i", at) } }
        val t = PresenceTracker(getApplicationContext()) // reads what was kept
        // 1 min is online, 10 min is recent, and 200 and 3000 min are offline.
        assertEquals(listOf(ONLINE, RECENT, OFFLINE, OFFLINE), ago.indices.map { t.presenceOf("u$it").state })
        assertEquals(ago[2], t.presenceOf("u2").lastSeenAt)
        // A user never seen is offline with time 0.
        assertEquals(Presence(OFFLINE, 0), t.presenceOf("x"))
        // Ages round down: 200 min shows as 3 h and 3000 min (50 h) as 2 d, while 0 means never.
        assertEquals(listOf("был 10 мин назад", "был 3 ч назад", "был 2 д назад", "никогда"),
            (ago.drop(1) + 0L).map(PresenceTracker::formatLastSeen))
    }
}
