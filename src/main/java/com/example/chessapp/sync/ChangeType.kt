/*
 * Names the kinds of sync change and carries a relay flag for each.
 */
package com.example.chessapp.sync

enum class ChangeType {
    PROFILE_CHANGED,
    AVATAR_CHANGED,
    FRIEND_ADDED,
    PRESENCE,
    GAME_INVITE,
    GAME_MOVE,
    CHAT_MESSAGE,
    DELIVERY_ACK;

    /**
     * Every constant yields true; because the `when` has no else branch, a newly added constant
     * must be listed here or it won't compile.
     */
    val relayable: Boolean get() = when (this) {
        PRESENCE, PROFILE_CHANGED, AVATAR_CHANGED,
        FRIEND_ADDED, GAME_INVITE, GAME_MOVE, CHAT_MESSAGE, DELIVERY_ACK -> true
    }
}
