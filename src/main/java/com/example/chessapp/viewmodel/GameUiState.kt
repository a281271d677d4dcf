/*
 * Holds the immutable snapshot a game screen renders, covering the board, selection, status,
 * clocks, network and relay flags, offers and chat; GameViewModel replaces it with copies.
 */
package com.example.chessapp.viewmodel

import com.example.chessapp.data.FriendEntry
import com.example.chessapp.engine.Board
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.engine.Move
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.network.ConnectionState

/** Часы партии; [running] — чьё время идёт (null — стоят). */
data class ClockState(val whiteMillis: Long, val blackMillis: Long, val running: PieceColor?)

/**
 * Either text or imageBase64 may be null; fromMe decides the bubble's side and colour.
 */
data class ChatMessage(val fromMe: Boolean, val text: String?, val imageBase64: String?)

/**
 * The defaults describe a fresh game against the computer as White. pendingPromotion holds a move
 * that still lacks its piece. clockState is null in relay games, and timedOutSide and resignedSide
 * are set together with the matching status.
 */
data class GameUiState(
    val mode: GameMode = GameMode.VS_AI,
    val board: Board = Board.initial(),
    val myColor: PieceColor = PieceColor.WHITE,
    val selectedSquare: Int? = null,
    val legalTargetsFromSelected: Set<Int> = emptySet(),
    val lastMove: Move? = null,
    val status: GameStatus = GameStatus.ONGOING,
    val pendingPromotion: Move? = null,
    val aiThinking: Boolean = false,
    val clockState: ClockState? = null,
    val timedOutSide: PieceColor? = null,
    val resignedSide: PieceColor? = null,
    val connectionState: ConnectionState = ConnectionState.DISCONNECTED,
    val lanHostAddress: String? = null,
    val gameStarted: Boolean = false,
    val opponentProfile: FriendEntry? = null,
    val drawOfferSentByMe: Boolean = false,
    val drawOfferFromOpponent: Boolean = false,
    val unreadChatCount: Int = 0,
    val chatMessages: List<ChatMessage> = emptyList(),
    val opponentLeft: Boolean = false,
    val rematchOfferFromOpponent: Boolean = false,
    val rematchOfferedByMe: Boolean = false,
    val relayWaitingForMove: Boolean = false,
)
