/*
 * Carries one network game over any stream pair as one JSON object per line. Sends are queued on a
 * single background thread, and reads run in a blocking loop on the caller's thread. Also gives
 * the device's LAN IPv4 for mesh announcements and the Bluetooth adapter when it is present,
 * enabled and permitted.
 */
package com.example.chessapp.network

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject

enum class ConnectionState { CONNECTING, CONNECTED, FAILED, DISCONNECTED }

/**
 * Связь сетевой партии: одна строка JSON на сообщение поверх TCP-сокета или RFCOMM.
 * Запись идёт в своём потоке, чтобы не трогать сеть из главного.
 */
class GameLink(private val input: InputStream, output: OutputStream, private val socket: Closeable) {
    private val writer = output.bufferedWriter()
    /**
     * A single thread keeps messages in send order and lets close run only after the writes
     * already queued.
     */
    private val sender = Executors.newSingleThreadExecutor()

    fun send(message: JSONObject) {
        sender.execute {
            try {
                // Write errors are swallowed, so send never reports a failure to its caller.
                writer.write(message.toString()); writer.newLine(); writer.flush()
            } catch (_: Exception) {
            }
        }
    }

    /** Читает сообщения, пока соединение открыто; блокирует вызывающий поток. */
    fun readLoop(onMessage: (JSONObject) -> Unit) {
        try {
            // Lines that are not valid JSON are skipped; the loop returns at the end of the stream
            // or when a read throws, e.g. once the socket is closed.
            input.bufferedReader().forEachLine { line -> runCatching { JSONObject(line) }.getOrNull()?.let(onMessage) }
        } catch (_: Exception) {
        }
    }

    /** Закрывает после уже поставленных в очередь сообщений (например, «leave»). */
    fun close() {
        // Closing is queued behind the pending writes, and shutdown lets the executor's thread end
        // after that task.
        sender.execute { runCatching { socket.close() } }
        sender.shutdown()
    }

    companion object {
        val BLUETOOTH_UUID: UUID = UUID.fromString("6f1c3a52-2b8e-4d7c-9a41-5e0b7c9d2f13")
    }
}

/** IPv4 этого устройства в локальной сети, иначе 127.0.0.1. */
fun localIpv4(): String = try {
    // Takes the first non-loopback IPv4 across all interfaces in enumeration order, so with
    // several networks that order decides which address is used.
    NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }
        .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress
} catch (_: Exception) {
    // Errors while enumerating interfaces also fall back to 127.0.0.1.
    null
} ?: "127.0.0.1"

/** Адаптер Bluetooth, если он есть, включён и разрешён пользователем; иначе null. */
fun bluetoothAdapter(context: Context): BluetoothAdapter? {
    // Before Android 12 no runtime Bluetooth permission is checked; from 12 on, both connect and
    // scan must be granted.
    val allowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        .all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
    // Also null when the adapter is switched off, so callers skip all Bluetooth work.
    return adapter?.takeIf { allowed && it.isEnabled }
}
