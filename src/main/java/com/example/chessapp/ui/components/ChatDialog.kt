/*
 * Shows the game chat as a dialog with a scrolling list of bubbles, a text field, and buttons to
 * pick a photo, send the text or close. Only the draft text is held here; messages come in from
 * the caller and leave through onSendText and onSendImage, and GameViewModel appends sent messages
 * to the list it passes back.
 */
package com.example.chessapp.ui.components

import android.graphics.*
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.graphics.*
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.chessapp.ui.theme.ChessGreen
import com.example.chessapp.ui.theme.uiCornerRadius
import com.example.chessapp.viewmodel.ChatMessage

/** Game chat: own messages on the right in green, the opponent's on the left. */
@Composable
fun ChatDialog(messages: List<ChatMessage>, onSendText: (String) -> Unit, onSendImage: (Bitmap) -> Unit, onDismiss: () -> Unit) {
    val resolver = LocalContext.current.contentResolver
    var text by remember { mutableStateOf("") }
    // The system picker returns null when cancelled, and a file that doesn't decode as a bitmap is
    // dropped as well. The stream is closed after decoding, and the bitmap is passed on at full
    // size.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { resolver.openInputStream(it)?.use(BitmapFactory::decodeStream) }?.let(onSendImage)
    }
    Dialog(onDismiss) {
        Column(Modifier.background(Color(0xFF1E2B3A), RoundedCornerShape(uiCornerRadius)).padding(12.dp), Arrangement.spacedBy(8.dp)) {
            LazyColumn(Modifier.heightIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The row fills the width and is then wrapped to the sender's side, so each bubble
                // hugs its own edge and is at most 240 dp wide.
                items(messages) { m ->
                    Column(
                        Modifier.fillMaxWidth().wrapContentWidth(if (m.fromMe) Alignment.End else Alignment.Start).widthIn(max = 240.dp)
                            .background(if (m.fromMe) ChessGreen else Color(0xFF3A4756), RoundedCornerShape(12.dp)).padding(8.dp),
                    ) {
                        // Decoding is remembered per base64 string, so recomposition doesn't
                        // repeat it. An undecodable image shows nothing, and a message with both
                        // parts shows the image above the text.
                        m.imageBase64?.let { remember(it) { decodeChatImage(it) } }?.let { Image(it.asImageBitmap(), null) }
                        m.text?.let { Text(it, color = Color.White) }
                    }
                }
            }
            OutlinedTextField(text, { text = it }, placeholder = { Text("Сообщение") })
            Row {
                TextButton({ pick.launch("image/*") }) { Text("Фото") }
                // Blank drafts are ignored; the text is trimmed before sending and the field is
                // cleared afterwards.
                TextButton({ if (text.isNotBlank()) onSendText(text.trim()).also { text = "" } }) { Text("Отправить") }
                TextButton(onDismiss) { Text("Закрыть") }
            }
        }
    }
}
