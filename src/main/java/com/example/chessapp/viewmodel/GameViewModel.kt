/*
 * Runs one chess game at a time: against the engine, two players on one device, over a TCP or
 * Bluetooth link, or through a mesh relay. Each change is published as a new GameUiState. makeMove
 * checks every move for legality and then routes it by mode, either out over the link, into the
 * relay repository, or on to the engine's reply. Each start closes the previous session, then
 * newGame resets the board and restarts the clock. Socket threads end in connected, which feeds
 * incoming messages to onMessage; they share the servers lock and the volatile link with the main
 * thread.
 */
package com.example.chessapp.viewmodel

import android.app.Application
import android.bluetooth.BluetoothServerSocket
import android.graphics.Bitmap
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.chessapp.data.FriendEntry
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.data.Settings
import com.example.chessapp.engine.ChessEngine
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.engine.Move
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.engine.PieceType
import com.example.chessapp.mesh.MeshRegistry
import com.example.chessapp.network.ConnectionState
import com.example.chessapp.network.GameLink
import com.example.chessapp.network.bluetoothAdapter
import com.example.chessapp.network.localIpv4
import com.example.chessapp.relay.RelayGameRepository
import com.example.chessapp.ui.components.encodeChatImage
import java.io.Closeable
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Время от года и больше — «без лимита»: часы не кончаются. */
const val NO_LIMIT_MILLIS = 365L * 24 * 60 * 60 * 1000

class GameViewModel(app: Application) : AndroidViewModel(app) {
    private val _uiState = MutableStateFlow(GameUiState())
    val uiState: StateFlow<GameUiState> = _uiState

    /**
     * Per-side starting time in ms, copied into each new clock. The joiner takes the host's value
     * from hello, and rematchVsAi reuses it.
     */
    private var timeControl = NO_LIMIT_MILLIS
    private var clockJob: Job? = null
    private var aiJob: Job? = null
    private var relayJob: Job? = null
    /**
     * Volatile because socket threads set and clear it while UI calls read it; while it is null,
     * every link?.send is skipped.
     */
    @Volatile private var link: GameLink? = null
    /**
     * Listeners opened by hostNetworkGame. Their lock is also held where connected accepts a link
     * and where closeSession drops it, and closing a listener makes its blocked accept throw.
     */
    private val servers = mutableListOf<Closeable>()
    private val relay by lazy { RelayGameRepository(app) }
    private var relayOpponent: String? = null
    /**
     * Relay moves on the board, counting both sides, and also the number an own move is recorded
     * under: after three moves, mine is recorded as 4.
     */
    private var relayApplied = 0

    fun startVsAi(timeMillis: Long) = start(GameMode.VS_AI, timeMillis)

    fun startLocal(timeMillis: Long) = start(GameMode.VS_PLAYER_LOCAL, timeMillis)

    fun rematchVsAi() = startVsAi(timeControl)

    /**
     * closeSession runs first, so an old link, listener or relay poll can't reach the new game.
     */
    private fun start(mode: GameMode, timeMillis: Long, myColor: PieceColor = PieceColor.WHITE) {
        closeSession()
        timeControl = timeMillis
        newGame(GameUiState(mode = mode, myColor = myColor, gameStarted = mode != GameMode.VS_PLAYER_NETWORK))
    }

    /** Новая партия с начальной позиции; поля связи и чата берутся из [base]. */
    private fun newGame(base: GameUiState) {
        aiJob?.cancel()
        val clock = if (base.mode == GameMode.VS_PLAYER_RELAY) null else ClockState(timeControl, timeControl, null)
        // Only mode, colour, start flag, connection, opponent and chat carry over. Board, status,
        // clocks and all offer flags reset, so a rematch keeps the chat history.
        _uiState.value = GameUiState(
            mode = base.mode, myColor = base.myColor, clockState = clock, gameStarted = base.gameStarted,
            connectionState = base.connectionState, lanHostAddress = base.lanHostAddress,
            opponentProfile = base.opponentProfile, chatMessages = base.chatMessages, unreadChatCount = base.unreadChatCount,
        )
        clockJob?.cancel()
        if (clock != null) clockJob = viewModelScope.launch { runClock() }
    }

    /**
     * Charges the measured elapsed time, not an assumed 100 ms, to the side to move;
     * elapsedRealtime is monotonic, so wall-clock changes don't affect it.
     */
    private suspend fun runClock() {
        var last = SystemClock.elapsedRealtime()
        while (true) {
            delay(100)
            val now = SystemClock.elapsedRealtime()
            val spent = now - last
            last = now
            _uiState.update { s ->
                val c = s.clockState ?: return@update s
                val side = s.board.sideToMove
                when {
                    s.status != GameStatus.ONGOING -> s.copy(clockState = c.copy(running = null))
                    // Before hello the clocks stand still; last keeps advancing, so the wait is
                    // never charged later.
                    !s.gameStarted -> s
                    timeControl >= NO_LIMIT_MILLIS -> s.copy(clockState = c.copy(running = side))
                    else -> {
                        // Example: White has 5000 ms and 120 ms have passed, leaving 4880; an
                        // overrun clamps at 0.
                        val left = maxOf(0, (if (side == PieceColor.WHITE) c.whiteMillis else c.blackMillis) - spent)
                        val next = if (side == PieceColor.WHITE) c.copy(whiteMillis = left, running = side)
                        else c.copy(blackMillis = left, running = side)
                        // At 0 the game ends as TIMEOUT for that side, and an engine move still in
                        // flight is then rejected by makeMove's status check.
                        if (left > 0) s.copy(clockState = next)
                        else s.copy(clockState = next.copy(running = null), status = GameStatus.TIMEOUT, timedOutSide = side, aiThinking = false)
                    }
                }
            }
        }
    }

    /** Может ли этот игрок сейчас ходить с доски. */
    private fun canMove(s: GameUiState) = s.status == GameStatus.ONGOING && s.pendingPromotion == null && !s.aiThinking &&
        when (s.mode) {
            GameMode.VS_PLAYER_LOCAL -> true
            // Network play also needs hello to have arrived and a connected link; AI and relay
            // games only need it to be this player's colour to move.
            GameMode.VS_PLAYER_NETWORK ->
                s.board.sideToMove == s.myColor && s.gameStarted && s.connectionState == ConnectionState.CONNECTED
            else -> s.board.sideToMove == s.myColor
        }

    /**
     * Two-tap input: tapping a piece of the side to move selects it and caches its targets, and
     * tapping a target then moves. With e2 selected, tapping another own piece such as d2 switches
     * to it.
     */
    fun onSquareClick(square: Int) {
        val s = _uiState.value
        if (!canMove(s)) return
        val from = s.selectedSquare
        if (from != null && square in s.legalTargetsFromSelected) {
            // In chess only promotions give several legal moves with the same from and to, one per
            // piece, so this filter decides whether to ask.
            val moves = ChessEngine.legalMovesFrom(s.board, from).filter { it.to == square }
            if (moves.any { it.promotion != null }) {
                _uiState.update { it.copy(pendingPromotion = Move(from, square), selectedSquare = null, legalTargetsFromSelected = emptySet()) }
            } else {
                makeMove(moves.first())
            }
            return
        }
        val piece = s.board[square]
        _uiState.update {
            // An own piece, including the one already selected, is (re)selected; an empty square
            // or an enemy piece clears the selection.
            if (piece != null && piece.color == s.board.sideToMove) {
                it.copy(selectedSquare = square, legalTargetsFromSelected = ChessEngine.legalMovesFrom(s.board, square).map { m -> m.to }.toSet())
            } else {
                it.copy(selectedSquare = null, legalTargetsFromSelected = emptySet())
            }
        }
    }

    fun choosePromotion(type: PieceType) {
        val pending = _uiState.value.pendingPromotion ?: return
        _uiState.update { it.copy(pendingPromotion = null) }
        makeMove(pending.copy(promotion = type))
    }

    fun cancelPromotion() = _uiState.update { it.copy(pendingPromotion = null) }

    /**
     * Единственный путь хода — тап, компьютер, сеть и реле. Ход соперника ([byMe] = false)
     * проверяется на допустимость; свой ход уходит сопернику.
     */
    private fun makeMove(move: Move, byMe: Boolean = true): Boolean {
        var applied = false
        _uiState.update { s ->
            applied = s.status == GameStatus.ONGOING && move in ChessEngine.legalMoves(s.board)
            if (!applied) return@update s
            val board = s.board.apply(move)
            s.copy(
                board = board, lastMove = move, status = ChessEngine.status(board),
                selectedSquare = null, legalTargetsFromSelected = emptySet(), aiThinking = false,
            )
        }
        // A rejected move is neither sent nor recorded, and the false result lets syncRelay stop
        // at it.
        if (!applied) return false
        val s = _uiState.value
        when (s.mode) {
            GameMode.VS_PLAYER_NETWORK -> if (byMe) link?.send(message("move").put("uci", move.toUci()))
            GameMode.VS_PLAYER_RELAY -> {
                // Counted for both sides so it matches the moves on the board; an own move is
                // recorded under the new count.
                relayApplied++
                if (byMe) relayOpponent?.let { relay.recordMove(it, relayApplied, move.toUci()) }
            }
            // The player's move triggers the engine's reply; the engine's own move leaves the
            // player to move, so this doesn't loop.
            GameMode.VS_AI -> if (s.status == GameStatus.ONGOING && s.board.sideToMove != s.myColor) computerMove()
            else -> Unit
        }
        return true
    }

    /**
     * Searches a snapshot of the board on the Default dispatcher; aiThinking blocks board input
     * meanwhile.
     */
    private fun computerMove() {
        val board = _uiState.value.board
        _uiState.update { it.copy(aiThinking = true) }
        aiJob = viewModelScope.launch {
            val move = withContext(Dispatchers.Default) { ChessEngine.bestMove(board) }
            _uiState.update { it.copy(aiThinking = false) }
            // Applied only if the board is still the very object that was searched, so a result
            // from before a new game is dropped; it still passes makeMove's legality check.
            if (move != null && _uiState.value.board === board) makeMove(move, byMe = false)
        }
    }

    /** Сдача: в игре на одном устройстве сдаётся сторона, чей ход. */
    fun resign() {
        val s = _uiState.value
        if (s.status != GameStatus.ONGOING) return
        val side = if (s.mode == GameMode.VS_PLAYER_LOCAL) s.board.sideToMove else s.myColor
        _uiState.update { it.copy(status = GameStatus.RESIGNATION, resignedSide = side, aiThinking = false) }
        link?.send(message("resign"))
    }

    fun offerDraw() {
        _uiState.update { it.copy(drawOfferSentByMe = true) }
        link?.send(message("draw"))
    }

    fun respondToDrawOffer(accept: Boolean) {
        _uiState.update { drawAnswered(it.copy(drawOfferFromOpponent = false), accept) }
        link?.send(message("draw_reply").put("accept", accept))
    }

    /**
     * Shared by both ends: accepting turns an ongoing game into DRAW_AGREEMENT, and an answer
     * after the game ended changes nothing.
     */
    private fun drawAnswered(s: GameUiState, accept: Boolean) =
        if (accept && s.status == GameStatus.ONGOING) s.copy(status = GameStatus.DRAW_AGREEMENT) else s

    fun sendChatMessage(text: String) = sendChat(ChatMessage(true, text, null))

    fun sendChatImage(bitmap: Bitmap) = sendChat(ChatMessage(true, null, encodeChatImage(bitmap)))

    /**
     * The message is added to the local list before it is sent. putOpt leaves out null fields,
     * which the receiver reads back as empty strings and turns into null.
     */
    private fun sendChat(chat: ChatMessage) {
        _uiState.update { it.copy(chatMessages = it.chatMessages + chat) }
        link?.send(message("chat").putOpt("text", chat.text).putOpt("image", chat.imageBase64))
    }

    fun markChatRead() = _uiState.update { it.copy(unreadChatCount = 0) }

    fun offerRematch() {
        _uiState.update { it.copy(rematchOfferedByMe = true) }
        link?.send(message("rematch"))
    }

    /**
     * The reply goes out before the reset, and the opponent resets on receiving it. Both keep
     * their colours, so the host stays White.
     */
    fun acceptRematch() {
        link?.send(message("rematch_reply").put("accept", true))
        newGame(_uiState.value)
    }

    fun declineRematch() {
        _uiState.update { it.copy(rematchOfferFromOpponent = false) }
        link?.send(message("rematch_reply").put("accept", false))
    }

    // --- Сетевая партия (Wi-Fi/TCP или Bluetooth/RFCOMM). Хост играет белыми.

    fun hostNetworkGame(timeMillis: Long) {
        start(GameMode.VS_PLAYER_NETWORK, timeMillis)
        val port = Settings.gamePort(getApplication())
        _uiState.update { it.copy(connectionState = ConnectionState.CONNECTING, lanHostAddress = "${localIpv4()}:$port") }
        MeshRegistry.hostingGame = true
        thread {
            try {
                // reuseAddress is set before bind so the port can be bound again soon after a
                // previous game closed it.
                val server = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(port)) }
                synchronized(servers) { servers += server }
                val socket = server.accept()
                connected(GameLink(socket.getInputStream(), socket.getOutputStream(), socket))
            } catch (_: Exception) {
                // Only a CONNECTING state turns FAILED, so the exception raised when another
                // connection closes this listener leaves CONNECTED alone.
                _uiState.update { if (it.connectionState == ConnectionState.CONNECTING) it.copy(connectionState = ConnectionState.FAILED) else it }
            }
        }
        // A Bluetooth listener runs in parallel only if an adapter exists; its failures are
        // silent, and only the TCP listener reports FAILED.
        bluetoothAdapter(getApplication())?.let { adapter ->
            thread {
                try {
                    val server: BluetoothServerSocket = adapter.listenUsingInsecureRfcommWithServiceRecord("chess", GameLink.BLUETOOTH_UUID)
                    synchronized(servers) { servers += server }
                    val socket = server.accept()
                    connected(GameLink(socket.inputStream, socket.outputStream, socket))
                } catch (_: Exception) {
                }
            }
        }
    }

    /** [address] — "host:port" для TCP или адрес устройства для Bluetooth. Присоединившийся играет чёрными. */
    fun joinNetworkGame(address: String, bluetooth: Boolean) {
        start(GameMode.VS_PLAYER_NETWORK, timeControl, PieceColor.BLACK)
        _uiState.update { it.copy(connectionState = ConnectionState.CONNECTING) }
        thread {
            try {
                val link = if (bluetooth) {
                    val socket = bluetoothAdapter(getApplication())!!.getRemoteDevice(address)
                        .createInsecureRfcommSocketToServiceRecord(GameLink.BLUETOOTH_UUID)
                    socket.connect()
                    GameLink(socket.inputStream, socket.outputStream, socket)
                } else {
                    val socket = Socket()
                    // The address is split at the last colon, so "host:7777" gives host and port
                    // 7777. A non-numeric port throws and ends as FAILED, and connecting waits at
                    // most 5000 ms.
                    socket.connect(InetSocketAddress(address.substringBeforeLast(':'), address.substringAfterLast(':').toInt()), 5000)
                    GameLink(socket.getInputStream(), socket.getOutputStream(), socket)
                }
                connected(link)
            } catch (_: Exception) {
                _uiState.update { it.copy(connectionState = ConnectionState.FAILED) }
            }
        }
    }

    private fun connected(newLink: GameLink) {
        synchronized(servers) {
            // The first link wins: a second connection, or one arriving after the mode changed, is
            // closed and dropped.
            if (link != null || _uiState.value.mode != GameMode.VS_PLAYER_NETWORK) return newLink.close()
            link = newLink
            servers.forEach { runCatching { it.close() } }
            servers.clear()
        }
        MeshRegistry.hostingGame = false
        _uiState.update { it.copy(connectionState = ConnectionState.CONNECTED) }
        // Both ends send hello first; receiving it starts the game, and the host's time is the one
        // the joiner adopts.
        newLink.send(
            message("hello").put("userId", ProfileStore.userId()).put("name", ProfileStore.name())
                .put("elo", ProfileStore.elo()).putOpt("avatar", ProfileStore.avatarBase64()).put("time", timeControl)
        )
        // Blocks this thread, passing each incoming message to onMessage, until the read loop
        // returns.
        newLink.readLoop(::onMessage)
        // Cleanup happens only if this link is still current; if closeSession already cleared or
        // replaced it, the state is left to that caller. After the opponent's leave,
        // connectionState is kept as it is.
        if (link === newLink) {
            link = null
            _uiState.update { if (it.opponentLeft) it else it.copy(connectionState = ConnectionState.DISCONNECTED) }
        }
    }

    private fun onMessage(m: JSONObject) {
        // Messages are told apart by "t", and unknown types are ignored. A "move" is used only
        // when it parses and it is the opponent's turn, and makeMove still checks that it is
        // legal.
        when (m.optString("t")) {
            "hello" -> {
                // Missing fields fall back to a default name, elo 0 and no avatar.
                val opponent = recordOpponent(m.optString("userId"), m.optString("name", "Игрок"), m.optInt("elo"), m.optString("avatar").ifEmpty { null })
                // Время партии задаёт хост.
                if (_uiState.value.myColor == PieceColor.BLACK) timeControl = m.optLong("time", timeControl)
                newGame(_uiState.value.copy(opponentProfile = opponent, gameStarted = true))
            }
            "move" -> Move.fromUci(m.optString("uci"))?.takeIf { _uiState.value.board.sideToMove != _uiState.value.myColor }
                ?.let { makeMove(it, byMe = false) }
            "resign" -> _uiState.update {
                if (it.status == GameStatus.ONGOING) it.copy(status = GameStatus.RESIGNATION, resignedSide = it.myColor.opposite) else it
            }
            "draw" -> _uiState.update { it.copy(drawOfferFromOpponent = true) }
            "draw_reply" -> _uiState.update { drawAnswered(it.copy(drawOfferSentByMe = false), m.optBoolean("accept")) }
            "chat" -> _uiState.update {
                val chat = ChatMessage(false, m.optString("text").ifEmpty { null }, m.optString("image").ifEmpty { null })
                it.copy(chatMessages = it.chatMessages + chat, unreadChatCount = it.unreadChatCount + 1)
            }
            "rematch" -> _uiState.update { it.copy(rematchOfferFromOpponent = true) }
            "rematch_reply" -> if (m.optBoolean("accept")) newGame(_uiState.value) else _uiState.update { it.copy(rematchOfferedByMe = false) }
            "leave" -> {
                // Closing the link ends the read loop in connected, and opponentLeft stops it from
                // reporting DISCONNECTED.
                _uiState.update { it.copy(opponentLeft = true) }
                link?.close()
            }
        }
    }

    private fun message(type: String) = JSONObject().put("t", type)

    /** Выход из сетевой партии: сообщаем сопернику и закрываем связь. Вне сетевой партии ничего не делает. */
    fun leaveNetworkGame() {
        // The leave message is sent before closeSession closes the link. connectionState is set
        // here because connected skips its cleanup once link is null.
        if (_uiState.value.mode != GameMode.VS_PLAYER_NETWORK) return
        link?.send(message("leave"))
        closeSession()
        _uiState.update { it.copy(connectionState = ConnectionState.DISCONNECTED) }
    }

    private fun closeSession() {
        synchronized(servers) {
            servers.forEach { runCatching { it.close() } }
            servers.clear()
            link?.close()
            link = null
        }
        MeshRegistry.hostingGame = false
        relayJob?.cancel()
        relayOpponent = null
    }

    // --- Партия через посредника (mesh): ходы хранит RelayGameRepository.

    fun startRelayGame(opponentUserId: String) {
        // The colour comes from the relay repository, and there is no time limit, so no clock
        // runs.
        start(GameMode.VS_PLAYER_RELAY, NO_LIMIT_MILLIS, if (relay.iPlayWhite(opponentUserId)) PieceColor.WHITE else PieceColor.BLACK)
        // Set after start, because start's closeSession clears relayOpponent.
        relayOpponent = opponentUserId
        relayApplied = 0
        // Invites only when no moves are stored, so resuming a game sends no new invitation.
        if (relay.movesFor(opponentUserId).isEmpty()) relay.invite(opponentUserId)
        // The first sync replays every stored move from 0 to rebuild the position; polling then
        // repeats it every second.
        syncRelay()
        relayJob = viewModelScope.launch {
            while (true) {
                delay(1000)
                syncRelay()
            }
        }
    }

    /** Применяет пришедшие по mesh ходы и обновляет профиль соперника из его анонса. */
    private fun syncRelay() {
        val opponent = relayOpponent ?: return
        // Skips the first relayApplied entries and stops at the first move that fails to parse or
        // apply, so none is applied out of order. Example: with 3 applied and 5 stored, entries 4
        // and 5 are tried.
        for (move in relay.movesFor(opponent).drop(relayApplied)) {
            if (!makeMove(Move.fromUci(move.uci) ?: break, byMe = false)) break
        }
        val known = _uiState.value.opponentProfile
        // The mesh announcement is consulted only until a profile is known, and it supplies no
        // avatar.
        val profile = known ?: MeshRegistry.announcementOf(opponent)?.let { recordOpponent(it.userId, it.name, it.elo, null) }
        _uiState.update { it.copy(relayWaitingForMove = relay.hasPendingGap(opponent), opponentProfile = profile) }
    }

    /** Соперник партии: запоминается в друзьях (lastPlayedMs = сейчас) и показывается в игре. */
    private fun recordOpponent(userId: String, name: String, elo: Int, avatar: String?): FriendEntry {
        FriendsStore.recordOpponent(userId, name, elo, avatar)
        return FriendEntry(userId, name, elo, avatar, null, System.currentTimeMillis())
    }

    override fun onCleared() = closeSession()
}
