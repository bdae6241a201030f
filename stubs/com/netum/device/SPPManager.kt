// Stand-in for the Netum scanner SDK (not served by a registry), written from its callers. It opens the
// bonded scanner's RFCOMM socket (SPP) and hands what the scanner sends to onDataReceiving, read by read,
// on a reader thread; the end of the stream or a read error ends the link with onDisConnected.
package com.netum.device

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.util.Log
import com.netum.device.callback.SppConnectCallback
import com.netum.device.data.BleDevice
import com.netum.device.exception.BleException
import java.util.UUID
import kotlin.concurrent.thread

class SPPManager private constructor() {
    private var log = false

    /** The link needs nothing of the application: it goes through the default adapter, as the callers do. */
    fun init(app: Application) = Unit

    fun enableLog(enable: Boolean) {
        log = enable
    }

    fun connect(address: String, callback: SppConnectCallback) {
        callback.onStartConnect()
        thread(name = "netum-spp-$address") {
            val device = BleDevice()
            val socket = try {
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID).apply { connect() }
            } catch (e: Exception) {
                if (log) Log.d(TAG, "connect $address failed: $e")
                callback.onConnectFail(device, BleException(e.message ?: e.toString()))
                return@thread
            }
            callback.onConnectSuccess(device, socket, 0)
            val buffer = ByteArray(1024)
            try {
                while (true) {
                    val n = socket.inputStream.read(buffer)
                    if (n < 0) break
                    if (n > 0) callback.onDataReceiving(device, buffer.copyOf(n))
                }
            } catch (e: Exception) {
                if (log) Log.d(TAG, "read $address: $e")
            }
            runCatching { socket.close() }
            callback.onDisConnected(false, device, socket, 0)
        }
    }

    companion object {
        private const val TAG = "SPPManager"
        private val SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        private val instance = SPPManager()

        @JvmStatic
        fun getInstance(): SPPManager = instance
    }
}
