/*
 * Gives this installation a random id kept in the private "device" preferences; madeOnce locks the
 * preferences object, so two concurrent first calls cannot store different UUIDs.
 */
package com.example.chessapp.data

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

object DeviceIdentity {
    fun deviceId(context: Context) = context.getSharedPreferences("device", Context.MODE_PRIVATE).madeOnce("id")
}

/** The value at [key]; the first call stores a new UUID there. */
internal fun SharedPreferences.madeOnce(key: String): String = synchronized(this) {
    getString(key, null) ?: UUID.randomUUID().toString().also { edit().putString(key, it).apply() }
}
