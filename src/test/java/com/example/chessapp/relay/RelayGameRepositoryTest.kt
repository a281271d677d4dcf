/*
 * Builds a relay game's move list from two sources. Local moves come from recordMove, and incoming
 * GAME_MOVE changes stored in AppDatabase carry a move number n and a UCI string under the game id
 * shared with the opponent. Moves are ordered by n, and the list stops before the first missing
 * number.
 */
package com.example.chessapp.relay

import android.content.Context
import androidx.test.core.app.ApplicationProvider.getApplicationContext
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.data.local.AppDatabase
import com.example.chessapp.sync.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RelayGameRepositoryTest {
    @Test
    fun movesInOrderDedupedUpToGap() {
        val ctx = getApplicationContext<Context>()
        ProfileStore.init(ctx)
        val repo = RelayGameRepository(ctx)
        val db = AppDatabase.get(ctx)
        // Stores an incoming move as a foreign change (isOwn false) under the game id with o,
        // authored by o unless another user is given.
        fun got(n: Int, uci: String, user: String = "o") = Change.create("d", user, ChangeType.GAME_MOVE,
            JSONObject().put("n", n).put("uci", uci).toString(), gameId = repo.gameIdWith("o"))
            .also { db.insertChange(it, false) }
        repo.recordMove("o", 3, "g1f3")
        // A move from a third user under the same game id is not part of the game.
        got(2, "a7a6", "third")
        val e5 = got(2, "e7e5")
        repo.recordMove("o", 1, "e2e4")
        // This is a second move numbered 2 from o. The earlier e7e5 is the one kept, and inserting
        // e5 again adds no copy.
        got(2, "d7d5")
        db.insertChange(e5, false)
        val want = listOf("e2e4", "e7e5", "g1f3")
        // The moves come out in n order, not in arrival order.
        assertEquals(want, repo.movesFor("o").map { it.uci })
        assertFalse(repo.hasPendingGap("o"))
        // Move 5 without move 4 is held back: the list still stops at 3 and the gap is reported.
        got(5, "b8c6") // 4 is missing
        assertEquals(want, repo.movesFor("o").map { it.uci })
        assertTrue(repo.hasPendingGap("o"))
    }
}
