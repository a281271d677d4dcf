/*
 * Tests the mesh beacon path on the shared MeshRegistry and ProfileStore. A received beacon must
 * produce a peer and an announcement, and its changes must be relayed in the next outgoing beacon.
 * Silent peers must be pruned. ProfileStore is initialised when the test class is built, because
 * the outgoing beacon carries the local profile.
 */
package com.example.chessapp.mesh

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.sync.Change
import com.example.chessapp.sync.ChangeType.*
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeshServiceTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>().also { ProfileStore.init(it) }

    @Test fun beaconMakesPeerAndAnnouncementAndIsRelayed() {
        val ann = PlayerAnnouncement("u2", "Bob", 1500, true, "10.0.0.2:5000", false, System.currentTimeMillis())
        val move = Change.create("d2", "u2", GAME_MOVE, "{}", gameId = "g")
        val changes = JSONArray().put(Change.create("d2", "u2", PROFILE_CHANGED, ann.toPayload()).toJson()).put(move.toJson())
        val beacon = JSONObject().put("device", "d2").put("user", "u2").put("name", "Bob").put("gamePort", 5000).put("changes", changes)
        MeshService.handleBeacon(ctx, beacon.toString(), "127.0.0.1", null)

        // The peer's address joins the sender IP passed to handleBeacon with the beacon's
        // gamePort, not the address inside the announcement.
        assertTrue(MeshPeer("u2", "Bob", "127.0.0.1:5000", MeshSource.WIFI) in MeshRegistry.peers.value)
        // The announcement is rebuilt from the PROFILE_CHANGED payload and must equal the
        // original.
        assertEquals(ann, MeshRegistry.freshAnnouncements().single { it.userId == "u2" })
        val out = JSONObject(MeshService.buildBeacon(ctx)).getJSONArray("changes")
        val sent = List(out.length()) { Change.fromJson(out.getJSONObject(it))!! }
        // The outgoing beacon carries the received move on and adds the local user's own profile
        // change.
        assertTrue(move in sent && sent.any { it.type == PROFILE_CHANGED && it.userId == ProfileStore.userId() })
    }

    @Test fun pruneStaleDropsSilentPeer() {
        MeshRegistry.peerHeard(MeshPeer(null, "x", "AA:01", MeshSource.BLUETOOTH))
        // Moving the clock 31 s ahead makes the peer stale. The finally block restores the real
        // clock, because MeshRegistry is shared with other tests.
        MeshRegistry.now = { System.currentTimeMillis() + 31_000 }
        try { MeshRegistry.pruneStale() } finally { MeshRegistry.now = System::currentTimeMillis }
        assertTrue(MeshRegistry.peers.value.none { it.address == "AA:01" })
    }
}
