/*
 * Keeps a two-player game relayed over the mesh as Change rows in the local database and reads it
 * back in order. Both sides derive the same gameId and colours from their sorted userIds, so
 * nothing has to be negotiated. invite and recordMove insert own Changes tagged with that gameId.
 * movesFor and hasPendingGap read the GAME_MOVE rows back, keep only the two players' moves and
 * key them by the payload's move number n. movesFor returns only the gapless run from move 1, so
 * moves that arrive out of order stay hidden until the missing one lands.
 */
package com.example.chessapp.relay

import android.content.Context

import com.example.chessapp.data.DeviceIdentity
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.data.local.AppDatabase
import com.example.chessapp.sync.Change
import com.example.chessapp.sync.ChangeType

import org.json.JSONObject

/**
 * Хранилище партий через ретрансляцию.
 *
 * Партия «через посредника» — это набор команд GAME_MOVE с одинаковым gameId и своей
 * нумерацией ходов (n = 1, 2, 3, ...). Репозиторий читает из БД полную историю партии
 * в правильном порядке.
 */
class RelayGameRepository(context: Context) {
    private val db = AppDatabase.get(context)
    private val deviceId = DeviceIdentity.deviceId(context)

    val selfUserId: String get() = ProfileStore.userId()

    /** Стабильный gameId для пары игроков — одинаков на обеих сторонах, не зависит от очерёдности. */
    fun gameIdWith(opponentUserId: String): String {
        // Sorting makes the id symmetric: for users "b" and "a" both devices get "relay:a|b".
        val ids = listOf(selfUserId, opponentUserId).sorted()
        return "relay:${ids[0]}|${ids[1]}"
    }

    /** Меньший по алфавиту userId играет белыми — детерминированно, без сервера. */
    fun whitePlayerId(opponentUserId: String): String =
        listOf(selfUserId, opponentUserId).sorted().first()

    /**
     * True exactly when this user's id sorts first, matching the ordering that gameIdWith uses.
     */
    fun iPlayWhite(opponentUserId: String): Boolean =
        whitePlayerId(opponentUserId) == selfUserId

    /** «Приглашение на игру» — просто первая запись в новой партии, чтобы она появилась у соперника. */
    fun invite(opponentUserId: String) {
        val gameId = gameIdWith(opponentUserId)
        val payload = JSONObject().put("gameId", gameId).put("from", selfUserId).toString()
        db.insertChange(
            Change.create(deviceId, selfUserId, ChangeType.GAME_INVITE, payload,
                createdAt = System.currentTimeMillis(), targetUserId = opponentUserId, gameId = gameId),
            isOwn = true
        )
    }

    /**
     * Записывает очередной ход. [moveNumber] нумерует оба чужих и свои ходы вместе, начиная с 1
     * для каждой партии отдельно — так расхождение видно: если номер пропущен между двумя другими,
     * ход где-то потерялся по дороге и его ещё нет в этой базе.
     */
    fun recordMove(opponentUserId: String, moveNumber: Int, uci: String) {
        val gameId = gameIdWith(opponentUserId)
        // The n stored here is the only number movesFor and hasPendingGap key on. A number that is
        // never recorded hides every later move from movesFor.
        val payload = JSONObject().put("n", moveNumber).put("uci", uci).toString()
        // createdAt используем как явную очерёдность.
        db.insertChange(
            Change.create(deviceId, selfUserId, ChangeType.GAME_MOVE, payload,
                createdAt = moveNumber.toLong(), targetUserId = opponentUserId, gameId = gameId),
            isOwn = true
        )
    }

    /**
     * Возвращает ходы партии с [opponentUserId] в порядке moveNumber, без пропусков и без дублей
     * (если один ход пришёл несколько раз — берём первый). Учитываются только ходы,
     * автор которых — этот игрок или [opponentUserId].
     */
    fun movesFor(opponentUserId: String): List<RelayMove> {
        val gameId = gameIdWith(opponentUserId)
        // Keyed by move number; the first row met for a number wins, so the row order returned by
        // changesForGame decides which duplicate is kept.
        val seen = sortedMapOf<Int, RelayMove>()
        for (change in db.changesForGame(gameId, ChangeType.GAME_MOVE)) {
            // Rows whose payload is not JSON or lacks n or uci are dropped silently.
            try {
                val json = JSONObject(change.payload)
                val moveNumber = json.getInt("n")
                // This check runs before the author check, so a third-party row never blocks a
                // later valid row with the same number.
                if (seen.containsKey(moveNumber)) continue
                // Ходы своей стороны или соперника; записи от третьих лиц пропускаем.
                val fromOpponent = change.userId == opponentUserId
                val fromSelf = change.userId == selfUserId
                if (fromOpponent || fromSelf) {
                    seen[moveNumber] = RelayMove(moveNumber, json.getString("uci"), change.userId)
                }
            } catch (_: Exception) {
            }
        }
        // Возвращаем только непрерывный префикс 1..K — всё после первой дыры ждёт,
        // пока не придёт недостающий ход.
        val result = ArrayList<RelayMove>()
        var expected = 1
        // With moves {1, 2, 4} stored, this returns 1 and 2 and stops at the missing 3.
        while (true) {
            val move = seen[expected] ?: break
            result.add(move)
            expected++
        }
        return result
    }

    /**
     * Есть ли пропуск в номерах зафиксированных ходов — признак, что часть ходов пока
     * не дошла до этого устройства.
     */
    fun hasPendingGap(opponentUserId: String): Boolean {
        val gameId = gameIdWith(opponentUserId)
        // Same author filter as movesFor, but there is no dedup step, because only the set of
        // numbers matters here.
        val all = db.changesForGame(gameId, ChangeType.GAME_MOVE)
            .filter { it.userId == opponentUserId || it.userId == selfUserId }
            .mapNotNull { change ->
                try {
                    JSONObject(change.payload).getInt("n")
                } catch (_: Exception) {
                    null
                }
            }
            .toSet()
        // With no readable moves there is nothing to compare, so there is no gap.
        if (all.isEmpty()) return false
        // For {1, 2, 4} the max is 4 and 3 is absent, so the result is true. {2} is also true
        // because 1 is missing. Numbers of 0 or below fall outside the range and are ignored.
        val maxKnown = all.max()
        // Дыра — есть такое n от 1 до максимального, которого нет в наборе.
        return (1..maxKnown).any { it !in all }
    }
}
