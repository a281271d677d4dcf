/*
 * Shared dark "glass" building blocks: a screen scaffold, a card, a solid green button and a
 * translucent outlined one, all with the theme's corner radius. The outlined button uses the same
 * colours enabled and disabled, so its dimming comes only from the 0.45 alpha.
 */
package com.example.chessapp.ui.components

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.*
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.*
import androidx.compose.ui.unit.dp
import com.example.chessapp.ui.theme.*

/** Dark full-screen background, a back button with the title, the content in a scrolling column. */
@Composable
fun GlassScaffold(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The gradient runs top to bottom. The header row stays fixed, while the content column below
    // takes the remaining height through weight and scrolls.
    Column(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF1E2B3A), Color(0xFF0B0E14))))) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = Color.White) }
            Text(title, color = Color.White, style = MaterialTheme.typography.titleLarge)
        }
        // The padding sits inside the scroll, so it moves with the content; children are spaced 12
        // dp apart.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp), Arrangement.spacedBy(12.dp), content = content)
    }
}

@Composable
fun GlassCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(uiCornerRadius)
    // glass clips to the shape and fills it, and the border uses the same shape, so the outline
    // follows the rounded corners.
    Column(modifier.glass(shape).border(1.dp, panelBorder, shape).padding(12.dp), content = content)
}

/**
 * Filled with ChessGreen and white content, rounded like the other glass pieces.
 */
@Composable
fun GlassButton(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) = Button(
    onClick, modifier, shape = RoundedCornerShape(uiCornerRadius),
    colors = ButtonDefaults.buttonColors(ChessGreen, Color.White), content = content,
)

/** Translucent, bordered; when disabled dimmer and not clickable. */
@Composable
fun GlassOutlinedButton(
    onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable RowScope.() -> Unit,
) = OutlinedButton(
    onClick, modifier.alpha(if (enabled) 1f else 0.45f), enabled, RoundedCornerShape(uiCornerRadius),
    ButtonDefaults.outlinedButtonColors(panelFill, Color.White, panelFill, Color.White),
    border = BorderStroke(1.dp, panelBorder), content = content,
)
