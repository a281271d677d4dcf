/*
 * Holds mesh state shared by the service threads and the UI. Direct peers are keyed by address and
 * published through a StateFlow, and player announcements are keyed by user id. Every map access
 * is synchronized on the object. pruneStale republishes the peer list after each change, and the
 * clock can be swapped through now.
 */
package com.example.chessapp.mesh

import com.example.chessapp.data.ProfileStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** What the mesh hears: direct peers and the newest announcement of each other player, with the time heard. */
object MeshRegistry {
    private val peerFlow = MutableStateFlow<List<MeshPeer>>(emptyList())
    val peers: StateFlow<List<MeshPeer>> = peerFlow
    internal val runningFlow = MutableStateFlow(false)
    val running: StateFlow<Boolean> = runningFlow
    /** Set by GameViewModel while it hosts a game. */
    @Volatile var hostingGame = false
    /**
     * Every age test reads this clock, so replacing it changes what counts as fresh or stale.
     */
    internal var now: () -> Long = System::currentTimeMillis
    private val peerAt = LinkedHashMap<String, Pair<MeshPeer, Long>>()
    private val heard = HashMap<String, Pair<PlayerAnnouncement, Long>>()

    /**
     * Only announcements heard within the last 60 s; older entries stay in heard and are still
     * returned by announcementOf.
     */
    @Synchronized fun freshAnnouncements() =
        heard.values.filter { it.second > now() - 60_000 }.map { it.first }

    @Synchronized fun announcementOf(userId: String) = heard[userId]?.first

    @Synchronized fun pruneStale() {
        // Drops peers unheard for over 30 s, e.g. one last heard at 10 000 ms is gone once now
        // passes 40 000.
        peerAt.values.removeAll { it.second < now() - 30_000 }
        peerFlow.value = peerAt.values.map { it.first }
    }

    /** Replaces the peer at that address, but a discovery (userId null) keeps a known one. */
    @Synchronized internal fun peerHeard(peer: MeshPeer) {
        // A discovery of an address already known from a beacon keeps that peer's userId and name
        // but takes the new time.
        peerAt[peer.address] = (peerAt[peer.address]?.first?.takeIf { peer.userId == null } ?: peer) to now()
        pruneStale()
    }

    /** Takes only a newer one (relayed copies must not keep a gone player alive); true if taken. */
    @Synchronized internal fun announcementHeard(ann: PlayerAnnouncement): Boolean {
        // Rejects this player's own announcements and any that are not strictly newer by
        // announcedAt; the first one from a user is compared against 0.
        if (ann.userId == ProfileStore.userId() || ann.announcedAt <= (heard[ann.userId]?.first?.announcedAt ?: 0)) return false
        heard[ann.userId] = ann to now()
        return true
    }
}
