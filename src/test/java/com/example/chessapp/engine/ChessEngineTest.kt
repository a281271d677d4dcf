/*
 * Exercises the engine through UCI move strings. `play` replays a space-separated game from the
 * initial board and asserts that every move is legal before applying it. `can` and `st` then ask
 * about legality or status in the final position. Squares are indexed rank by rank from a1 = 0, so
 * g1 is 6, e2 is 12 and a8 is 56.
 */
package com.example.chessapp.engine

import com.example.chessapp.engine.GameStatus.*
import com.example.chessapp.engine.PieceColor.WHITE
import com.example.chessapp.engine.PieceType.*
import org.junit.Assert.*
import org.junit.Test

class ChessEngineTest {
    /**
     * The filter drops empty pieces, so empty or double-spaced strings are allowed. A malformed
     * move fails on the `!!`, and an illegal move fails with an assertion that names the move.
     */
    private fun play(moves: String) = moves.split(" ").filter { it > "" }.fold(Board.initial()) { b, u ->
        b.apply(Move.fromUci(u)!!.also { assertTrue(u, it in ChessEngine.legalMoves(b)) })
    }
    private fun can(moves: String, uci: String) = Move.fromUci(uci) in ChessEngine.legalMoves(play(moves))
    private fun st(moves: String) = ChessEngine.status(play(moves))

    @Test fun mateAndStalemate() {
        assertEquals(CHECKMATE, st("f2f3 e7e5 g2g4 d8h4"))
        assertEquals(STALEMATE, st("e2e3 a7a5 d1h5 a8a6 h5a5 h7h5 h2h4 a6h6 a5c7 f7f6 c7d7 e8f7 d7b7 " +
            "d8d3 b7b8 d3h7 b8c8 f7g6 c8e6"))
    }

    @Test fun castling() {
        val o = "e2e4 e7e5 g1f3 b8c6 f1c4 g8f6"
        assertTrue(play("$o e1g1").let { it[5] == Piece(ROOK, WHITE) && it.kingSquare(WHITE) == 6 })
        // Castling is refused once the rook or the king has moved and come back, even though the
        // position looks the same.
        assertFalse(can("$o h1g1 f6g8 g1h1 g8f6", "e1g1") || can("$o e1e2 f6g8 e2e1 g8f6", "e1g1"))
        // The rights value expected after the h1 rook is captured without ever having moved.
        assertEquals(14, play("g2g3 b7b6 a2a3 c8b7 a3a4 b7h1").castling) // h1 rook taken
        assertFalse(can("e2e4 b7b6 f1a6 c8a6 g1f3 e7e6", "e1g1")) // f1 attacked
    }

    @Test fun enPassant() {
        val o = "e2e4 a7a6 e4e5 d7d5"
        // The en passant capture e5d6 removes the black pawn on d5 (35).
        assertNull(play("$o e5d6")[35])
        // The capture is only allowed directly after the double push.
        assertFalse(can("$o a2a3 a6a5", "e5d6"))
    }

    @Test fun promotion() {
        val o = "a2a4 b7b5 a4b5 a7a6 b5a6 c8b7 a6b7 b8c6"
        // The b7 pawn (49) can push to the empty b8 or take the rook on a8, with four promotion
        // pieces each.
        assertEquals(8, ChessEngine.legalMovesFrom(play(o), 49).count { it.promotion != null })
        assertEquals(Piece(KNIGHT, WHITE), play("$o b7a8n")[56])
    }

    @Test fun draws() {
        val s = "g1f3 g8f6 f3g1 f6g8 "
        assertEquals(ONGOING, st(s))
        // Two rounds of knight moves bring the start position back a third time.
        assertEquals(DRAW_REPETITION, st(s + s))
        // 25 rounds are 100 half-moves without a capture or pawn move. The 50-move status wins
        // here even though the position also repeated.
        assertEquals(DRAW_50_MOVES, st(s.repeat(25)))
        // K+B v K+B, same colour
        val m = "e2e4 d7d5 e4d5 d8d5 d1h5 d5a2 h5h7 a2b1 h7g7 h8h2 g7g8 h2h1 a1a7 h1g1 a7b7 g1g2 g8f7 e8f7 b7b8 " +
            "g2f2 b8a8 b1c2 a8c8 f2f1 e1f1 c2d2 c8c7 d2b2 c7e7 f8e7"
        assertEquals(ONGOING, st(m))
        // The material draw is only reported after white's c1b2, not directly after black's last
        // capture.
        assertEquals(DRAW_MATERIAL, st("$m c1b2"))
    }

    @Test fun computer() {
        // The queen left on g4 is taken by the bishop.
        assertEquals("c8g4", ChessEngine.bestMove(play("e2e4 d7d5 d1g4"))?.toUci())
        assertEquals("h5f7", ChessEngine.bestMove(play("e2e4 e7e5 d1h5 b8c6 f1c4 g8f6"))?.toUci())
        // No move is returned when the side to move is mated.
        assertNull(ChessEngine.bestMove(play("f2f3 e7e5 g2g4 d8h4")))
    }
}
