/*
 * Keeps one RFCOMM link to a chosen paired device and turns its serial lines into card events.
 * start cancels any earlier loop, checks the address and permission, then runs a loop on the IO
 * dispatcher that connects and reads ASCII lines. Each line goes through BtLine.parse, and matches
 * are published on the main thread. Progress goes to bus.setBt, and the socket field is shared with
 * stop so that a blocked connect or read can be broken from outside.
 */
package tech.jaldaza.smartkhata.input

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.UUID
import java.util.concurrent.CancellationException

import tech.jaldaza.smartkhata.core.CardInput

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Bluetooth (SPP/RFCOMM) reader. Reads serial lines ("UID:AABBCCDD") from a
 * paired device and publishes each parsed UID on the card bus as an Rfid
 * event. Reconnects with exponential backoff while the job is active.
 */
class BluetoothReader(private val context: Context, private val bus: CardBus) {

    private val spp: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    /**
     * Current read loop, replaced on every start and cleared by stop.
     */
    private var job: Job? = null
    /**
     * Volatile because the IO coroutine writes it while stop reads it from the caller's thread.
     */
    @Volatile
    private var socket: BluetoothSocket? = null

    /**
     * Before Android 12 the BLUETOOTH_CONNECT check is skipped and true is returned.
     */
    fun hasPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    /** Paired (bonded) devices: name → address. */
    @SuppressLint("MissingPermission")
    fun bondedDevices(): List<Pair<String, String>> {
        if (!hasPermission()) return emptyList()
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter ?: return emptyList()
        // A device with no name is labelled by its address, and a null bonded set gives an empty
        // list.
        return adapter.bondedDevices.orEmpty().map { (it.name ?: it.address) to it.address }
    }

    /** Start/refresh the reader link. Null/empty address = feature off. */
    @SuppressLint("MissingPermission")
    fun start(scope: CoroutineScope, address: String?) {
        // Stopping first ensures each reader runs at most one loop and one socket.
        stop()
        if (address.isNullOrEmpty()) { bus.setBt(BtState.OFF); return }
        if (!hasPermission()) { bus.setBt(BtState.NO_PERMISSION); return }

        job = scope.launch(Dispatchers.IO) {
            // Retry waits go 2s, 4s, 8s, 16s and then stay at 30s, and a successful connect resets
            // the wait to 2s.
            var backoff = 2_000L
            while (isActive) {
                try {
                    bus.setBt(BtState.CONNECTING)
                    val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
                        ?: error("no bt")
                    val device = adapter.getRemoteDevice(address)
                    adapter.cancelDiscovery()
                    val s = device.createRfcommSocketToServiceRecord(spp)
                    // Stored before connect so that stop can close it and unblock the call.
                    socket = s
                    s.connect()                 // blocks
                    bus.setBt(BtState.CONNECTED)
                    backoff = 2_000L
                    // Blocks per line until the stream ends or the socket closes, and lines
                    // without a UID are skipped.
                    s.inputStream.bufferedReader(Charsets.US_ASCII).useLines { lines ->
                        lines.forEach { line ->
                            BtLine.parse(line)?.let { uid ->
                                withContext(Dispatchers.Main) { bus.publish(CardInput.Rfid(uid, "bluetooth")) }
                            }
                        }
                    }
                    // EOF: fall through to reconnect
                } catch (e: CancellationException) {
                    // Rethrown so that cancellation ends the loop instead of being reported as
                    // FAILED.
                    throw e
                } catch (e: Exception) {
                    // After stop, the closed socket's error is not a failure: OFF stays.
                    if (isActive) bus.setBt(BtState.FAILED)
                } finally {
                    // After stop the field may already hold a newer loop's socket, so it is left.
                    if (isActive) { runCatching { socket?.close() }; socket = null }
                }
                delay(backoff)
                backoff = (backoff * 2).coerceAtMost(30_000L)
            }
        }
    }

    fun stop() {
        // Cancelling does not interrupt blocking socket IO, so the socket is also closed to end
        // the loop.
        job?.cancel(); job = null
        runCatching { socket?.close() }
        bus.setBt(BtState.OFF)
    }
}
