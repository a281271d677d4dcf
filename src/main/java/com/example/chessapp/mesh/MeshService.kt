/*
 * Runs the local mesh as a started service that sends a JSON beacon with this player's profile and
 * recent relayable changes, and applies every beacon it hears. Wi-Fi uses one UDP socket for a
 * receive thread and a send loop. Bluetooth uses an RFCOMM server plus discovery, and each device
 * found gets one dial-out exchange. handleBeacon feeds MeshRegistry, the change database and
 * presence, while buildBeacon gathers data from the stores and the registry. Every socket goes
 * into open so that onDestroy can close it and end its loop.
 */
package com.example.chessapp.mesh

import android.app.Service
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.example.chessapp.data.DeviceIdentity
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.data.Settings
import com.example.chessapp.data.local.AppDatabase
import com.example.chessapp.network.bluetoothAdapter
import com.example.chessapp.network.localIpv4
import com.example.chessapp.presence.PresenceTracker
import com.example.chessapp.sync.Change
import com.example.chessapp.sync.ChangeType.PROFILE_CHANGED
import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/** Sends the beacon every 3 s over UDP to mesh_targets and over Bluetooth RFCOMM; takes others' beacons. */
class MeshService : Service() {
    /**
     * Everything onDestroy must close; closing the UDP socket ends both of its loops, and closing
     * the server ends the accept thread.
     */
    private val open = mutableListOf<Closeable>()
    private val found = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            // Fires for each device that discovery finds. The device is recorded before any beacon
            // arrives and is then dialled; errors creating the socket are swallowed here, and
            // connection errors are caught inside exchange.
            val d = i.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
            runCatching {
                MeshRegistry.peerHeard(MeshPeer(null, d.name ?: d.address, d.address, MeshSource.BLUETOOTH))
                exchange(d.createInsecureRfcommSocketToServiceRecord(MESH_UUID), true)
            }
        }
    }

    override fun onBind(intent: Intent?) = null

    override fun onCreate() {
        super.onCreate()
        // Published first, so running is true even if none of the sockets below opens.
        MeshRegistry.runningFlow.value = true
        val s = runCatching { DatagramSocket(Settings.meshPort(this)).apply { broadcast = true } }.getOrNull()
        if (s != null) {
            open += s
            thread(isDaemon = true) {
                // Each round is wrapped on its own, so a bad packet or malformed JSON loses only
                // that datagram. Once the socket is closed, receive throws and the loop condition
                // ends the thread.
                while (!s.isClosed) runCatching {
                    // A fresh 65536-byte buffer each round, large enough for any UDP datagram.
                    val p = DatagramPacket(ByteArray(65536), 65536)
                    s.receive(p)
                    // The sender's host plus the gamePort from its beacon becomes the peer's
                    // address.
                    handleBeacon(this, String(p.data, 0, p.length), p.address.hostAddress, null)
                }
            }
            thread(isDaemon = true) {
                while (!s.isClosed) {
                    runCatching {
                        // The beacon is rebuilt every round, so profile and hosting changes go out
                        // within 3 s.
                        val b = buildBeacon(this).toByteArray()
                        // Pruning here keeps stale peers leaving the list even when no beacon
                        // arrives.
                        MeshRegistry.pruneStale()
                        Settings.meshTargets(this).forEach { runCatching { s.send(DatagramPacket(b, b.size, it)) } }
                        // Discovery is restarted whenever it has stopped, so ACTION_FOUND events,
                        // and with them Bluetooth exchanges, keep coming.
                        bluetoothAdapter(this)?.run { if (!isDiscovering) startDiscovery() }
                    }
                    // The sleep is outside runCatching, so a failing round still waits 3 s before
                    // the next.
                    Thread.sleep(3000)
                }
            }
        }
        runCatching {
            // The !! makes a missing or disallowed adapter throw here, which skips the server, the
            // receiver and the accept thread together.
            val server = bluetoothAdapter(this)!!.listenUsingInsecureRfcommWithServiceRecord("chess-mesh", MESH_UUID)
            open += server
            registerReceiver(found, IntentFilter(BluetoothDevice.ACTION_FOUND))
            // Each accepted socket gets its own exchange thread; the loop ends when accept throws
            // after the server is closed.
            thread(isDaemon = true) { runCatching { while (true) exchange(server.accept(), false) } }
        }
    }

    override fun onDestroy() {
        MeshRegistry.runningFlow.value = false
        // Closing the sockets wakes the threads blocked on receive or accept, so they end.
        open.forEach { runCatching { it.close() } }
        // Wrapped because the receiver is not registered when the Bluetooth setup failed.
        runCatching { unregisterReceiver(found) }
        super.onDestroy()
    }

    /** One beacon line each way; the dialler sends first. */
    private fun exchange(socket: BluetoothSocket, dial: Boolean) = thread(isDaemon = true) {
        runCatching {
            // use closes the socket after the single exchange, also when it fails.
            socket.use { s ->
                val send = { s.outputStream.write((buildBeacon(this) + "\n").toByteArray()) }
                // The dialler writes and then reads, while the acceptor reads and only then
                // writes, so neither side waits on the other forever.
                if (dial) { s.connect(); send() }
                // The remote MAC is passed instead of a host, so the sender becomes a BLUETOOTH
                // peer keyed by that address.
                s.inputStream.bufferedReader().readLine()?.let { handleBeacon(this, it, null, s.remoteDevice.address) }
                if (!dial) send()
            }
        }
    }

    companion object {
        /**
         * Service UUID shared by the RFCOMM server and the dial-out, so both ends meet on the same
         * service.
         */
        val MESH_UUID: UUID = UUID.fromString("7d3c9a2e-5b41-4f6a-9e08-c1a2b3d4e5f6")

        fun start(context: Context) { context.startService(Intent(context, MeshService::class.java)) }

        /**
         * Stopping and then starting makes onCreate run again, reopening the sockets and checking
         * Bluetooth access afresh.
         */
        fun restart(context: Context) {
            context.stopService(Intent(context, MeshService::class.java))
            start(context)
        }

        /** changes: own announcement, fresh ones of others, latest DB changes; under ~60 KB. */
        internal fun buildBeacon(context: Context): String {
            val dev = DeviceIdentity.deviceId(context)
            val port = Settings.gamePort(context)
            // The own announcement carries the hosting flag and this device's IPv4 with the game
            // port, and is timestamped now so that receivers take it over earlier copies.
            val me = PlayerAnnouncement(ProfileStore.userId(), ProfileStore.name(), ProfileStore.elo(), MeshRegistry.hostingGame,
                "${localIpv4()}:$port", false, System.currentTimeMillis())
            val anns = (listOf(me) + MeshRegistry.freshAnnouncements())
                .map { Change.create(dev, it.userId, PROFILE_CHANGED, it.toPayload(), it.announcedAt) }
            val changes = JSONArray()
            var size = 0
            (anns + AppDatabase.get(context).latestRelayable(50).filter { it.type != PROFILE_CHANGED }).forEach {
                val json = it.toJson()
                val n = json.toString().toByteArray().size
                // A change that does not fit is skipped rather than cut, and later smaller ones
                // may still fit, e.g. with 59 500 bytes used a 700-byte change is skipped but a
                // 400-byte one is added.
                if (size + n < 60_000) { changes.put(json); size += n }
            }
            // The top-level device, user, name and gamePort identify the sender to handleBeacon.
            return JSONObject().put("device", dev).put("user", me.userId).put("name", me.name)
                .put("gamePort", port).put("changes", changes).toString()
        }

        /** The sender becomes a direct peer; announcements go to the registry, other changes to the DB. */
        internal fun handleBeacon(context: Context, text: String, fromHost: String?, btAddress: String?) {
            val json = JSONObject(text)
            // Beacons from this device, such as its own broadcasts heard back, are ignored by
            // device id.
            if (json.optString("device") == DeviceIdentity.deviceId(context)) return
            // An empty user becomes null; the address is the Bluetooth MAC or, over UDP,
            // host:gamePort.
            MeshRegistry.peerHeard(MeshPeer(json.optString("user").ifEmpty { null }, json.optString("name"),
                btAddress ?: "$fromHost:${json.optInt("gamePort")}", if (btAddress != null) MeshSource.BLUETOOTH else MeshSource.WIFI))
            // A beacon without changes still registers its sender as a peer.
            val arr = json.optJSONArray("changes") ?: return
            for (i in 0 until arr.length()) {
                // Entries that cannot be parsed are skipped one by one.
                val c = Change.fromJson(arr.getJSONObject(i)) ?: continue
                if (c.type != PROFILE_CHANGED) {
                    // Only relayable types are stored; the unique id keeps relayed copies from
                    // being stored twice.
                    if (c.type.relayable) AppDatabase.get(context).insertChange(c, isOwn = false)
                } else PlayerAnnouncement.fromChange(c)?.let {
                    // An announcement heard over Bluetooth is stored with no address and with
                    // viaBluetooth set.
                    val ann = if (btAddress != null) it.copy(viaBluetooth = true, address = null) else it
                    // Presence is marked only when the announcement is newer than the one held, so
                    // a stale relayed copy does not refresh it.
                    if (MeshRegistry.announcementHeard(ann)) PresenceTracker(context).markSeen(ann.userId)
                }
            }
        }
    }
}
