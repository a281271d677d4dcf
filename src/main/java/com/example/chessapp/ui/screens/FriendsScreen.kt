/*
 * Builds the friends screen as Compose UI with two sections: players found over the local mesh,
 * and saved friends with their online status. Saved friends are read once from FriendsStore.
 * Nearby data comes from MeshRegistry flows and fresh announcements, which are matched to direct
 * peers by userId to pick either a direct join or an internet relay game. A counter bumped every
 * 10 seconds, and by a pull-down refresh, is the key that makes each friend's presence be
 * recomputed through PresenceTracker. Tapping a friend row stores it in selected, which opens the
 * detail dialog until it is dismissed.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.chessapp.R
import com.example.chessapp.data.FriendEntry
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.mesh.MeshPeer
import com.example.chessapp.mesh.MeshRegistry
import com.example.chessapp.mesh.MeshService
import com.example.chessapp.mesh.MeshSource
import com.example.chessapp.presence.Presence
import com.example.chessapp.presence.PresenceState
import com.example.chessapp.presence.PresenceTracker
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.decodeChatImage
import com.example.chessapp.ui.theme.glass
import com.example.chessapp.ui.theme.panelBorder
import com.example.chessapp.ui.theme.panelFill
import com.example.chessapp.ui.theme.uiCornerRadius
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Экран со списком друзей и игроков поблизости. */
@Composable
fun FriendsScreen(
    onBack: () -> Unit,
    onJoinGame: (nearbyAddress: String, bluetooth: Boolean) -> Unit,
    onPlayViaRelay: (peerUserId: String) -> Unit,
) {
    // remember has no keys, so the list is read once while the screen stays in composition, and
    // later store changes do not appear until the screen is re-entered.
    val friends = remember { FriendsStore.list() }
    // Периодический тик пересчитывает статусы присутствия друзей и метки
    // "был N мин/ч/д назад".
    val context = LocalContext.current
    // The tracker is created once and kept across recompositions, holding the context current at
    // first composition.
    val presenceTracker = remember { PresenceTracker(context) }
    // Only changes to this counter matter, not its value, because it is used as a remember key for
    // each friend's presence below.
    var presenceRefreshTrigger by remember { mutableStateOf(0) }
    // The loop is cancelled inside delay when the screen leaves composition, so the endless while
    // ends with the screen.
    LaunchedEffect(Unit) {
        while (true) {
            delay(10_000)
            presenceRefreshTrigger++
        }
    }
    // A null value means no dialog is shown.
    var selected by remember { mutableStateOf<FriendEntry?>(null) }

    val nearbyPeers by MeshRegistry.peers.collectAsState()
    val meshRunning by MeshRegistry.running.collectAsState()
    // The flag stays true for the whole refresh, so a second pull during that time returns early
    // instead of restarting the mesh again.
    var isRefreshing by remember { mutableStateOf(false) }
    // Accumulated downward drag in pixels, clamped so it never goes below zero.
    var pullOffset by remember { mutableStateOf(0f) }
    val scope = rememberCoroutineScope()
    // Refresh restarts the mesh service, drops stale registry entries and bumps the presence
    // counter, then waits 1.2 s before clearing the flag and the pull offset, which also gives a
    // minimum visible refresh time.
    fun triggerRefresh() {
        if (isRefreshing) return
        isRefreshing = true
        scope.launch {
            MeshService.restart(context)
            MeshRegistry.pruneStale()
            presenceRefreshTrigger++
            delay(1200)
            isRefreshing = false
            pullOffset = 0f
        }
    }
    fun peerFingerprint(peer: MeshPeer): String? = peer.userId

    // The detector is installed once and reads the current state on each event. For example, drags
    // of 80 and 90 px down add up to 170, which is above 150 on release and triggers a refresh,
    // while 120 px just resets the offset. The threshold is in raw pixels, so its physical length
    // depends on screen density.
    Box(Modifier.pointerInput(Unit) {
        detectVerticalDragGestures(onDragEnd = { if (pullOffset > 150f) triggerRefresh() else pullOffset = 0f }) { _, dy ->
            pullOffset = (pullOffset + dy).coerceAtLeast(0f)
        }
    }) { GlassScaffold(
        title = stringResource(R.string.friends_title),
        onBack = onBack,
    ) {
        Text(
            stringResource(R.string.mesh_nearby_title),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
        // Order matters: when the mesh is off only the hint is shown, even if announcements exist,
        // and the searching text appears only when both peers and fresh announcements are empty.
        when {
            !meshRunning -> Text(
                stringResource(R.string.mesh_off_hint),
                color = Color.White.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodySmall,
            )
            nearbyPeers.isEmpty() && MeshRegistry.freshAnnouncements().isEmpty() -> Text(
                stringResource(R.string.mesh_searching),
                color = Color.White.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodySmall,
            )
            else -> {
                // Игроки из свежих анонсов; тем, кого нет среди пиров поблизости,
                // предлагается игра через интернет-реле.
                val fresh = MeshRegistry.freshAnnouncements()
                // These ids are used below so that a peer already shown through its announcement
                // is not listed a second time.
                val freshIds = fresh.map { it.userId }.toSet()
                fresh.forEach { ann ->
                    val friend = friends.find { it.userId == ann.userId }
                    val peer = nearbyPeers.find { it.userId == ann.userId }
                    GlassCard(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // An avatar is shown only when the announcing player is a saved
                            // friend; otherwise a null avatar is passed.
                            AvatarCircle(base64 = friend?.avatarBase64, size = 40.dp)
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    ann.name,
                                    color = Color.White,
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                                // A missing direct peer means the player is known only from an
                                // announcement, so the transport is labelled as relay and drawn
                                // amber, while direct transports are drawn green.
                                val transportRes = when {
                                    peer == null -> R.string.mesh_via_relay
                                    peer.source == MeshSource.BLUETOOTH -> R.string.mesh_via_bluetooth
                                    else -> R.string.mesh_via_wifi
                                }
                                Text(
                                    stringResource(transportRes),
                                    color = if (peer == null)
                                        Color(0xFFFFC46B)
                                    else Color(0xFF7BE495),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                Text(
                                    stringResource(R.string.mesh_player_elo, ann.elo),
                                    color = Color.White.copy(alpha = 0.65f),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // The button depends on two facts: a hosting player with a direct peer
                            // gets Join with the peer address and a Bluetooth flag, a player with
                            // no direct peer gets a relay game whether or not they host, and a
                            // direct peer that is not hosting gets no button.
                            if (ann.hostingGame && peer != null) {
                                // Прямая игра через Wi-Fi/Bluetooth.
                                GlassOutlinedButton(
                                    onClick = { onJoinGame(peer.address, peer.source == MeshSource.BLUETOOTH) },
                                ) {
                                    Text(stringResource(R.string.mesh_join))
                                }
                            } else if (peer == null) {
                                // Собеседник виден только через чат-реле — играем через интернет.
                                GlassOutlinedButton(
                                    onClick = { onPlayViaRelay(ann.userId) },
                                ) {
                                    Text(stringResource(R.string.mesh_play_via_relay))
                                }
                            }
                        }
                    }
                }
                // Пиры без свежего анонса показываются без кнопки игры.
                nearbyPeers.filter { peer ->
                    peer.userId == null || peer.userId !in freshIds
                }.forEach { peer ->
                    GlassCard(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // Peers reach this list when they have no userId or no fresh
                            // announcement. They are never matched to friends, so no avatar,
                            // rating or play button is available.
                            AvatarCircle(base64 = null, size = 40.dp)
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    peer.name,
                                    color = Color.White,
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                                // Only two labels are possible here, because every entry in this
                                // list is a direct peer.
                                val transportRes = if (peer.source == MeshSource.BLUETOOTH) {
                                    R.string.mesh_via_bluetooth
                                } else {
                                    R.string.mesh_via_wifi
                                }
                                Text(
                                    stringResource(transportRes),
                                    color = Color(0xFF7BE495),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                Text(
                                    stringResource(R.string.mesh_unknown_player),
                                    color = Color.White.copy(alpha = 0.55f),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                }
            }
        }

        // Emptiness is judged on the list captured at first composition.
        if (friends.isEmpty()) {
            Text(
                stringResource(R.string.friends_empty_title),
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                stringResource(R.string.friends_empty_subtitle),
                color = Color.White.copy(alpha = 0.65f),
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            // Each friend's presence is remembered with its userId and the refresh counter as
            // keys, so presenceOf runs again only when the counter changes. Keeping the remembered
            // values in place relies on the list order staying fixed, which holds because the list
            // is read once.
            friends.forEach { friend ->
                val presence = remember(friend.userId, presenceRefreshTrigger) {
                    presenceTracker.presenceOf(friend.userId)
                }
                FriendRow(
                    friend = friend,
                    presence = presence,
                    onClick = { selected = friend },
                )
            }
        }
    } }

    // The dialog sits outside the drag box and the scaffold, and it stays open until dismissal
    // clears selected.
    selected?.let { friend ->
        FriendDetailDialog(
            friend = friend,
            onDismiss = { selected = null },
        )
    }
}

@Composable
private fun FriendRow(
    friend: FriendEntry,
    presence: Presence,
    onClick: () -> Unit,
) {
    // One shape is shared by the glass fill and the border, so the outline follows the same
    // rounded corners.
    val shape = RoundedCornerShape(uiCornerRadius)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .glass(shape)
            .border(1.dp, panelBorder, shape)
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AvatarCircle(base64 = friend.avatarBase64, size = 44.dp)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                friend.name,
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                stringResource(
                    R.string.friends_elo_and_date,
                    friend.elo,
                    formatDate(friend.lastPlayedMs),
                ),
                color = Color.White.copy(alpha = 0.65f),
                style = MaterialTheme.typography.bodySmall,
            )
            // The when covers all three states. Only OFFLINE shows a time, which is the last-seen
            // value formatted by PresenceTracker.
            val (presenceText, presenceColor) = when (presence.state) {
                PresenceState.ONLINE -> "🟢 В сети" to Color(0xFF7BE495)
                PresenceState.RECENT -> "🟡 Недавно был в сети" to Color(0xFFFFD98F)
                PresenceState.OFFLINE ->
                    "⚪ Последняя активность: ${PresenceTracker.formatLastSeen(presence.lastSeenAt)}" to
                        Color.White.copy(alpha = 0.5f)
            }
            Text(
                presenceText,
                color = presenceColor,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Shows a card with a 120 dp header image, a dimming layer and a centred avatar, followed by the
 * name, rating and last-played date.
 */
@Composable
private fun FriendDetailDialog(
    friend: FriendEntry,
    onDismiss: () -> Unit,
) {
    Dialog(
        onDismissRequest = onDismiss,
    ) {
        val shape = RoundedCornerShape(uiCornerRadius)
        Column(
            modifier = Modifier
                .clip(shape)
                .border(1.dp, panelBorder, shape),
        ) {
            // Decoding is cached for each background string. A missing string or a null decode
            // result leads to the plain panel fill below.
            val bgBitmap = remember(friend.backgroundBase64) {
                friend.backgroundBase64?.let { decodeChatImage(it) }
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp),
            ) {
                if (bgBitmap != null) {
                    Image(
                        bitmap = bgBitmap.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(120.dp),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(120.dp)
                            .background(panelFill),
                    )
                }
                // This dark layer is drawn after the background so that it dims the image, and the
                // avatar is drawn last so it stays undimmed on top.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(120.dp)
                        .background(Color.Black.copy(alpha = 0.35f)),
                )
                AvatarCircle(
                    base64 = friend.avatarBase64,
                    size = 84.dp,
                    modifier = Modifier.align(Alignment.Center),
                )
            }
            Column(
                modifier = Modifier
                    .glass(shape)
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    friend.name,
                    color = Color.White,
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(
                    stringResource(R.string.friends_elo_value, friend.elo),
                    color = Color.White.copy(alpha = 0.85f),
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text(
                    stringResource(R.string.friends_last_played, formatDate(friend.lastPlayedMs)),
                    color = Color.White.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Returns a short date in the default locale. Zero or negative millis mean no game has been
 * recorded and give a dash, so formatDate(0) returns "—".
 */
private fun formatDate(millis: Long): String {
    if (millis <= 0L) return "—"
    val fmt = DateFormat.getDateInstance(DateFormat.SHORT)
    return fmt.format(Date(millis))
}
