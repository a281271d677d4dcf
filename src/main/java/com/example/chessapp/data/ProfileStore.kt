/*
 * Reads this player's profile from the "profile" preferences with fallbacks: a default name, an
 * Elo of 1200 and no avatar. The user id is created on first use and then reused.
 */
package com.example.chessapp.data

import android.content.Context
import android.content.SharedPreferences

/** This player's profile; the Application calls init. */
object ProfileStore {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) { prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE) }

    fun userId() = prefs.madeOnce("user_id")
    fun name() = prefs.getString("name", null) ?: "Игрок"
    fun elo() = prefs.getInt("elo", 1200)
    fun avatarBase64(): String? = prefs.getString("avatar", null)
}
