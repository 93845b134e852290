/*
 * Stand-in for a Bluetooth (SPP) card reader paired with the phone, for the start under the host:
 * a Robolectric shadow of BluetoothDevice whose RFCOMM socket is new for each connection (the
 * host's own shadow hands every caller one socket, which stays closed once closed). A card the
 * reader reads goes down the link the app opened last as the line "UID:<uid>".
 */
package tech.jaldaza.smartkhata.stub

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket

@Implements(BluetoothDevice::class)
class FakeReader : ShadowBluetoothDevice() {
    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket =
        Shadow.newInstanceOf(BluetoothSocket::class.java).also { s ->
            // One link at a time: the one before ends (its reader sees the stream close).
            link.getAndSet(s)?.let { runCatching { feeder(it).close() } }
        }

    companion object {
        private val link = AtomicReference<BluetoothSocket?>()
        private var paired = 0

        private fun feeder(s: BluetoothSocket) = Shadow.extract<ShadowBluetoothSocket>(s).inputStreamFeeder

        /** Pairs a reader named [name] with the phone. */
        fun pair(name: String) {
            val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter
            val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:%02X".format(++paired))
            Shadow.extract<ShadowBluetoothDevice>(device).setName(name)
            shadowOf(adapter).setBondedDevices(adapter.bondedDevices + device)
        }

        /** The reader reads card [uid] and sends it to the app; false when the app holds no link open. */
        fun send(uid: String): Boolean {
            val s = link.get()?.takeIf { it.isConnected } ?: return false
            feeder(s).run { write("UID:$uid\r\n".toByteArray()); flush() }
            return true
        }
    }
}
