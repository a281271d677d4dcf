/*
 * Reads the mesh port, the game port and the beacon targets as strings from the "settings"
 * preferences, falling back to fixed ports when a value is absent or not a number.
 */
package com.example.chessapp.data

import android.content.Context
import java.net.InetSocketAddress

/** Mesh ports and targets from prefs "settings" (Strings); bad targets are skipped. */
object Settings {
    private fun get(c: Context, key: String) = c.getSharedPreferences("settings", Context.MODE_PRIVATE).getString(key, null)

    fun meshPort(context: Context) = get(context, "mesh_port")?.toIntOrNull() ?: 45454
    fun gamePort(context: Context) = get(context, "game_port")?.toIntOrNull() ?: 45455

    fun meshTargets(context: Context) = (get(context, "mesh_targets") ?: "255.255.255.255:${meshPort(context)}")
        .split(',').mapNotNull { t ->
            runCatching { InetSocketAddress(t.substringBeforeLast(':').trim(), t.substringAfterLast(':').toInt()) }.getOrNull()
        }
}
