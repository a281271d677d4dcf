/*
 * Lists five game modes: AI, puzzle and three player-versus-player variants.
 */
package com.example.chessapp.viewmodel

enum class GameMode {
    VS_AI,
    PUZZLE,
    VS_PLAYER_LOCAL,
    VS_PLAYER_NETWORK,
    VS_PLAYER_RELAY
}
