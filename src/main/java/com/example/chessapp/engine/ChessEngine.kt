/*
 * Generates moves, judges the game state and picks the computer's move for an immutable Board.
 * pseudo lists moves without regard to the mover's own king. legal applies each of them and drops
 * those that leave that king attacked, and status, bestMove and search all build on legal. The
 * search is a negamax alpha-beta over material with a small central bonus, followed by a
 * capture-only phase.
 */
package com.example.chessapp.engine

import com.example.chessapp.engine.PieceColor.WHITE
import com.example.chessapp.engine.PieceType.*

/** The rules of chess and the computer's move. */
object ChessEngine {
    // Direction pairs are (file, rank) offsets fed to step.
    private val ortho = listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1)
    private val diag = listOf(1 to 1, 1 to -1, -1 to 1, -1 to -1)
    private val all = ortho + diag
    private val jumps = listOf(1 to 2, 2 to 1, 2 to -1, 1 to -2, -1 to -2, -2 to -1, -2 to 1, -1 to 2)
    // Mate scores are ply - MATE, so a nearer mate is further from zero: being mated at ply 1
    // scores -99 999 and at ply 3 -99 997, and the winning side prefers the quicker mate.
    private const val MATE = 100_000

    fun isInCheck(board: Board, color: PieceColor) = attacked(board, board.kingSquare(color), color.opposite)

    fun legalMoves(board: Board) = legal(board).map { it.first }

    // Filters the full legal list, so each call generates every move of the position.
    fun legalMovesFrom(board: Board, square: Int) = legalMoves(board).filter { it.from == square }

    fun status(board: Board): GameStatus {
        // Squares of all non-king pieces in index order, used by the insufficient-material test.
        val rest = (0..63).filter { board[it].let { p -> p != null && p.type != KING } }
        val types = rest.map { board[it]!!.type }
        return when {
            legal(board).isEmpty() ->
                if (isInCheck(board, board.sideToMove)) GameStatus.CHECKMATE else GameStatus.STALEMATE
            // Checked after mate and stalemate, so a mate on the hundredth half-move still counts
            // as mate.
            board.halfMoveClock >= 100 -> GameStatus.DRAW_50_MOVES
            // The current key is last in positions, so this count includes itself; history resets
            // on pawn moves and captures, so only positions that can recur are compared.
            board.positions.count { it == board.positions.last() } >= 3 -> GameStatus.DRAW_REPETITION
            // Two bishops count only on same-colored squares; (rank + index) % 2 gives the color,
            // e.g. c1 (2) and f4 (29) both give 0.
            types in listOf(listOf(), listOf(BISHOP), listOf(KNIGHT)) || types == listOf(BISHOP, BISHOP) &&
                (rest[0] / 8 + rest[0]) % 2 == (rest[1] / 8 + rest[1]) % 2 -> GameStatus.DRAW_MATERIAL
            else -> GameStatus.ONGOING
        }
    }

    /** Alpha-beta (negamax) on material, [depth] plies; null when there is no legal move. */
    fun bestMove(board: Board, depth: Int = 3): Move? {
        var best: Move? = null
        // Below any reachable score, so the first legal move is always taken and null means there
        // was none.
        var alpha = -2 * MATE
        for ((m, b) in legal(board)) {
            // The reply is searched at ply 1 with the window (-2 * MATE, -alpha), so only the
            // upper bound tightens as better root moves appear.
            val v = -search(b, depth - 1, -2 * MATE, -alpha, 1)
            if (v > alpha) { alpha = v; best = m }
        }
        return best
    }

    /** Negamax; below [d] = 0 only captures are searched (quiescence), standing pat on the material. */
    private fun search(b: Board, d: Int, alpha: Int, beta: Int, ply: Int): Int {
        var a = alpha
        if (d <= 0) {
            a = maxOf(a, (0..63).sumOf { s ->
                val p = b[s] ?: return@sumOf 0
                // material, plus a little for central pieces to break ties
                val center = minOf(s % 8, 7 - s % 8) + minOf(s / 8, 7 - s / 8)
                // center is the distance to the nearest edge by file plus by rank: 0 in a corner
                // and 6 on d4, e4, d5 or e5, so a knight there scores 320 + 18. The king gets no
                // bonus.
                val v = worth(p.type) + if (p.type == KING) 0 else 3 * center
                if (p.color == b.sideToMove) v else -v
            })
            // If the static score already reaches beta, the branch is cut off without generating
            // captures.
            if (a >= beta) return a
        }
        // At or below the horizon only captures are searched, so the capture-only phase ends when
        // none is left; the depth keeps falling below zero meanwhile.
        val moves = legal(b, d <= 0)
        // Mate and stalemate are detected only above the horizon; there, stalemate scores 0, and
        // in the capture-only phase an empty list returns the static score.
        if (d > 0 && moves.isEmpty()) return if (isInCheck(b, b.sideToMove)) ply - MATE else 0
        for ((_, n) in moves) {
            // The child is scored from its own side, so its window is (-beta, -a) and its result
            // is negated; once a reaches beta, the remaining moves cannot change the outcome.
            a = maxOf(a, -search(n, d - 1, -beta, -a, ply + 1))
            if (a >= beta) break
        }
        return a
    }

    /** Legal moves (only captures if [captures]) with their boards, captures and promotions first. */
    private fun legal(b: Board, captures: Boolean = false) = pseudo(b).filter { !captures || b[it.to] != null }
        .map { it to b.apply(it) }.filter { !isInCheck(it.second, b.sideToMove) }.sortedByDescending { (m, _) ->
            worth(b[m.to]?.type) + worth(m.promotion) - worth(b[m.from]?.type) / 10
        }

    // Values by PieceType order: pawn 100, knight 320, bishop 330, rook 500, queen 900, king 0;
    // null (an empty square or no promotion) is 0.
    private fun worth(t: PieceType?) = if (t == null) 0 else intArrayOf(100, 320, 330, 500, 900, 0)[t.ordinal]

    private fun pseudo(b: Board): List<Move> {
        val c = b.sideToMove
        val m = ArrayList<Move>()
        for (s in 0..63) {
            val p = b[s]?.takeIf { it.color == c } ?: continue
            // Walks each direction until the edge or an own piece, adding a capture and then
            // stopping. With far false it takes one step, which serves both knight jumps and king
            // steps.
            fun slide(dirs: List<Pair<Int, Int>>, far: Boolean) = dirs.forEach { (df, dr) ->
                var t = s
                while (true) {
                    t = step(t, df, dr)
                    if (t < 0 || b[t]?.color == c) break
                    m += Move(s, t)
                    if (b[t] != null || !far) break
                }
            }
            when (p.type) {
                PAWN -> {
                    val fw = if (c == WHITE) 1 else -1
                    fun add(t: Int) {
                        // Ranks 0 and 7 are the only ones where rank % 7 is 0, so reaching either
                        // adds all four promotions.
                        if (t / 8 % 7 == 0) for (q in listOf(QUEEN, ROOK, BISHOP, KNIGHT)) m += Move(s, t, q)
                        else m += Move(s, t)
                    }
                    val one = s + 8 * fw
                    if (b[one] == null) {
                        add(one)
                        // The double step requires the home rank and an empty second square; the
                        // enclosing test has already found the first square empty.
                        if (s / 8 == (if (c == WHITE) 1 else 6) && b[one + 8 * fw] == null) m += Move(s, one + 8 * fw)
                    }
                    for (df in listOf(-1, 1)) {
                        val t = step(s, df, fw)
                        // Diagonal targets must hold an enemy piece or be the en passant square;
                        // step gives -1 off the board, so pawns on the a and h files do not wrap.
                        if (t >= 0 && (b[t]?.color == c.opposite || t == b.enPassant)) add(t)
                    }
                }
                KNIGHT -> slide(jumps, false)
                BISHOP -> slide(diag, true)
                ROOK -> slide(ortho, true)
                QUEEN -> slide(all, true)
                KING -> {
                    slide(all, false)
                    // castling: the squares between empty, the king not in check nor passing an attacked square
                    fun castle(right: Int, dir: Int, n: Int) {
                        // Shifting by 2 * ordinal moves Black's bits 4 and 8 down to 1 and 2, so
                        // one test serves both colors. O-O needs two empty squares and O-O-O
                        // three; only the start square and the crossed square are tested for
                        // attack, and the legality filter in legal rejects a king that lands in
                        // check.
                        if (b.castling shr 2 * c.ordinal and right != 0 && (1..n).all { b[s + dir * it] == null } &&
                            !attacked(b, s, c.opposite) && !attacked(b, s + dir, c.opposite)) m += Move(s, s + 2 * dir)
                    }
                    castle(1, 1, 2)
                    castle(2, -1, 3)
                }
            }
        }
        return m
    }

    private fun attacked(b: Board, s: Int, by: PieceColor): Boolean {
        // True only for a real square holding a piece of the attacking color and one of the given
        // types.
        fun at(t: Int, vararg types: PieceType) = t >= 0 && b[t]?.let { it.color == by && it.type in types } == true
        fun ray(d: Pair<Int, Int>): Int {
            var t = s
            // Stops at the first occupied square or at -1, so only the nearest piece on each ray
            // is tested.
            do t = step(t, d.first, d.second) while (t >= 0 && b[t] == null)
            return t
        }
        // A pawn attacks toward its own moving direction, so the attacker stands one rank behind
        // s, e.g. e4 (28) is hit by White pawns on d3 (19) or f3 (21).
        val back = if (by == WHITE) -1 else 1
        return at(step(s, 1, back), PAWN) || at(step(s, -1, back), PAWN) ||
            jumps.any { at(step(s, it.first, it.second), KNIGHT) } ||
            all.any { at(step(s, it.first, it.second), KING) } ||
            ortho.any { at(ray(it), ROOK, QUEEN) } || diag.any { at(ray(it), BISHOP, QUEEN) }
    }

    private fun step(s: Int, df: Int, dr: Int): Int {
        val f = s % 8 + df
        val r = s / 8 + dr
        // Works in files and ranks rather than raw indexes, so no move wraps across an edge, e.g.
        // step(7, 1, 0) from h1 gives -1.
        return if (f in 0..7 && r in 0..7) r * 8 + f else -1
    }
}
