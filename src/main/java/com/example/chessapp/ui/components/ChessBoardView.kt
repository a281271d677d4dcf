/*
 * Draws a chessboard from a Board whose squares are indexed 0..63 as rank * 8 + file, so a1 is 0
 * and h8 is 63. It tints the king in check, the selection and the last move, dots the legal
 * targets, and reports each tap as a square index. PieceGlyph is also used by the promotion
 * dialog.
 */
package com.example.chessapp.ui.components

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.*
import androidx.compose.ui.graphics.*
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.*
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import com.example.chessapp.engine.*

internal val lightSquare = Color(0xFFEEEED2)

/** A filled glyph in its side's colour, outlined by a contrasting shadow. */
@Composable
internal fun PieceGlyph(piece: Piece, size: TextUnit) {
    val white = piece.color == PieceColor.WHITE
    Text(
        "♟♞♝♜♛♚"[piece.type.ordinal] + "\uFE0E", fontSize = size, color = if (white) Color.White else Color.Black,
        style = TextStyle(shadow = Shadow(if (white) Color.Black else Color.White, blurRadius = 6f)),
    )
}

/** 8×8 board, White at the bottom unless [flipped]; each square is described by its name ("e2"). */
@Composable
fun ChessBoardView(
    board: Board, selectedSquare: Int?, legalTargets: Set<Int>, kingInCheckSquare: Int?, flipped: Boolean,
    onSquareClick: (Int) -> Unit, lastMove: Move?, enabled: Boolean,
) = BoxWithConstraints(Modifier.fillMaxWidth().aspectRatio(1f)) {
    // The font size is a tenth of the board width, a bit smaller than one square, which is an
    // eighth.
    val glyph = with(LocalDensity.current) { (maxWidth / 10).toSp() }
    Column {
        for (row in 0..7) Row(Modifier.weight(1f)) {
            for (col in 0..7) {
                // Example: unflipped, row 0 col 4 is file 4, rank 7, square 60, "e8"; flipped, it
                // is file 3, rank 0, square 3, "d1".
                val file = if (flipped) 7 - col else col
                val rank = if (flipped) row else 7 - row
                val sq = rank * 8 + file
                // Only one tint per square, in the priority order check, selection, last move; a
                // null square never matches.
                val mark = when (sq) {
                    kingInCheckSquare -> Color(0xCCE53935)
                    selectedSquare -> Color(0x9942A5F5)
                    lastMove?.from, lastMove?.to -> Color(0x88FFEB3B)
                    else -> Color.Transparent
                }
                // Squares whose file + rank is even, such as a1, are dark; the mark is drawn over
                // that base colour.
                Box(
                    Modifier.weight(1f).fillMaxHeight()
                        .background(if ((file + rank) % 2 == 0) Color(0xFF769656) else lightSquare).background(mark)
                        .semantics { contentDescription = "${'a' + file}${rank + 1}" }
                        .clickable(enabled) { onSquareClick(sq) },
                    contentAlignment = Alignment.Center,
                ) {
                    board[sq]?.let { PieceGlyph(it, glyph) }
                    // The legal-target dot is drawn over any piece standing on the square.
                    if (sq in legalTargets) Box(Modifier.fillMaxSize(0.3f).background(Color(0x66000000), CircleShape))
                }
            }
        }
    }
}
