package com.example.chessapp.mesh

import com.example.chessapp.sync.Change
import com.example.chessapp.sync.ChangeType

import org.json.JSONObject

/**
 * Payload команды PROFILE_CHANGED: объявление «я в сети», передаётся по mesh (WiFi и Bluetooth).
 * @param address адрес для прямой TCP-связи; для Bluetooth недоступен (null).
 */
data class PlayerAnnouncement(
    val userId: String,
    val name: String,
    val elo: Int,
    val hostingGame: Boolean,
    val address: String?,
    val viaBluetooth: Boolean,
    val announcedAt: Long
) {
    fun toPayload(): String = JSONObject().apply {
        put("userId", userId)
        put("name", name)
        put("elo", elo)
        put("hosting", hostingGame)
        // Leaving the key out, rather than writing null, lets fromChange's has("address") check
        // turn it back into a null address.
        if (address != null) put("address", address)
        put("bt", viaBluetooth)
        put("at", announcedAt)
    }.toString()

    companion object {
        fun changeType() = ChangeType.PROFILE_CHANGED

        fun fromChange(change: Change): PlayerAnnouncement? = try {
            val json = JSONObject(change.payload)
            PlayerAnnouncement(
                userId = json.optString("userId", change.userId),
                name = json.optString("name", "Игрок"),
                elo = json.optInt("elo", 0),
                hostingGame = json.optBoolean("hosting", false),
                address = if (json.has("address")) json.getString("address") else null,
                viaBluetooth = json.optBoolean("bt", false),
                announcedAt = json.optLong("at", change.timestamp)
            )
        } catch (e: Exception) {
            null
        }
    }
}
