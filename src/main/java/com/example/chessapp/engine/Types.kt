/*
 * Defines the engine's basic values. Ordinals matter: "pnbrqk" strings and value tables are
 * indexed by PieceType order, and castling bits by PieceColor order.
 */
package com.example.chessapp.engine

enum class PieceColor { WHITE, BLACK; val opposite: PieceColor get() = if (this == WHITE) BLACK else WHITE }

enum class PieceType { PAWN, KNIGHT, BISHOP, ROOK, QUEEN, KING }

data class Piece(val type: PieceType, val color: PieceColor)

enum class GameStatus {
    ONGOING, CHECKMATE, STALEMATE, DRAW_50_MOVES, DRAW_REPETITION, DRAW_MATERIAL, TIMEOUT, RESIGNATION, DRAW_AGREEMENT
}

/** A move between squares 0..63 (a1 = 0, h8 = 63); UCI text "e2e4", "e7e8q". */
data class Move(val from: Int, val to: Int, val promotion: PieceType? = null) {
    /**
     * The promotion letter is lowercase in "pnbrqk" order, e.g. Move(52, 60, QUEEN) gives e7e8q.
     */
    fun toUci() = name(from) + name(to) + (promotion?.let { "pnbrqk"[it.ordinal] } ?: "")

    companion object {
        fun fromUci(uci: String): Move? {
            if (uci.length !in 4..5) return null
            // Files are counted from 'a' and ranks from '1', so "e2e4" yields 4, 1, 4, 3, which
            // become squares 12 and 28.
            val (f, r, tf, tr) = uci.take(4).mapIndexed { i, c -> c - if (i % 2 == 0) 'a' else '1' }
            if (listOf(f, r, tf, tr).any { it !in 0..7 }) return null
            val p = if (uci.length == 4) null
                else PieceType.entries["pnbrqk".indexOf(uci[4]).takeIf { it in 1..4 } ?: return null]
            return Move(r * 8 + f, tr * 8 + tf, p)
        }
    }
}

private fun name(s: Int) = "${'a' + s % 8}${s / 8 + 1}"
