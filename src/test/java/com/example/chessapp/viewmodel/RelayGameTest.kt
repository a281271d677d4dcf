/*
 * Tests relay games in GameViewModel, where moves travel as GAME_MOVE changes in the database
 * rather than over a socket. Own taps are recorded through RelayGameRepository. `received`
 * simulates an opponent move by inserting a foreign change with move number n under the shared
 * game id, using n as its creation time. The first character of the opponent id decides the
 * colours: "~" sorts after the local user id and "!" before it.
 */
package com.example.chessapp.viewmodel

import androidx.test.core.app.ApplicationProvider
import com.example.chessapp.data.local.AppDatabase
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.engine.PieceType
import com.example.chessapp.relay.RelayGameRepository
import com.example.chessapp.sync.Change
import com.example.chessapp.sync.ChangeType
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RelayGameTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val vm = GameViewModel(app)
    private val state get() = vm.uiState.value

    /** Ход соперника, пришедший по mesh. */
    private fun received(opponent: String, n: Int, uci: String) = AppDatabase.get(app).insertChange(
        Change.create("other-device", opponent, ChangeType.GAME_MOVE, JSONObject().put("n", n).put("uci", uci).toString(),
            createdAt = n.toLong(), gameId = RelayGameRepository(app).gameIdWith(opponent)),
        isOwn = false,
    )

    @Test fun movesOfBothPlayersMeetInOneGame() {
        vm.startRelayGame("~opponent") // больший userId: этот игрок белый
        vm.tap("e2e4")
        // The tap is stored as move 1 of the game with this opponent.
        assertEquals("e2e4", RelayGameRepository(app).movesFor("~opponent").single().uci)
        received("~opponent", 2, "e7e5")
        // The inserted change is not applied synchronously, so the test waits until white is to
        // move again.
        waitUntil { state.board.sideToMove == PieceColor.WHITE }
        // e5 (36) now holds black's pawn.
        assertEquals(PieceColor.BLACK, state.board[36]?.color)
    }

    @Test fun missingMoveHoldsLaterOnes() {
        received("!opponent", 3, "g1f3") // соперник белый; ходов 1 и 2 ещё нет
        vm.startRelayGame("!opponent")
        // Move 3 arrived before moves 1 and 2, so the game is waiting.
        assertTrue(state.relayWaitingForMove)
        received("!opponent", 1, "e2e4")
        waitUntil { state.board.sideToMove == PieceColor.BLACK }
        // The game is still waiting after move 1 is applied, because move 3 is held until move 2
        // exists.
        assertTrue(state.relayWaitingForMove)
        vm.tap("e7e5")
        // Playing e7e5 as move 2 closes the gap, so the held g1f3 is applied and a knight stands
        // on f3 (21).
        waitUntil { state.board[21]?.type == PieceType.KNIGHT }
        // Nothing is held any more, so the flag clears.
        assertEquals(false, state.relayWaitingForMove)
    }
}
