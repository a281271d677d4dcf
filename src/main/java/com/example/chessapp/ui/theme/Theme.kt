/*
 * Shared colours, corner radius and the glass modifier used across the UI components.
 */
package com.example.chessapp.ui.theme

import androidx.compose.foundation.background
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.*
import androidx.compose.ui.unit.dp

val ChessGreen = Color(0xFF4CAF50)
/**
 * panelBorder and panelFill are white at 25% and 12% opacity, so they lighten whatever lies behind
 * them instead of covering it.
 */
val panelBorder = Color.White.copy(alpha = 0.25f)
val panelFill = Color.White.copy(alpha = 0.12f)
val uiCornerRadius = 16.dp

/** Translucent "glass" fill clipped to [shape]. */
fun Modifier.glass(shape: Shape): Modifier = clip(shape).background(panelFill)
