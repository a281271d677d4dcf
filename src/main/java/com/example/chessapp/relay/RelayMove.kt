package com.example.chessapp.relay

/** Один ход прочитанной из БД партии — внутреннее представление RelayGameRepository. */
data class RelayMove(val moveNumber: Int, val uci: String, val byUserId: String)
