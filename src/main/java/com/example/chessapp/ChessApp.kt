/*
 * Initializes the profile and friends stores once at process start, before any activity or service
 * reads them.
 */
package com.example.chessapp

import android.app.Application
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.data.ProfileStore

class ChessApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ProfileStore.init(this)
        FriendsStore.init(this)
    }
}
