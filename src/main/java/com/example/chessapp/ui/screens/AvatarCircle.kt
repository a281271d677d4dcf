/*
 * Shows a round profile picture from base64 image text, using the chat image decoder, so it
 * accepts the same data as chat photos.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.*
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import com.example.chessapp.ui.components.decodeChatImage
import com.example.chessapp.ui.theme.ChessGreen

/** The avatar clipped to a circle; without a decodable image a filled circle with a person icon. */
@Composable
fun AvatarCircle(base64: String?, size: Dp, modifier: Modifier = Modifier) {
    // Decoding is remembered per string, so recomposition doesn't repeat it.
    val bitmap = remember(base64) { base64?.let(::decodeChatImage) }
    val m = modifier.size(size).clip(CircleShape)
    // Both branches share the size and the circle clip. Crop fills the circle without distortion,
    // and the icon is inset by a sixth of the size inside its 70%-alpha green fill.
    if (bitmap != null) Image(bitmap.asImageBitmap(), null, m, contentScale = ContentScale.Crop)
    else Icon(Icons.Filled.Person, null, m.background(ChessGreen.copy(alpha = 0.7f)).padding(size / 6), Color.White)
}
