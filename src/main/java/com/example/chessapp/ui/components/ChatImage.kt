/*
 * Converts images to and from base64 text; decoding serves chat photos and avatars, and encoding
 * shrinks and recompresses the image as JPEG.
 */
package com.example.chessapp.ui.components

import android.graphics.*
import android.util.Base64
import java.io.ByteArrayOutputStream

/** A chat image from base64; null when the data is not an image. */
fun decodeChatImage(base64: String): Bitmap? = runCatching {
    // Bad base64 throws, and bytes that aren't an image give null; both cases end as null.
    val bytes = Base64.decode(base64, Base64.DEFAULT)
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}.getOrNull()

/** Base64 JPEG of [bitmap], scaled so its longest side is at most 480 px. */
fun encodeChatImage(bitmap: Bitmap): String {
    // The 480 floor stops upscaling: 1920×1080 gives k = 0.25 and 480×270, while 300×200 keeps k =
    // 1. maxOf(1, …) keeps a very thin image at least one pixel wide.
    val k = 480f / maxOf(bitmap.width, bitmap.height, 480)
    val out = ByteArrayOutputStream()
    Bitmap.createScaledBitmap(bitmap, maxOf(1, (bitmap.width * k).toInt()), maxOf(1, (bitmap.height * k).toInt()), true)
        .compress(Bitmap.CompressFormat.JPEG, 70, out)
    // NO_WRAP produces a single line with no newlines.
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}
