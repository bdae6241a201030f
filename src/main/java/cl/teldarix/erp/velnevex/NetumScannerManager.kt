/*
 * Connects to a paired Bluetooth barcode scanner through the NETUM SPP SDK and forwards each
 * scanned code as a trimmed string. init must run once with the Application before
 * connectToScanner, which picks a bonded device by name and opens an SPP connection. The SDK
 * callbacks keep the shared connected flag current and pass incoming bytes to the most recently
 * registered data callback. All state lives in this singleton, so every caller shares one
 * connection flag and one listener.
 */
package cl.teldarix.erp.velnevex

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.util.Log
import com.netum.device.SPPManager
import com.netum.device.callback.SppConnectCallback
import com.netum.device.data.BleDevice
import com.netum.device.exception.BleException

object NetumScannerManager {

    private const val TAG = "NetumScanner"

    /**
     * Replaced on every connectToScanner call, so received barcodes go to the newest listener,
     * even one registered while already connected.
     */
    private var onDataCallback: ((String) -> Unit)? = null
    /**
     * Set only from the SDK connection callbacks, so it stays false until the connection actually
     * succeeds, not when connect is requested.
     */
    private var connected = false

    private var initialized = false

    fun init(app: Application) {
        // Repeated calls are ignored, so the SDK is initialized at most once per process.
        if (initialized) return
        SPPManager.getInstance().init(app)
        SPPManager.getInstance().enableLog(true)
        initialized = true
        Log.d(TAG, "NETUM SPP SDK initialized")
    }

    fun connectToScanner(onData: (String) -> Unit) {
        // Stored before the guards, so a call that returns early because it is not initialized or
        // already connected still swaps in this listener.
        onDataCallback = onData
        if (!initialized) {
            Log.e(TAG, "Not initialized")
            return
        }
        if (connected) {
            Log.d(TAG, "Already connected")
            return
        }

        try {
            // On a device without Bluetooth this is null and the call quietly does nothing.
            val btAdapter = BluetoothAdapter.getDefaultAdapter() ?: return
            val bondedDevices = btAdapter.bondedDevices

            // First paired device whose name looks like a NETUM scanner
            val device = bondedDevices?.firstOrNull { d ->
                val name = d.name ?: ""
                // Case-insensitive substring match: a device named 'Scanner X1' becomes 'scanner
                // x1' and matches, while a null name is treated as empty and never matches.
                name.lowercase().let { n ->
                    n.contains("netum") || n.contains("c740") ||
                    n.contains("scanner") || n.contains("nt-")
                }
            }

            if (device == null) {
                Log.d(TAG, "No paired NETUM scanner found")
                return
            }

            Log.d(TAG, "Found scanner: ${device.name} (${device.address})")
            // Discovery is cancelled before connecting because an ongoing scan slows down socket
            // connections.
            btAdapter.cancelDiscovery()

            SPPManager.getInstance().connect(device.address, object : SppConnectCallback() {
                override fun onStartConnect() {
                    Log.d(TAG, "Connecting to ${device.name}...")
                }

                override fun onConnectFail(bleDevice: BleDevice?, exception: BleException?) {
                    Log.e(TAG, "Connection failed: ${exception?.description}")
                    connected = false
                }

                override fun onConnectSuccess(bleDevice: BleDevice?, socket: BluetoothSocket?, status: Int) {
                    Log.d(TAG, "Connected to ${device.name}")
                    connected = true
                }

                override fun onDisConnected(isActiveDisConnected: Boolean, bleDevice: BleDevice?, socket: BluetoothSocket?, status: Int) {
                    Log.d(TAG, "Disconnected from ${device.name}")
                    connected = false
                }

                override fun onDataReceiving(bleDevice: BleDevice?, data: ByteArray?) {
                    if (data != null && data.isNotEmpty()) {
                        // Bytes are decoded as UTF-8 and trimmed, so a payload such as '12345\r\n'
                        // is delivered as '12345'.
                        val barcode = String(data, Charsets.UTF_8).trim()
                        Log.d(TAG, "Received: '$barcode'")
                        // Whitespace-only payloads are dropped rather than passed on as empty
                        // codes.
                        if (barcode.isNotBlank()) {
                            onDataCallback?.invoke(barcode)
                        }
                    }
                }
            })

        } catch (e: SecurityException) {
            // Missing Bluetooth runtime permissions surface as SecurityException; they are only
            // logged and no connection is attempted.
            Log.e(TAG, "Bluetooth permission denied: ${e.message}")
        } catch (e: Exception) {
            Log.e(TAG, "connectToScanner error: ${e.message}")
        }
    }

    /**
     * Reflects the last connection callback, not a live check of the socket.
     */
    fun isConnected() = connected
}
