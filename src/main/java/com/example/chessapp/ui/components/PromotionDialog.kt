/*
 * Lets the player pick a promotion piece by tapping one of four glyphs drawn in the moving side's
 * colour.
 */
package com.example.chessapp.ui.components

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.*
import androidx.compose.ui.unit.*
import androidx.compose.ui.window.Dialog
import com.example.chessapp.engine.*
import com.example.chessapp.ui.theme.uiCornerRadius

/** The piece a pawn promotes to; dismissing cancels the move. */
@Composable
fun PromotionDialog(color: PieceColor, onChoose: (PieceType) -> Unit, onCancel: () -> Unit) = Dialog(onCancel) {
    // Light-square background; the glyph shadows keep both colours readable on it.
    Row(Modifier.background(lightSquare, RoundedCornerShape(uiCornerRadius))) {
        for (t in listOf(PieceType.QUEEN, PieceType.ROOK, PieceType.BISHOP, PieceType.KNIGHT)) {
            // Choosing doesn't close the dialog itself; the caller stops showing it, as
            // choosePromotion does by clearing pendingPromotion.
            Box(Modifier.size(64.dp).clickable { onChoose(t) }, contentAlignment = Alignment.Center) {
                PieceGlyph(Piece(t, color), 40.sp)
            }
        }
    }
}
