/*
 * Renders a chess game from the view model's single uiState flow, so every screen element is
 * derived from one GameUiState snapshot and recomposes when a new value is emitted. User input
 * goes back to the view model through method references: square clicks, promotion choice, draw,
 * resign, chat and rematch actions. The scaffold body stacks the connection banner, opponent info,
 * clocks, board, turn text and action buttons. Dialogs are chosen by independent state flags after
 * the scaffold, so more than one can be composed at once. Every exit path goes through leaveGame,
 * and ClockChip turns clock milliseconds into a text label.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.chessapp.R
import com.example.chessapp.engine.ChessEngine
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.network.ConnectionState
import com.example.chessapp.ui.components.ChatDialog
import com.example.chessapp.ui.components.ChessBoardView
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.PromotionDialog
import com.example.chessapp.ui.theme.ChessGreen
import com.example.chessapp.ui.theme.glass
import com.example.chessapp.ui.theme.panelBorder
import com.example.chessapp.ui.theme.uiCornerRadius
import com.example.chessapp.viewmodel.GameMode
import com.example.chessapp.viewmodel.GameUiState
import com.example.chessapp.viewmodel.GameViewModel

/** A clock at or above this many seconds is treated as unlimited and shown as ∞ (1 year). */
private const val NO_LIMIT_THRESHOLD_SECONDS = 365L * 24 * 60 * 60

/**
 * Top-level game screen; onExit is expected to navigate away and is only called after the view
 * model has been told to leave the network game.
 */
@Composable
fun GameScreen(viewModel: GameViewModel, onExit: () -> Unit) {
    // Remembered with onExit and viewModel as keys, so one lambda instance is reused across
    // recompositions and rebuilt only if either changes. leaveNetworkGame runs before onExit in
    // every mode, not only network games, so the view model is notified before navigation starts.
    val leaveGame = remember(onExit, viewModel) {
        {
            viewModel.leaveNetworkGame()
            onExit()
        }
    }
    // Delegated read of the StateFlow as Compose state; any field change in GameUiState recomposes
    // this whole function.
    val state by viewModel.uiState.collectAsState()
    // Chat visibility lives only in this composable, not in the view model; plain remember keeps
    // it across recompositions but not across activity recreation.
    var chatOpen by remember { mutableStateOf(false) }

    GlassScaffold(
        title = stringResource(R.string.game_title),
        onBack = leaveGame,
    ) {
        // Connection status banner for network games.
        if (state.mode == GameMode.VS_PLAYER_NETWORK) {
            // Only CONNECTING, FAILED and a post-start DISCONNECTED produce a banner; CONNECTED
            // deliberately draws nothing.
            when (state.connectionState) {
                ConnectionState.CONNECTING -> {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Small white spinner sized to sit in line with the titleMedium text
                        // beside it.
                        CircularProgressIndicator(Modifier.size(18.dp), color = Color.White)
                        Text(
                            stringResource(R.string.connecting_to_opponent),
                            style = MaterialTheme.typography.titleMedium,
                            color = Color.White,
                        )
                    }
                    // While hosting a LAN game, show our own address.
                    state.lanHostAddress?.let { address ->
                        Text(
                            stringResource(R.string.lan_waiting_address, address),
                            style = MaterialTheme.typography.bodyMedium,
                            color = Color.White.copy(alpha = 0.85f),
                        )
                    }
                }
                ConnectionState.CONNECTED -> Unit
                // Failure is shown in the same red used for connection loss and the check
                // indicator.
                ConnectionState.FAILED -> Text(
                    stringResource(R.string.connection_failed),
                    style = MaterialTheme.typography.titleMedium,
                    color = Color(0xFFFF6B6B),
                )
                ConnectionState.DISCONNECTED -> {
                    // A disconnect before the game has started shows no banner; only losing an
                    // already started game is reported.
                    if (state.gameStarted) {
                        Text(
                            stringResource(R.string.connection_lost),
                            style = MaterialTheme.typography.titleMedium,
                            color = Color(0xFFFF6B6B),
                        )
                    }
                }
            }
        }

        // Opponent profile display.
        state.opponentProfile?.let { opponent ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The avatar is drawn from the opponent's base64 avatar string at 32dp, beside the
                // name and rating column.
                AvatarCircle(opponent.avatarBase64, 32.dp)
                Column {
                    Text(
                        opponent.name,
                        style = MaterialTheme.typography.titleSmall,
                        color = Color.White,
                    )
                    Text(
                        stringResource(R.string.friends_elo_value, opponent.elo),
                        style = MaterialTheme.typography.labelSmall,
                        color = Color.White.copy(alpha = 0.65f),
                    )
                }
            }
        }

        // Localized colour names fetched once here and passed to both clock chips.
        val whiteLabel = stringResource(R.string.color_white)
        val blackLabel = stringResource(R.string.color_black)

        // Relay mode notice, or a waiting hint while a relayed move is pending.
        if (state.mode == GameMode.VS_PLAYER_RELAY) {
            // One line of text whose resource switches on relayWaitingForMove, so the notice and
            // the waiting hint never appear together.
            Text(
                stringResource(
                    if (state.relayWaitingForMove) R.string.relay_waiting_move
                    else R.string.relay_mode_notice,
                ),
                style = MaterialTheme.typography.bodySmall,
                color = Color(0xFFFFC46B),
            )
        }

        // Clocks appear only when clockState is non-null; black is always on the left and white on
        // the right, whatever the board orientation, and the chip whose colour equals
        // clock.running is highlighted.
        state.clockState?.let { clock ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                ClockChip(blackLabel, clock.blackMillis, clock.running == PieceColor.BLACK)
                ClockChip(whiteLabel, clock.whiteMillis, clock.running == PieceColor.WHITE)
            }
        }

        // Square of the side-to-move's king when that side is in check, otherwise null; recomputed
        // on every recomposition and used both for the board highlight and for the check text
        // below.
        val kingInCheck = if (ChessEngine.isInCheck(state.board, state.board.sideToMove)) {
            state.board.kingSquare(state.board.sideToMove)
        } else {
            null
        }

        // The board is flipped when the local player is black. Input is enabled only while the
        // game is ongoing, no promotion choice is pending, and, in network games, the connection
        // is CONNECTED; for example, a network game in CONNECTING ignores taps, while local, AI
        // and relay games never look at connection state.
        ChessBoardView(
            board = state.board,
            selectedSquare = state.selectedSquare,
            legalTargets = state.legalTargetsFromSelected,
            kingInCheckSquare = kingInCheck,
            flipped = state.myColor == PieceColor.BLACK,
            onSquareClick = viewModel::onSquareClick,
            lastMove = state.lastMove,
            enabled = state.status == GameStatus.ONGOING &&
                state.pendingPromotion == null &&
                // Network games accept input only while connected.
                (state.mode != GameMode.VS_PLAYER_NETWORK || state.connectionState == ConnectionState.CONNECTED),
        )

        // Turn and check text is shown only while the game is ongoing; finished games rely on the
        // game-over dialog instead.
        if (state.status == GameStatus.ONGOING) {
            // Branch order matters: an AI search overrides every other message, local hot-seat
            // games name the colour to move, and the remaining modes compare the side to move with
            // myColor to say whose turn it is.
            val statusText = when {
                state.aiThinking -> stringResource(R.string.ai_thinking)
                state.mode == GameMode.VS_PLAYER_LOCAL -> stringResource(
                    if (state.board.sideToMove == PieceColor.WHITE) R.string.turn_white else R.string.turn_black,
                )
                state.board.sideToMove == state.myColor -> stringResource(R.string.your_turn)
                else -> stringResource(R.string.opponent_turn)
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The spinner appears only alongside the AI-thinking message.
                if (state.aiThinking) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = Color.White,
                    )
                }
                Text(statusText, style = MaterialTheme.typography.titleMedium, color = Color.White)
            }
            // Shown whenever kingInCheck is non-null, in the same red as the connection-lost
            // banner.
            kingInCheck?.let {
                Text(
                    stringResource(R.string.check_indicator),
                    style = MaterialTheme.typography.titleMedium,
                    color = Color(0xFFFF6B6B),
                )
            }
        }

        // Draw, resign and chat controls exist only for an ongoing network game; once the game
        // ends, they are removed.
        if (state.mode == GameMode.VS_PLAYER_NETWORK && state.status == GameStatus.ONGOING) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // After the player sends a draw offer, the button is disabled and its label
                // changes to the waiting text until drawOfferSentByMe is cleared.
                GlassOutlinedButton(
                    onClick = viewModel::offerDraw,
                    modifier = Modifier.weight(1f),
                    enabled = !state.drawOfferSentByMe,
                ) {
                    Text(
                        stringResource(
                            if (state.drawOfferSentByMe) R.string.draw_offer_waiting else R.string.offer_draw,
                        ),
                        color = Color.White,
                    )
                }
                // Resign calls the view model directly; no confirmation dialog is shown here.
                GlassOutlinedButton(
                    onClick = viewModel::resign,
                    modifier = Modifier.weight(1f),
                ) {
                    Text(
                        stringResource(R.string.resign_action),
                        style = MaterialTheme.typography.titleMedium,
                        color = Color.White,
                    )
                }
            }
            // markChatRead is called before the dialog opens, so the unread badge clears as the
            // chat is shown.
            ChatButton(
                unreadCount = state.unreadChatCount,
                onClick = { viewModel.markChatRead(); chatOpen = true },
            )
        }

        // The exit button is present in every mode and status, and it goes through the same
        // leaveGame path as the back action.
        GlassButton(
            onClick = leaveGame,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                stringResource(R.string.exit_game),
                style = MaterialTheme.typography.titleMedium,
                color = Color.White,
            )
        }
    }

    // Dialogs are rendered outside the scaffold content.
    state.pendingPromotion?.let {
        // The promotion picker uses the side to move as the promoting colour, so the board must
        // still show the mover as sideToMove while pendingPromotion is set; cancelling is left to
        // the view model.
        PromotionDialog(
            color = state.board.sideToMove,
            onChoose = viewModel::choosePromotion,
            onCancel = viewModel::cancelPromotion,
        )
    }
    // Accept and decline both go through respondToDrawOffer, with the boolean choosing the answer.
    if (state.drawOfferFromOpponent) {
        IncomingDrawOfferDialog(
            onAccept = { viewModel.respondToDrawOffer(true) },
            onDecline = { viewModel.respondToDrawOffer(false) },
        )
    }
    // This check does not depend on mode or status, so a chat opened during a network game stays
    // open after the game ends until it is dismissed.
    if (chatOpen) {
        ChatDialog(
            messages = state.chatMessages,
            onSendText = viewModel::sendChatMessage,
            onSendImage = viewModel::sendChatImage,
            onDismiss = { chatOpen = false },
        )
    }
    // Shown for any non-ongoing status. rematchVsAi is passed as onRematch but is only wired to a
    // button in the VS_AI branch of the dialog.
    if (state.status != GameStatus.ONGOING) {
        GameOverDialog(
            status = state.status,
            state = state,
            onRematch = viewModel::rematchVsAi,
            onExit = leaveGame,
            onOfferRematch = viewModel::offerRematch,
        )
    }
    // Can be composed on top of the game-over dialog; GameOverDialog hides its rematch button once
    // opponentLeft is true.
    if (state.opponentLeft) {
        OpponentLeftDialog(onExit = leaveGame)
    }
    // Accept and decline are forwarded as-is; dismissing the dialog is treated as a decline.
    if (state.rematchOfferFromOpponent) {
        RematchOfferDialog(
            onAccept = viewModel::acceptRematch,
            onDecline = viewModel::declineRematch,
        )
    }
}

/**
 * Tapping outside or pressing back calls onExit, the same as the OK button, so this dialog always
 * leads to leaving the game.
 */
@Composable
private fun OpponentLeftDialog(onExit: () -> Unit) {
    val shape = RoundedCornerShape(uiCornerRadius)
    Dialog(onDismissRequest = onExit) {
        Column(
            modifier = Modifier
                .glass(shape)
                .border(1.dp, panelBorder, shape)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                stringResource(R.string.opponent_left_title),
                style = MaterialTheme.typography.titleLarge,
                color = Color.White,
            )
            Text(
                stringResource(R.string.opponent_left_text),
                style = MaterialTheme.typography.bodyLarge,
                color = Color.White.copy(alpha = 0.9f),
            )
            GlassOutlinedButton(
                onClick = onExit,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.ok)) }
        }
    }
}

/**
 * Dismissing the dialog by tapping outside or pressing back counts as a decline, so the offer is
 * never left unanswered by closing it.
 */
@Composable
private fun RematchOfferDialog(
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    val shape = RoundedCornerShape(uiCornerRadius)
    Dialog(onDismissRequest = onDecline) {
        Column(
            modifier = Modifier
                .glass(shape)
                .border(1.dp, panelBorder, shape)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                stringResource(R.string.rematch_offer_title),
                style = MaterialTheme.typography.titleLarge,
                color = Color.White,
            )
            Text(
                stringResource(R.string.rematch_offer_text),
                style = MaterialTheme.typography.bodyLarge,
                color = Color.White.copy(alpha = 0.9f),
            )
            // Arguments are positional: onClick first, then modifier; accept uses the filled
            // button and decline uses the outlined one.
            GlassButton(onAccept, Modifier.fillMaxWidth()) { Text(stringResource(R.string.accept_rematch)) }
            GlassOutlinedButton(onDecline, Modifier.fillMaxWidth()) { Text(stringResource(R.string.decline_rematch)) }
        }
    }
}

/**
 * The badge is overlaid on the top-end corner of the full-width button by aligning it inside the
 * shared Box, and it is omitted when the count is zero or less.
 */
@Composable
private fun ChatButton(unreadCount: Int, onClick: () -> Unit) {
    Box {
        GlassOutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
            Text(
                stringResource(R.string.chat_action),
                style = MaterialTheme.typography.titleMedium,
                color = Color.White,
            )
        }
        if (unreadCount > 0) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(20.dp)
                    .clip(CircleShape)
                    .background(ChessGreen),
                contentAlignment = Alignment.Center,
            ) {
                // The count is printed as-is with no upper cap, inside a fixed 20dp circle.
                Text(
                    unreadCount.toString(),
                    color = Color.White,
                    fontSize = 11.sp,
                )
            }
        }
    }
}

/**
 * As with the rematch offer, dismissing the dialog is the same as declining the draw.
 */
@Composable
private fun IncomingDrawOfferDialog(onAccept: () -> Unit, onDecline: () -> Unit) {
    Dialog(onDismissRequest = onDecline) {
        val shape = RoundedCornerShape(uiCornerRadius)
        Column(
            modifier = Modifier
                .glass(shape)
                .border(1.dp, panelBorder, shape)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                stringResource(R.string.draw_offer_received_title),
                style = MaterialTheme.typography.titleLarge,
                color = Color.White,
            )
            Text(
                stringResource(R.string.draw_offer_received_text),
                style = MaterialTheme.typography.bodyLarge,
                color = Color.White.copy(alpha = 0.9f),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                GlassButton(
                    onClick = onAccept,
                    modifier = Modifier.weight(1f),
                ) { Text(stringResource(R.string.accept_draw)) }
                GlassOutlinedButton(
                    onClick = onDecline,
                    modifier = Modifier.weight(1f),
                ) { Text(stringResource(R.string.decline_draw)) }
            }
        }
    }
}

/**
 * Builds the result message from status and state, then shows rematch or new-game actions that
 * depend on the mode. The status parameter is supplied separately from state, and only status
 * selects the message.
 */
@Composable
private fun GameOverDialog(
    status: GameStatus,
    state: GameUiState,
    onRematch: () -> Unit,
    onExit: () -> Unit,
    onOfferRematch: () -> Unit = {},
) {
    val whiteLabel = stringResource(R.string.color_white)
    val blackLabel = stringResource(R.string.color_black)
    val message = when (status) {
        // At checkmate the side to move is the mated side, so the winner is the opposite colour:
        // with white to move, the message names black.
        GameStatus.CHECKMATE -> stringResource(
            R.string.checkmate_winner,
            if (state.board.sideToMove == PieceColor.WHITE) blackLabel else whiteLabel,
        )
        GameStatus.STALEMATE -> stringResource(R.string.stalemate)
        GameStatus.DRAW_50_MOVES -> stringResource(R.string.draw_50_moves)
        GameStatus.DRAW_REPETITION -> stringResource(R.string.draw_repetition)
        GameStatus.DRAW_MATERIAL -> stringResource(R.string.draw_material)
        // The side that did not time out is named as the winner; any timedOutSide other than
        // WHITE, including null, makes white the named winner.
        GameStatus.TIMEOUT -> stringResource(
            R.string.timeout_winner,
            if (state.timedOutSide == PieceColor.WHITE) blackLabel else whiteLabel,
        )
        GameStatus.RESIGNATION -> stringResource(
            R.string.resignation_winner,
            // The resigning player is `resignedSide`; the winner is the other side.
            if (state.resignedSide == PieceColor.WHITE) blackLabel else whiteLabel,
        )
        GameStatus.DRAW_AGREEMENT -> stringResource(R.string.draw_agreement)
        // ONGOING draws nothing, and returning here also lets the when be used as an exhaustive
        // expression over GameStatus.
        GameStatus.ONGOING -> return
    }
    // Dismissing the dialog leaves the game, because onExit is the leaveGame path passed in by
    // GameScreen.
    Dialog(onDismissRequest = onExit) {
        val shape = RoundedCornerShape(uiCornerRadius)
        Column(
            modifier = Modifier
                .glass(shape)
                .border(1.dp, panelBorder, shape)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                stringResource(R.string.game_over_title),
                style = MaterialTheme.typography.titleLarge,
                color = Color.White,
            )
            Text(
                message,
                style = MaterialTheme.typography.bodyLarge,
                color = Color.White.copy(alpha = 0.9f),
            )
            // VS_AI offers a new game through onRematch. A network game whose opponent is still
            // present offers a rematch, or shows waiting text once the player has offered one.
            // Local and relay modes, and network games after the opponent has left, get only the
            // leave button.
            when {
                state.mode == GameMode.VS_AI -> GlassButton(onRematch, Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.new_game))
                }
                state.mode == GameMode.VS_PLAYER_NETWORK && !state.opponentLeft -> when {
                    state.rematchOfferedByMe -> Text(
                        stringResource(R.string.rematch_waiting),
                        style = MaterialTheme.typography.bodyMedium,
                        color = Color.White.copy(alpha = 0.8f),
                    )
                    else -> GlassButton(onOfferRematch, Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.rematch))
                    }
                }
            }
            // The leave button is always present, whatever the mode.
            GlassOutlinedButton(onExit, Modifier.fillMaxWidth()) { Text(stringResource(R.string.leave)) }
        }
    }
}

/**
 * Integer division drops the sub-second part, so 125,900 ms gives 125 s and "2:05". Minutes are
 * not wrapped into hours, so 3,700 s shows as "61:40". Any value at or above the one-year
 * threshold of 31,536,000 s is shown as ∞.
 */
@Composable
private fun ClockChip(label: String, millis: Long, highlighted: Boolean) {
    val totalSeconds = millis / 1000
    val unlimited = totalSeconds >= NO_LIMIT_THRESHOLD_SECONDS
    val text = if (unlimited) {
        "$label: ∞"
    } else {
        val minutes = (totalSeconds / 60).toInt()
        val seconds = (totalSeconds % 60).toInt()
        "$label: %d:%02d".format(minutes, seconds)
    }
    // The running side's chip uses the larger titleLarge style in full white, while the idle chip
    // is smaller and dimmed to 70% alpha.
    GlassCard {
        Text(
            text,
            style = if (highlighted) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleMedium,
            color = if (highlighted) Color.White else Color.White.copy(alpha = 0.7f),
        )
    }
}
