/*
 * Drives GameViewModel as a player would, through square taps, and reads uiState after each step.
 * `waitUntil` covers work done later on the main looper or other threads, such as the computer
 * move or the clock. JUnit builds a new instance for each test method, so each test gets a fresh
 * view model.
 */
package com.example.chessapp.viewmodel

import androidx.test.core.app.ApplicationProvider
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.engine.Piece
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.engine.PieceType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameViewModelTest {
    private val vm = GameViewModel(ApplicationProvider.getApplicationContext())
    private val state get() = vm.uiState.value

    @Test fun moveByTwoTapsAndComputerAnswers() {
        vm.startVsAi(NO_LIMIT_MILLIS)
        vm.tap("e2e4")
        // The move shows at once: e4 is 28.
        assertEquals(Piece(PieceType.PAWN, PieceColor.WHITE), state.board[28])
        // Waits for the computer's reply. Afterwards white is to move again and the last move's
        // target holds a black piece.
        waitUntil { !state.aiThinking && state.board.sideToMove == PieceColor.WHITE }
        assertEquals(PieceColor.BLACK, state.board[state.lastMove!!.to]?.color)
    }

    @Test fun promotionByTapsChosenOrCancelled() {
        vm.startLocal(NO_LIMIT_MILLIS)
        // The last tap pair a7b8 captures on b8 with a pawn. It only opens a promotion choice,
        // because the UCI names no piece.
        vm.tap("a2a4", "b7b5", "a4b5", "a7a6", "b5a6", "c8b7", "a6a7", "b7c6", "a7b8")
        val before = state.board
        vm.cancelPromotion()
        assertNull(state.pendingPromotion)
        // Cancelling leaves the board as it was before the choice.
        assertEquals(before, state.board)
        vm.tap("a7b8")
        vm.choosePromotion(PieceType.QUEEN)
        // Choosing the queen puts it on b8 (57) and passes the turn.
        assertEquals(Piece(PieceType.QUEEN, PieceColor.WHITE), state.board[57])
        assertEquals(PieceColor.BLACK, state.board.sideToMove)
    }

    @Test fun shortClockRunsOutForSideToMove() {
        // Each side gets 1 s. After white's move black's clock runs out, and then no clock is
        // running.
        vm.startLocal(1_000)
        vm.tap("e2e4")
        waitUntil { state.status == GameStatus.TIMEOUT }
        assertEquals(PieceColor.BLACK, state.timedOutSide)
        assertEquals(null, state.clockState!!.running)
    }

    @Test fun foolsMateInTwoPlayerGame() {
        vm.startLocal(NO_LIMIT_MILLIS)
        vm.tap("f2f3", "e7e5", "g2g4", "d8h4")
        assertEquals(GameStatus.CHECKMATE, state.status)
    }
}
