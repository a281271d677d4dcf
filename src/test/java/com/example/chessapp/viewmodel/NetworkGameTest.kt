/*
 * Plays a game between two GameViewModel instances in one process over a loopback socket.
 * `connect` stores a free port in the settings, starts the host and waits until it has an address.
 * It then joins the guest and waits until both report a started, connected game. The host plays
 * white and the guest black. The tests cover moves, draw offers, chat and resignation, and check
 * that leaving reaches the other side, whether through the view model or the GameScreen buttons.
 */
package com.example.chessapp.viewmodel

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.*
import androidx.test.core.app.ApplicationProvider
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.network.ConnectionState
import com.example.chessapp.ui.screens.GameScreen
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkGameTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * A free port is found by binding port 0 and closing the socket at once. The same port serves
     * as the host's port, and in the last test as a port where nothing listens.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val host = GameViewModel(app)
    private val guest = GameViewModel(app)
    @get:Rule val rule = composeRule()

    private fun connect() {
        // commit writes synchronously, so the host sees the port before it starts.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("game_port", "$port").commit()
        host.hostNetworkGame(300_000)
        // The guest must not join before the host reports an address.
        waitUntil { host.uiState.value.lanHostAddress != null }
        guest.joinNetworkGame("127.0.0.1:$port", false)
        waitUntil { listOf(host, guest).all { it.uiState.value.gameStarted && it.uiState.value.connectionState == ConnectionState.CONNECTED } }
    }

    @Test fun movesEachWayAndAcceptedDraw() {
        connect()
        // The guest gets the host's clock setting of 300 000 ms for black.
        assertEquals(300_000L, guest.uiState.value.clockState!!.blackMillis)
        host.tap("e2e4")
        waitUntil { guest.uiState.value.board.sideToMove == PieceColor.BLACK }
        guest.tap("e7e5")
        // Square 36 is e5, so the host has received black's reply.
        waitUntil { host.uiState.value.board[36] != null }
        host.offerDraw()
        waitUntil { guest.uiState.value.drawOfferFromOpponent }
        guest.respondToDrawOffer(true)
        waitUntil { host.uiState.value.status == GameStatus.DRAW_AGREEMENT }
        assertEquals(GameStatus.DRAW_AGREEMENT, guest.uiState.value.status)
    }

    @Test fun resignChatAndLeave() {
        connect()
        guest.sendChatMessage("привет")
        // One unread message on the host side shows the chat arrived.
        waitUntil { host.uiState.value.unreadChatCount == 1 }
        assertEquals("привет", host.uiState.value.chatMessages.single().text)
        host.resign()
        waitUntil { guest.uiState.value.status == GameStatus.RESIGNATION }
        // The host resigned, so the guest sees white as the resigning side.
        assertEquals(PieceColor.WHITE, guest.uiState.value.resignedSide)
        guest.leaveNetworkGame()
        waitUntil { host.uiState.value.opponentLeft }
    }

    /**
     * Renders the host's GameScreen and runs `before`. It then invokes the click action of the
     * node with the given text directly. The test passes once the guest learns that the host left.
     */
    private fun leaveBy(button: String, before: () -> Unit = {}) {
        connect()
        rule.setContent { GameScreen(host) {} }
        before()
        rule.onNodeWithText(button).performSemanticsAction(SemanticsActions.OnClick)
        waitUntil { guest.uiState.value.opponentLeft }
    }

    @Test fun exitButtonTellsTheOpponent() = leaveBy("Выйти из партии")

    /**
     * After a resignation the button reads "Выйти", and leaving must still notify the opponent.
     */
    @Test fun leavingAfterTheGameEndsTellsTheOpponent() = leaveBy("Выйти", host::resign)

    @Test fun joiningWhereNobodyListensFails() {
        // There is no connect here, so nothing listens on the port and the join ends as FAILED.
        guest.joinNetworkGame("127.0.0.1:$port", false)
        waitUntil { guest.uiState.value.connectionState == ConnectionState.FAILED }
    }
}
