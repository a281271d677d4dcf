/*
 * Holds a position as 64 squares (a1 = 0, counted rank by rank). Each move copies the array into a
 * new Board and never changes an existing one. apply removes a pawn taken en passant, moves the
 * rook when the king castles, and clears castling rights through rightsOf. It also links the
 * repetition history lazily to the previous board.
 */
package com.example.chessapp.engine

import com.example.chessapp.engine.PieceColor.BLACK
import com.example.chessapp.engine.PieceColor.WHITE
import com.example.chessapp.engine.PieceType.KING
import com.example.chessapp.engine.PieceType.PAWN
import kotlin.math.abs

/**
 * An immutable position. [castling] bits: 1 = White O-O, 2 = White O-O-O, 4 = Black O-O, 8 = Black O-O-O.
 * [enPassant] is set only when a pawn can take there. [positions]: keys of the positions since the last
 * capture or pawn move (none before can recur), this one last.
 */
class Board private constructor(
    private val squares: Array<Piece?>,
    val sideToMove: PieceColor,
    val castling: Int,
    val enPassant: Int?,
    val halfMoveClock: Int,
    earlier: () -> List<String>,
) {
    val positions by lazy {
        // A key is the 64 symbols followed by the side, the castling bits and the en passant
        // square, e.g. the start position's key ends in "WHITE15null".
        earlier() + (String(CharArray(64) { squares[it]?.let(::symbol) ?: '.' }) + sideToMove + castling + enPassant)
    }

    operator fun get(square: Int) = squares[square]

    /**
     * Gives -1 when no king of that color is on the board.
     */
    fun kingSquare(color: PieceColor) = squares.indexOf(Piece(KING, color))

    /** The board after [move]; the caller makes sure it is legal. */
    fun apply(move: Move): Board {
        val (f, t, promo) = move
        val a = squares.copyOf()
        val p = a[f]!!
        val pawn = p.type == PAWN
        // Resets to 0 on any pawn move or capture; en passant is a pawn move, so it resets the
        // clock too.
        val clock = if (pawn || a[t] != null) 0 else halfMoveClock + 1
        // The pawn taken en passant stands on the mover's rank and the target's file, e.g. a pawn
        // from e5 (36) taking on d6 (43) removes d5 (32 + 3 = 35).
        if (pawn && t == enPassant) a[f / 8 * 8 + t % 8] = null
        if (p.type == KING && abs(t - f) == 2) {
            // A two-square king move is castling: the rook comes from three squares to the right
            // or four to the left and lands on the square the king crossed, e.g. e1-g1 moves the
            // rook from 7 to 5.
            val r = if (t > f) f + 3 else f - 4
            a[(f + t) / 2] = a[r]
            a[r] = null
        }
        a[t] = promo?.let { Piece(it, p.color) } ?: p
        a[f] = null
        // Recorded only when a capture is possible, so that otherwise equal positions produce the
        // same repetition key.
        val ep = ((f + t) / 2).takeIf {
            pawn && abs(t - f) == 16 &&
                listOf(t - 1, t + 1).any { it / 8 == t / 8 && a[it] == Piece(PAWN, p.color.opposite) }
        }
        // Moving from, or capturing on, a king or rook home square clears the matching rights,
        // e.g. a move from e1 (4) clears bits 1 and 2.
        val lost = (rightsOf[f] ?: 0) or (rightsOf[t] ?: 0)
        return Board(a, sideToMove.opposite, castling and lost.inv(), ep, clock) {
            // After a pawn move or capture the history starts anew; otherwise it is this board's
            // list, built only when first read.
            if (clock == 0) emptyList() else positions
        }
    }

    companion object {
        fun initial(): Board {
            // Listed from a1 upward, so White's uppercase pieces fill the first two ranks;
            // uppercase letters sort below 'a', which is how the color is chosen.
            val s = "RNBQKBNR" + "P".repeat(8) + ".".repeat(32) + "p".repeat(8) + "rnbqkbnr"
            return Board(Array(64) { i ->
                val t = "pnbrqk".indexOf(s[i].lowercaseChar())
                if (t < 0) null else Piece(PieceType.entries[t], if (s[i] < 'a') WHITE else BLACK)
            }, WHITE, 15, null, 0, ::emptyList)
        }
    }
}

/**
 * Letters follow PieceType order, uppercase for White, as in the board keys.
 */
private fun symbol(p: Piece) = "pnbrqk"[p.type.ordinal].let { if (p.color == WHITE) it.uppercaseChar() else it }

/** The castling rights lost when a piece leaves or is taken on a square. */
private val rightsOf = mapOf(0 to 2, 4 to 3, 7 to 1, 56 to 8, 60 to 12, 63 to 4)
