/*
 * Finds, connects to and sends raw bytes to receipt printers, and reads weights from a Bluetooth
 * scale, all through one process-wide singleton whose mutable fields hold the live connections.
 * Top-level helpers classify stored addresses by prefix (usb:, print:, hid:, or a MAC) and guess a
 * target's role from its name or USB vendor ID. A printer link is either BLE, set up by
 * connectBleAuto after GATT service discovery, or SPP, opened by probeSppConnection;
 * connectionType records which one, and sendBytes dispatches on it. connectAndPrint instead opens
 * a fresh RFCOMM socket per job and shares no state. The scale keeps its own socket and a daemon
 * reader thread that parses text lines into lastWeightGrams, and init must run first since most
 * methods start from the stored application context.
 */
package cl.teldarix.erp.velnevex

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Lowercase four-digit hex vendor IDs per device role, in the same "%04x" form that
 * listWiredTargets builds, so a plain set lookup works; a vendor ID hit is enough for a match even
 * when the name matches no keyword.
 */
private val PRINTER_VIDS = setOf("04b8", "04b9", "0519", "0dd4", "0471", "0409", "0483", "1fc9", "1cb4")
private val SCANNER_VIDS = setOf("0536", "05e0", "067e", "080c", "08fb", "0a5f", "10ac", "1eab")
private val SCALE_VIDS = setOf("0b67")
/**
 * Keywords are lowercase and matched as substrings anywhere in the lowercased name, so short
 * entries such as "tm-" or "tsp" also hit inside longer words.
 */
private val PRINTER_KEYWORDS = listOf(
    "printer", "impresora", "epson", "tm-", "thermal", "tsp", "bixolon", "gprinter",
    "xprinter", "goojprt", "munbyn", "pos printer", "boleta"
)
private val SCANNER_KEYWORDS = listOf(
    "scanner", "barcode", "bar code", "codigo de barras", "código de barras", "symbol",
    "zebra", "honeywell", "datalogic", "intermec", "netum", "newland", "opticon",
    "cipherlab", "gryphon", "voyager", "granit", "ms6600", "ms9400", "mp7000",
    "c740", "nt-9", "ns-9"
)
private val SCALE_KEYWORDS = listOf(
    "scale", "balanza", "bascula", "báscula", "weight", "fairbanks", "hx711"
)

/**
 * These three prefix tests are case-sensitive: "USB:..." is not recognised as a USB address and
 * falls through to the Bluetooth checks.
 */
fun isUsbPrinterAddress(address: String) = address.startsWith("usb:")

fun isPrintServiceAddress(address: String) = address.startsWith("print:")

fun isHidTargetAddress(address: String) = address.startsWith("hid:")

/** True only for colon-separated MAC addresses (XX:XX:XX:XX:XX:XX). */
fun isBluetoothMacAddress(address: String): Boolean {
    // Requires exactly six two-digit hex pairs joined by colons; dash-separated or bare
    // twelve-digit forms return false, so printerConnectionLabel labels them "Bluetooth / Serie".
    return address.matches(Regex("^[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}$"))
}

/** USB printers, Windows print queues and USB/HID targets are not Bluetooth. */
fun isWiredTargetAddress(address: String): Boolean {
    // A MAC address, or any string without one of the three prefixes, counts as not wired.
    return isUsbPrinterAddress(address) ||
        isPrintServiceAddress(address) ||
        isHidTargetAddress(address)
}

/**
 * Prefix checks run before the MAC check, so "usb:1234:abcd" gives "USB" and "AA:BB:CC:DD:EE:FF"
 * gives "Bluetooth"; any other text falls to the last branch.
 */
fun printerConnectionLabel(address: String): String = when {
    isUsbPrinterAddress(address) -> "USB"
    isPrintServiceAddress(address) -> "Impresión Windows"
    isHidTargetAddress(address) -> "USB / HID"
    isBluetoothMacAddress(address) -> "Bluetooth"
    else -> "Bluetooth / Serie"
}

/**
 * Lowercases with Locale.ROOT and trims before a substring search; a null, empty or all-whitespace
 * name never matches, which leaves the vendor ID as the only way to classify such a device.
 */
private fun nameMatches(name: String?, keywords: List<String>): Boolean {
    val n = name?.lowercase(Locale.ROOT)?.trim().orEmpty()
    if (n.isEmpty()) return false
    return keywords.any { n.contains(it) }
}

/**
 * Either test suffices: a matching name, or a non-blank vendor ID found in PRINTER_VIDS after
 * lowercasing and trimming, so padded or uppercase hex still matches.
 */
fun looksLikePrinterTarget(name: String?, vidHex: String?): Boolean {
    val vid = vidHex?.lowercase(Locale.ROOT)?.trim().orEmpty()
    return nameMatches(name, PRINTER_KEYWORDS) || (vid.isNotEmpty() && vid in PRINTER_VIDS)
}

/**
 * Anything that also looks like a printer is rejected first, so a device matching both rule sets
 * is offered only as a printer; a name containing both "zebra" and "printer" is never a scanner.
 */
fun looksLikeScannerTarget(name: String?, vidHex: String?): Boolean {
    if (looksLikePrinterTarget(name, vidHex)) return false
    val vid = vidHex?.lowercase(Locale.ROOT)?.trim().orEmpty()
    return nameMatches(name, SCANNER_KEYWORDS) || (vid.isNotEmpty() && vid in SCANNER_VIDS)
}

/**
 * Uses the same printer exclusion as looksLikeScannerTarget, but scanner rules are not consulted,
 * so a name matching both scanner and scale keywords is reported by both functions.
 */
fun looksLikeScaleTarget(name: String?, vidHex: String?): Boolean {
    if (looksLikePrinterTarget(name, vidHex)) return false
    val vid = vidHex?.lowercase(Locale.ROOT)?.trim().orEmpty()
    return nameMatches(name, SCALE_KEYWORDS) || (vid.isNotEmpty() && vid in SCALE_VIDS)
}

// ═════════════════════════════════════════════════════════════════════════════
//  BluetoothPrinterManager — BLE (GATT) + SPP (RFCOMM) support
//
//  • Manejo de permisos BLUETOOTH_SCAN / BLUETOOTH_CONNECT (Android 12+)
//  • Descubrimiento clásico (emparejados + ACTION_FOUND)
//  • Heurística de tipo de dispositivo por nombre
//  • Persistencia de impresora, scanner y balanza vinculados
//  • Balanza Bluetooth por SPP con lector en segundo plano
// ═════════════════════════════════════════════════════════════════════════════

object BluetoothPrinterManager {
    private const val TAG = "BtPrinterMgr"

    // Fixed chunk size used for P1 printers regardless of bleMtu.
    private const val BLE_CHUNK_SIZE = 20
    // Pause between BLE chunks.
    private const val BLE_CHUNK_DELAY_MS = 55L

    // Request code for the Bluetooth permission prompt
    private const val RC_BT_PERMS = 2001
    /**
     * All six paired-device keys live in this one private preferences file, read and written
     * through prefs().
     */
    private const val PREFS_NAME = "teldarix_bt_prefs"
    private const val KEY_PRINTER_ADDR = "paired_printer_address"
    private const val KEY_PRINTER_NAME = "paired_printer_name"
    private const val KEY_SCANNER_ADDR = "paired_scanner_address"
    private const val KEY_SCANNER_NAME = "paired_scanner_name"
    private const val KEY_SCALE_ADDR = "paired_scale_address"
    private const val KEY_SCALE_NAME = "paired_scale_name"

    // SPP UUID (classic Bluetooth)
    internal val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    // ── State ────────────────────────────────────────────────────────────────
    private var appContext: Context? = null
    /**
     * Held only so requestPermissions has an activity to prompt from; setActivity(null) clears it.
     */
    private var activityRef: Activity? = null

    // Active BLE printer connection
    internal var bleGatt: android.bluetooth.BluetoothGatt? = null
    /**
     * bleGatt and bleCharacteristic are assigned together only after service discovery finds a
     * writable characteristic, and disconnect clears both together; isConnected needs both
     * non-null for a BLE link.
     */
    internal var bleCharacteristic: android.bluetooth.BluetoothGattCharacteristic? = null

    /**
     * The persistent SPP trio is filled by probeSppConnection and used by sendSppBytes; a write
     * IOException or disconnect clears it.
     */
    internal var persistentSocket: BluetoothSocket? = null
    internal var persistentOut: OutputStream? = null
    internal var persistentAddress: String? = null
    /**
     * Holds "none", "ble" or "spp"; sendBytes, isConnected and disconnect branch on this exact
     * string, so any other value behaves as not connected.
     */
    internal var connectionType: String = "none"
    /**
     * First eight characters of the writable characteristic's service UUID string, compared by
     * sendBleBytes and isTsplPrinter, and null when no BLE link is up. writeDeferred, below, is
     * the one-shot signal sendBleBytes waits on per chunk; it is volatile because the GATT
     * callback completes it from another thread.
     */
    internal var connectedBleProfileName: String? = null
    // BLE write chunk size — 20 bytes by default
    internal var bleMtu: Int = 20
    // Write-complete signal for per-chunk flow control
    @Volatile
    internal var writeDeferred: CompletableDeferred<Boolean>? = null

    /**
     * Holds at most one discovery receiver: startScan unregisters any previous one through
     * stopScan before registering a new one.
     */
    private var scanReceiver: BroadcastReceiver? = null

    // ── Bluetooth Scale State ────────────────────────────────────────────────
    internal var scaleSocket: BluetoothSocket? = null
    /**
     * Scale link fields are separate from the printer ones, so disconnect leaves the scale alone
     * and disconnectScale leaves the printer alone.
     */
    internal var scaleOut: OutputStream? = null
    internal var scaleIn: InputStream? = null
    internal var scaleReaderThread: Thread? = null
    /**
     * Written by the scale reader thread and read from coroutines, hence volatile; a timestamp of
     * 0 means no reading since the last open or disconnect.
     */
    @Volatile
    internal var lastWeightGrams: Int? = null
    @Volatile
    internal var lastWeightTimestampMs: Long = 0L

    // ─────────────────────────────────────────────────────────────────────────
    // Init / Activity
    // ─────────────────────────────────────────────────────────────────────────

    fun init(ctx: Context) {
        // Most methods return false, null or an empty list until this has run, because they begin
        // by reading appContext.
        appContext = ctx.applicationContext
    }

    fun setActivity(activity: Activity?) {
        activityRef = activity
    }

    /**
     * Null before init, so the paired-device getters return null and the setters silently do
     * nothing.
     */
    private fun prefs() = appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Null before init or when the system offers no BluetoothManager; every caller treats null as
     * no Bluetooth and fails.
     */
    internal fun getBluetoothAdapter(): BluetoothAdapter? {
        val ctx = appContext ?: return null
        return (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Permisos
    // ─────────────────────────────────────────────────────────────────────────

    private fun getRequiredPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // API 31 and later use the runtime BLUETOOTH_SCAN/CONNECT pair; older releases use the
            // install-time BLUETOOTH/BLUETOOTH_ADMIN pair, which checkSelfPermission reports as
            // granted once they are declared in the manifest.
            arrayOf("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT")
        } else {
            arrayOf("android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN")
        }

    fun isBluetoothEnabled(): Boolean = getBluetoothAdapter()?.isEnabled == true

    fun hasPermissions(): Boolean {
        // Every required permission must be granted; without init this reports false.
        val ctx = appContext ?: return false
        return getRequiredPermissions().all { p ->
            ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED
        }
    }

    /// Solicita permisos de BLE/clásico. Devuelve true si ya estaban todos
    /// concedidos; de lo contrario lanza la petición y devuelve el estado
    /// actual (los métodos llamadores deberán reintentar tras recibir el
    /// `onRequestPermissionsResult`).
    fun requestPermissions(onResult: (Boolean) -> Unit) {
        if (hasPermissions()) {
            onResult(true)
            return
        }
        val act = activityRef
        // Without an attached activity no prompt can be shown, so the callback gets false at once.
        if (act == null) {
            onResult(false)
            return
        }
        // The user's answer arrives later in the activity's onRequestPermissionsResult under
        // RC_BT_PERMS; the onResult call below reports the state from before that answer.
        ActivityCompat.requestPermissions(act, getRequiredPermissions(), RC_BT_PERMS)
        // El resultado real llega de forma asíncrona.
        onResult(hasPermissions())
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Discovery
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Descubre dispositivos BT 2.0 clásicos (bonded + en vecindad).
     */
    fun startScan(deviceType: BtDeviceType, onDevice: (BtDevice) -> Unit): Boolean {
        // Returns false without reporting anything if init has not run, there is no adapter, or
        // the adapter is off.
        val ctx     = appContext ?: return false
        val adapter = getBluetoothAdapter() ?: return false
        if (!adapter.isEnabled) return false

        // Dispositivos ya emparejados
        try {
            // Bonded devices are reported first, synchronously, with isBonded true; a missing name
            // is replaced by the MAC address. The same device can be reported again later through
            // ACTION_FOUND.
            adapter.bondedDevices?.forEach { dev ->
                val name = dev.name ?: dev.address
                val type = guessDeviceType(name)
                onDevice(BtDevice(name, dev.address, type, true))
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "bondedDevices permission denied", e)
        }

        // Cancels any running discovery and drops the previous receiver, so only one receiver ever
        // delivers to a callback.
        stopScan()
        scanReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Found devices carry their real bond state and, as above, the address in place of
                // a missing name.
                if (intent?.action != BluetoothDevice.ACTION_FOUND) return
                val dev: BluetoothDevice =
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE) ?: return
                val name = dev.name ?: dev.address
                val type = guessDeviceType(name)
                onDevice(BtDevice(name, dev.address, type, dev.bondState == BluetoothDevice.BOND_BONDED))
            }
        }
        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        try {
            // If registration fails the scan is abandoned before discovery starts and false is
            // returned.
            ctx.registerReceiver(scanReceiver, filter)
        } catch (e: Exception) {
            Log.e(TAG, "registerReceiver failed", e)
            scanReceiver = null
            return false
        }
        // The boolean from startDiscovery is not checked; true here only means the receiver is
        // registered.
        adapter.startDiscovery()
        return true
    }

    fun stopScan() {
        // Each step is guarded so this can be called when no scan is running or the receiver is
        // already gone.
        try { getBluetoothAdapter()?.cancelDiscovery() } catch (_: Exception) {}
        scanReceiver?.let {
            try { appContext?.unregisterReceiver(it) } catch (_: Exception) {}
        }
        scanReceiver = null
    }

    /// Devuelve targets físicos conectados por USB que parecen impresora, scanner o balanza.
    fun listWiredTargets(deviceType: BtDeviceType): List<BtDevice> {
        // Enumerates attached USB devices and keeps only those whose name or vendor ID fits the
        // requested role; no init or no USB service gives an empty list.
        val ctx = appContext ?: return emptyList()
        val manager = ctx.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return emptyList()
        return manager.deviceList.values.mapNotNull { usb ->
            val vendor = "%04x".format(usb.vendorId)
            val product = "%04x".format(usb.productId)
            // A product name that cannot be read, or is blank, is replaced by "USB vendor:product"
            // built from the hex IDs.
            val productName = try { usb.productName } catch (_: Exception) { null }
            val name = productName?.takeUnless { it.isBlank() } ?: "USB $vendor:$product"
            val matches = when (deviceType) {
                BtDeviceType.PRINTER -> looksLikePrinterTarget(name, vendor)
                BtDeviceType.SCANNER -> looksLikeScannerTarget(name, vendor)
                BtDeviceType.SCALE -> looksLikeScaleTarget(name, vendor)
            }
            if (!matches) {
                return@mapNotNull null
            }
            // Address is "usb:vvvv:pppp"; isBonded is set true for every USB entry.
            BtDevice(
                name = name,
                address = "usb:$vendor:$product",
                type = deviceType,
                isBonded = true,
            )
        }
    }

    internal fun usbTargetPresent(address: String): Boolean {
        val ctx = appContext ?: return false
        val manager = ctx.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return false
        // Splits "usb:1234:abcd" into "1234" and "abcd"; an address missing either part returns
        // false. The comparison is case-sensitive, so it matches the lowercase addresses built by
        // listWiredTargets.
        val parts = address.removePrefix("usb:").split(":")
        val vendor = parts.getOrNull(0) ?: return false
        val product = parts.getOrNull(1) ?: return false
        return manager.deviceList.values.any { usb ->
            "%04x".format(usb.vendorId) == vendor && "%04x".format(usb.productId) == product
        }
    }

    // pairDevice: tries BLE auto-connect first, then SPP
    suspend fun pairDevice(address: String): Boolean = withContext(Dispatchers.IO) {
        // A USB printer is "paired" when its target is plugged in.
        if (isUsbPrinterAddress(address)) return@withContext usbTargetPresent(address)
        // Only USB addresses get the plug-in check; "print:", "hid:" and other non-MAC strings
        // reach getRemoteDevice, which rejects them with an exception that both helpers catch,
        // yielding false.
        val adapter = getBluetoothAdapter()
        if (adapter == null) {
            Log.e(TAG, "No BT adapter")
            return@withContext false
        }

        // A successful BLE attempt leaves a live GATT link and connectionType "ble"; SPP is tried
        // only when BLE fails or times out.
        if (tryBleConnection(address)) {
            return@withContext true
        }

        // This SPP probe connects and immediately closes the socket, so success leaves no
        // persistent link; the persistent SPP connection comes from probeSppConnection.
        trySppConnection(address)
    }

    // BLE direct connection attempt
    internal suspend fun tryBleConnection(address: String): Boolean {
        return try {
            val adapter = getBluetoothAdapter() ?: return false
            // Discovery is cancelled first because an active inquiry slows new connections.
            adapter.cancelDiscovery()
            val device = adapter.getRemoteDevice(address)
            // After 5 s the timeout cancels connectBleAuto, whose cancellation handler disconnects
            // and closes the half-open GATT, and the null result becomes false.
            val connected = withTimeoutOrNull(5000L) {
                connectBleAuto(device)
            } ?: false
            if (!connected) {
                Log.d(TAG, "BLE auto-connection failed for $address")
            }
            connected
        } catch (e: Exception) {
            Log.e(TAG, "tryBleConnection exception: ${e.message}", e)
            false
        }
    }

    @SuppressLint("MissingPermission")
    internal suspend fun connectBleAuto(device: BluetoothDevice): Boolean {
        // Default write chunk size for every new BLE connection
        bleMtu = 20
        // Bridges the GATT callbacks to a single Boolean: disconnection or an unusable service
        // list resumes false, and finding a writable characteristic resumes true. Every resume
        // checks isActive because several callbacks can fire for one attempt and a continuation
        // may be resumed only once.
        return suspendCancellableCoroutine { cont ->
            val callback = object : BluetoothGattCallback() {
                override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                    // Connecting alone is not success; the result waits for service discovery.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        try { gatt.discoverServices() } catch (_: Exception) {}
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // A disconnect after a successful resume is ignored by the isActive check.
                        if (cont.isActive) cont.resume(false) { }
                    }
                }

                override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                    // First characteristic that accepts writes
                    val writable = gatt.services
                        .flatMap { it.characteristics }
                        .firstOrNull { c ->
                            c.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or
                                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                        }
                    // Searches every service in order and takes the first characteristic with
                    // WRITE or WRITE_NO_RESPONSE. On a discovery error or when none exists the
                    // GATT is closed and the attempt resumes false.
                    if (status != BluetoothGatt.GATT_SUCCESS || writable == null) {
                        try { gatt.close() } catch (_: Exception) {}
                        if (cont.isActive) cont.resume(false) { }
                        return
                    }
                    // The shared connection state is set only here, before resuming true, so
                    // callers see a complete BLE link once the suspend returns.
                    bleGatt = gatt
                    bleCharacteristic = writable
                    connectionType = "ble"
                    // UUID.toString() is lowercase with dashes, so take(8) keeps the first group
                    // of eight hex digits, the form sendBleBytes and isTsplPrinter compare
                    // against.
                    connectedBleProfileName = writable.service?.uuid?.toString()?.take(8)
                    if (cont.isActive) cont.resume(true) { }
                }

                override fun onCharacteristicWrite(
                    gatt: BluetoothGatt,
                    characteristic: BluetoothGattCharacteristic,
                    status: Int,
                ) {
                    // Completes whichever chunk sendBleBytes is currently waiting on; with no
                    // write pending writeDeferred is null and the ack is ignored.
                    writeDeferred?.complete(status == BluetoothGatt.GATT_SUCCESS)
                }
            }

            val gatt: android.bluetooth.BluetoothGatt? = try {
                // autoConnect is false, so Android makes one direct connection attempt instead of
                // waiting in the background for the device.
                device.connectGatt(appContext, false, callback)
            } catch (e: Exception) {
                Log.e(TAG, "connectGatt exception: ${e.message}", e)
                null
            }

            // When connectGatt fails or throws, the attempt resumes false right away and no
            // cancellation handler is installed.
            if (gatt == null) {
                Log.e(TAG, "connectGatt returned null")
                if (cont.isActive) cont.resume(false) { }
                return@suspendCancellableCoroutine
            }

            // Runs only if the coroutine is cancelled before a resume, for example by the 5 s
            // timeout in tryBleConnection; a link that already resumed true is left open.
            cont.invokeOnCancellation {
                try { gatt.disconnect() } catch (_: Exception) {}
                try { gatt.close() }     catch (_: Exception) {}
            }
        }
    }

    // Waits for the write ACK between chunks
    @SuppressLint("MissingPermission")
    private suspend fun sendBleBytes(bytes: ByteArray): Boolean {
        // Needs a BLE link set up by connectBleAuto; otherwise returns false without writing.
        val gatt = bleGatt ?: return false
        val char = bleCharacteristic ?: return false

        // Uses write-without-response when the characteristic allows it, else acknowledged writes;
        // either way the loop below waits for onCharacteristicWrite before the next chunk.
        val canWriteNoResponse = char.properties and android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0
        val writeType = if (canWriteNoResponse)
            android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        else
            android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT

        // P1 printers (profile e7810a71 or names starting with p1) always get
        // 20-byte chunks; other printers use bleMtu.
        val isEserialProfile = connectedBleProfileName == "e7810a71"
            || (pairedPrinterName?.lowercase()?.startsWith("p1") == true)
        // The profile check uses the UUID prefix from connectBleAuto, and the name check uses the
        // persisted printer name lowercased in the default locale.
        val chunkSize = if (isEserialProfile) BLE_CHUNK_SIZE else bleMtu

        Log.d(TAG, "BLE sending ${bytes.size} bytes (chunks=$chunkSize, delay=${BLE_CHUNK_DELAY_MS}ms, writeType=$writeType)")

        return try {
            var offset = 0
            // Worked example: 45 bytes with chunkSize 20 go out as bytes 0–19, 20–39 and 40–44,
            // with a 55 ms pause after each of the first two chunks and none after the last.
            while (offset < bytes.size) {
                val end     = minOf(offset + chunkSize, bytes.size)
                val chunk   = bytes.copyOfRange(offset, end)
                val deferred = CompletableDeferred<Boolean>()
                // The new deferred is published before writeCharacteristic, so an acknowledgement
                // that arrives immediately still completes this chunk's deferred and not a stale
                // one.
                writeDeferred = deferred
                char.writeType = writeType
                char.value     = chunk
                // false means the stack refused to queue the write; the whole send stops at that
                // offset.
                val wrote = gatt.writeCharacteristic(char)
                if (!wrote) {
                    Log.e(TAG, "BLE writeCharacteristic returned false at offset $offset")
                    writeDeferred = null
                    return false
                }
                // Each chunk gets 3 s for its ack; a timeout or non-success status aborts the
                // send, and the earlier chunks have already been delivered.
                val success = withTimeoutOrNull(3_000L) { deferred.await() } ?: false
                writeDeferred = null
                if (!success) {
                    Log.e(TAG, "BLE chunk write failed/timed out at offset $offset")
                    return false
                }
                offset = end
                if (offset < bytes.size) delay(BLE_CHUNK_DELAY_MS)
            }
            Log.d(TAG, "BLE send complete: ${bytes.size} bytes")
            true
        } catch (e: Exception) {
            Log.e(TAG, "BLE sendBytes exception: ${e.message}", e)
            writeDeferred = null
            false
        }
    }

    /**
     * Connectivity probe: tries an insecure RFCOMM socket, falling back to a secure one only if
     * creating the insecure one throws, then connects and closes. Any failure, including a failed
     * connect, yields false.
     */
    internal suspend fun trySppConnection(address: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val adapter = getBluetoothAdapter() ?: return@withContext false
            adapter.cancelDiscovery()
            val device = adapter.getRemoteDevice(address)
            val socket = try { device.createInsecureRfcommSocketToServiceRecord(SPP_UUID) } catch (_: Exception) { null }
                ?: try { device.createRfcommSocketToServiceRecord(SPP_UUID) } catch (e: Exception) { return@withContext false }
            socket.connect()
            socket.close()
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Writes to the persistent SPP stream on the IO dispatcher; with no stream it returns false.
     */
    private suspend fun sendSppBytes(bytes: ByteArray): Boolean = withContext(Dispatchers.IO) {
        val out = persistentOut ?: return@withContext false
        try {
            out.write(bytes); out.flush()
            true
        } catch (e: IOException) {
            // On an I/O error the references are dropped and connectionType becomes "none", so
            // isConnected is false and later sends fail until probeSppConnection opens a new link.
            persistentSocket = null; persistentOut = null; persistentAddress = null; connectionType = "none"
            false
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Conexión y envío RFCOMM (BT 2.0 clásico)
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Conecta a la impresora vía RFCOMM y envía el array de bytes.
     * Usa retry (3 intentos con delay incremental) y prueba socket
     * inseguro y seguro para maximizar compatibilidad.
     */
    suspend fun connectAndPrint(address: String, bytes: ByteArray): Boolean =
        withContext(Dispatchers.IO) {
            // Self-contained per-job print: it never touches the persistent connection or
            // connectionType, and works only for addresses that getRemoteDevice accepts.
            val adapter = getBluetoothAdapter() ?: return@withContext false
            adapter.cancelDiscovery()
            val device = try { adapter.getRemoteDevice(address) } catch (e: Exception) { return@withContext false }

            val maxAttempts = 3
            var lastError: Exception? = null

            for (attempt in 1..maxAttempts) {
                if (attempt > 1) {
                    Log.d(TAG, "connectAndPrint: retry $attempt/$maxAttempts")
                    // Backoff grows with the attempt number: nothing before attempt 1, 1000 ms
                    // before attempt 2, 1500 ms before attempt 3.
                    delay(attempt * 500L)
                }

                // Fresh sockets each attempt, insecure then secure; a creation failure just drops
                // that variant, so one attempt tries zero, one or two sockets and the whole call
                // at most six connects.
                val sockets = listOfNotNull(
                    try { device.createInsecureRfcommSocketToServiceRecord(SPP_UUID) } catch (_: Exception) { null },
                    try { device.createRfcommSocketToServiceRecord(SPP_UUID) } catch (_: Exception) { null },
                )
                for (socket in sockets) {
                    try {
                        socket.connect()
                        // use closes the stream after the flush; returning from inside try still
                        // runs finally, which closes the socket, so no socket outlives the call.
                        socket.outputStream.use { os ->
                            os.write(bytes)
                            os.flush()
                        }
                        Log.d(TAG, "connectAndPrint: OK (${bytes.size} bytes, attempt $attempt)")
                        return@withContext true
                    } catch (e: Exception) {
                        lastError = e
                        Log.d(TAG, "connectAndPrint: error attempt $attempt - ${e.message}")
                    } finally {
                        try { socket.close() } catch (_: Exception) {}
                    }
                }
            }

            // lastError holds the failure of the last socket tried, or null if no socket could be
            // created.
            Log.e(TAG, "connectAndPrint: all attempts failed", lastError)
            false
        }

    /**
     * Envía bytes a la impresora conectada (persistente o BLE).
     */
    suspend fun sendBytes(bytes: ByteArray): Boolean = try {
        // Dispatches on connectionType; "none" or anything unknown returns false without writing.
        // Exceptions from either path are logged and turned into false.
        when (connectionType) {
            "ble" -> sendBleBytes(bytes)
            "spp" -> sendSppBytes(bytes)
            else  -> false
        }
    } catch (e: Exception) {
        Log.e(TAG, "sendBytes exception: ${e.message}", e)
        false
    }

    /**
     * For SPP this also asks the socket whether it is still connected; for BLE it only checks that
     * the GATT objects exist.
     */
    fun isConnected(): Boolean = when (connectionType) {
        "ble" -> bleGatt != null && bleCharacteristic != null
        "spp" -> persistentSocket?.isConnected == true && persistentOut != null
        else  -> false
    }

    fun disconnect() {
        // Completing the pending deferred with false lets an in-flight sendBleBytes stop at once
        // instead of waiting out its 3 s timeout.
        writeDeferred?.complete(false)
        writeDeferred = null
        if (connectionType == "ble") {
            try { bleGatt?.disconnect() } catch (_: Exception) {}
            try { bleGatt?.close() }     catch (_: Exception) {}
            bleGatt = null; bleCharacteristic = null
        } else if (connectionType == "spp") {
            try { persistentOut?.close() }    catch (_: Exception) {}
            try { persistentSocket?.close() } catch (_: Exception) {}
            persistentOut = null; persistentSocket = null
        }
        // These shared fields reset whatever the link type, so afterwards isConnected is false and
        // sendBytes returns false until a new connection is made.
        persistentAddress = null
        connectionType = "none"
        connectedBleProfileName = null
        bleMtu = 20
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Printer persistence (SharedPreferences)
    // ─────────────────────────────────────────────────────────────────────────

    var pairedPrinterAddress: String?
        get() = prefs()?.getString(KEY_PRINTER_ADDR, null)
        set(v) { prefs()?.edit()?.putString(KEY_PRINTER_ADDR, v)?.apply() }

    /**
     * Each paired-device property reads and writes SharedPreferences on every access; apply()
     * stores asynchronously, and writing null removes the key. Before init, reads give null and
     * writes are dropped.
     */
    var pairedPrinterName: String?
        get() = prefs()?.getString(KEY_PRINTER_NAME, null)
        set(v) { prefs()?.edit()?.putString(KEY_PRINTER_NAME, v)?.apply() }

    /// Perfil del dispositivo BLE conectado. Devuelve `null` si no hay
    /// conexión BLE activa — en ese caso el caller debe caer en el
    /// fallback por nombre de `pairedPrinterName`.
    val connectedProfileName: String?
        get() = connectedBleProfileName

    /// Decide si la impresora vinculada usa TSPL.
    /// Prioriza el perfil BLE real detectado; cae en el nombre si
    /// todavía no hubo negociación.
    fun isTsplPrinter(): Boolean {
        // A BLE profile match wins first; otherwise the persisted name decides, e.g. "P1 Label"
        // lowercases to "p1 label" and counts as TSPL, as does any name containing "tspl". With
        // neither it returns false.
        connectedBleProfileName?.let { p ->
            if (p == "P1" || p == "e7810a71") return true
        }
        val name = pairedPrinterName?.lowercase() ?: return false
        return name.startsWith("p1") || name.contains("tspl")
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Scanner persistence (SharedPreferences)
    // ─────────────────────────────────────────────────────────────────────────

    var pairedScannerAddress: String?
        get() = prefs()?.getString(KEY_SCANNER_ADDR, null)
        set(v) { prefs()?.edit()?.putString(KEY_SCANNER_ADDR, v)?.apply() }

    var pairedScannerName: String?
        get() = prefs()?.getString(KEY_SCANNER_NAME, null)
        set(v) { prefs()?.edit()?.putString(KEY_SCANNER_NAME, v)?.apply() }

    // ─────────────────────────────────────────────────────────────────────────
    // Scale persistence (SharedPreferences)
    // ─────────────────────────────────────────────────────────────────────────

    var pairedScaleAddress: String?
        get() = prefs()?.getString(KEY_SCALE_ADDR, null)
        set(v) { prefs()?.edit()?.putString(KEY_SCALE_ADDR, v)?.apply() }

    var pairedScaleName: String?
        get() = prefs()?.getString(KEY_SCALE_NAME, null)
        set(v) { prefs()?.edit()?.putString(KEY_SCALE_NAME, v)?.apply() }

    // ─────────────────────────────────────────────────────────────────────────
    // Real Bluetooth Scale Support
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Opens a dedicated Bluetooth connection to a real weighing scale.
     * This is completely separate from printer connections - no interference.
     * Returns false on failure.
     */
    suspend fun openScaleConnection(address: String): Boolean =
        withContext(Dispatchers.IO) {
            // An existing scale socket is closed and its reader interrupted before a new link is
            // opened.
            if (scaleSocket != null) {
                try {
                    scaleSocket?.close()
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to close existing scale socket", e)
                }
                scaleSocket = null
                scaleOut = null
                scaleIn = null
                // Interrupting alone does not end a blocked read; the socket close above is what
                // makes that read fail so the old thread exits.
                scaleReaderThread?.interrupt()
                scaleReaderThread = null
            }

            val adapter = getBluetoothAdapter() ?: run {
                Log.e(TAG, "No Bluetooth adapter available for scale connection")
                return@withContext false
            }
            adapter.cancelDiscovery()

            try {
                val device = adapter.getRemoteDevice(address)
                Log.d(TAG, "Scale connection: Creating SPP socket for ${device.name} @ $address")

                // Try secure first, then insecure as fallback
                val socket = try {
                    // Unlike the printer paths, the scale tries the secure socket first and falls
                    // back to insecure only if creating it throws; a failed connect is not retried
                    // with the other kind.
                    device.createRfcommSocketToServiceRecord(SPP_UUID).also {
                        Log.d(TAG, "Scale: Created secure SPP socket")
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Secure SPP socket failed: ${e.message}, trying insecure...", e)
                    device.createInsecureRfcommSocketToServiceRecord(SPP_UUID).also {
                        Log.d(TAG, "Scale: Created insecure SPP socket")
                    }
                }

                // connect() blocks until connected or throws; any failure ends in the outer catch
                // and returns false, leaving the scale fields null.
                socket.connect()
                Log.d(TAG, "Scale: SPP socket connected successfully")

                scaleSocket = socket
                scaleOut = socket.outputStream
                scaleIn = socket.inputStream
                // The last reading is cleared so readScaleWeight returns null until this scale
                // sends a parseable line.
                lastWeightGrams = null
                lastWeightTimestampMs = 0L

                // Start background reader thread
                scaleReaderThread = Thread {
                    // Reads up to 256 bytes at a time, decoded with the platform default charset,
                    // and keeps partial lines in lineBuffer across reads.
                    val buf = ByteArray(256)
                    val lineBuffer = StringBuilder()

                    // The loop ends on interrupt, end of stream, an IOException (which closing the
                    // socket produces) or an interrupted sleep; other exceptions are logged and
                    // the read is retried after 100 ms.
                    while (!Thread.interrupted()) {
                        try {
                            val n = scaleIn?.read(buf) ?: -1
                            if (n <= 0) {
                                Log.w(TAG, "Scale stream ended or disconnected")
                                break
                            }

                            val tail = String(buf, 0, n)
                            lineBuffer.append(tail)

                            // Process line-delimited data
                            var nl = lineBuffer.indexOf("\n")
                            // Every complete \n line in the buffer is parsed; trim drops a
                            // trailing \r, so "1.25kg\r\n" parses as "1.25kg".
                            while (nl >= 0) {
                                val line = lineBuffer.substring(0, nl).trim()
                                lineBuffer.delete(0, nl + 1)
                                parseWeightLine(line)
                                nl = lineBuffer.indexOf("\n")
                            }

                            // Also try parsing \r delimited lines
                            val cr = lineBuffer.indexOf("\r")
                            // Only one \r-terminated line is taken per read; any further ones stay
                            // buffered until the next read or until a \n splits them out.
                            if (cr >= 0) {
                                val line = lineBuffer.substring(0, cr).trim()
                                lineBuffer.delete(0, cr + 1)
                                parseWeightLine(line)
                            }
                        } catch (e: IOException) {
                            Log.w(TAG, "Scale read IOException: ${e.message}")
                            break
                        } catch (e: Exception) {
                            Log.e(TAG, "Scale reader exception: ${e.message}", e)
                            try { Thread.sleep(100) } catch (_: InterruptedException) { break }
                        }
                    }

                    Log.d(TAG, "Scale reader thread stopped")
                }.apply {
                    name = "TeldarixBluetoothScaleReader"
                    // Daemon, so a reader left running does not keep the process alive.
                    isDaemon = true
                    start()
                }

                Log.d(TAG, "Scale connected and reader thread started")
                true
            } catch (e: Exception) {
                Log.e(TAG, "Scale connection failed: ${e.message}", e)
                false
            }
        }

    /**
     * Parses real scale output lines in multiple common formats.
     * Supports: ST,GS,+00000.00kg  |  W:12.34kg  |  Weight: 12.34587kg  |  12.34
     * On failure: logs the raw line AND keeps lastWeightGrams unchanged (never crashes).
     */
    internal fun parseWeightLine(line: String) {
        // Formats are tried in a fixed order and the first hit wins; each hit updates both the
        // weight and its timestamp, while an unmatched or failing line leaves the previous reading
        // in place. An absent unit group is empty, which is treated as grams.
        try {
            // Format 1: Standard protocol  "ST,GS,+00000.00kg"
            val m = RE_ST.find(line)
            if (m != null) {
                val value = m.groupValues[1].toDouble()
                val unit  = m.groupValues[2].lowercase()
                // Example: "ST,GS,+00001.25kg" gives value 1.25 and unit "kg", so 1.25 × 1000 =
                // 1250 g; "ST,GS,+00350 g" gives 350 g. toInt() truncates any fraction of a gram.
                lastWeightGrams = if (unit == "kg") (value * 1000).toInt() else value.toInt()
                lastWeightTimestampMs = System.currentTimeMillis()
                Log.d(TAG, "Scale parsed (ST): ${lastWeightGrams}g from '$line'")
                return
            }

            // Format 2: Labeled "Weight: 12.34kg"
            val m2 = RE_WEIGHT.find(line)
            if (m2 != null) {
                val value = m2.groupValues[1].toDouble()
                val unit  = m2.groupValues[2].lowercase()
                lastWeightGrams = if (unit == "kg") (value * 1000).toInt() else value.toInt()
                lastWeightTimestampMs = System.currentTimeMillis()
                Log.d(TAG, "Scale parsed (Weight): ${lastWeightGrams}g from '$line'")
                return
            }

            // Format 3: Short "W:12.34kg"
            val m3 = RE_W.find(line)
            if (m3 != null) {
                val value = m3.groupValues[1].toDouble()
                val unit  = m3.groupValues[2].lowercase()
                lastWeightGrams = if (unit == "kg") (value * 1000).toInt() else value.toInt()
                lastWeightTimestampMs = System.currentTimeMillis()
                Log.d(TAG, "Scale parsed (W): ${lastWeightGrams}g from '$line'")
                return
            }

            // Format 4: Raw grams like "0" or "1700" or "61,28"
            val cleaned = line.replace(",", "")
            // Commas are stripped before this match, so "61,28" becomes "6128" and is stored as
            // 6128 g; the whole line must be just an optionally signed number.
            val m4 = RE_RAW.find(cleaned)
            if (m4 != null) {
                val value = m4.groupValues[1].toDouble()
                lastWeightGrams = value.toInt()
                lastWeightTimestampMs = System.currentTimeMillis()
                Log.d(TAG, "Scale parsed (raw): ${lastWeightGrams}g from '$line'")
                return
            }

            // Fallback: try extracting any number from the line
            val m5 = Regex("(\\d+\\.?\\d*)").find(cleaned)
            // Last resort: the first number anywhere in the line, read as kilograms if "kg"
            // appears anywhere, e.g. "NET 2.5 KG" gives 2500 g and "T 40" gives 40 g.
            if (m5 != null) {
                val value = m5.groupValues[1].toDouble()
                val isKg = cleaned.lowercase().contains("kg")
                lastWeightGrams = if (isKg) (value * 1000).toInt() else value.toInt()
                lastWeightTimestampMs = System.currentTimeMillis()
                Log.d(TAG, "Scale parsed (fallback): ${lastWeightGrams}g from '$line'")
                return
            }

            Log.d(TAG, "Scale: unrecognized line format: '$line'")
        } catch (e: Exception) {
            // Never crash on unsupported format - just log it
            Log.e(TAG, "Scale parse error for '$line': ${e.message}")
        }
    }

    /**
     * Returns the last weight reading from the connected scale.
     * Returns null if:
     * - No weight data has been received
     * - Last reading is older than 30 seconds (stale)
     */
    suspend fun readScaleWeight(): Int? {
        // Returns the cached value without blocking: a reading stamped 31,000 ms ago is stale and
        // gives null, one 29,000 ms old is returned. A zero timestamp skips the age test, and then
        // lastWeightGrams is null too.
        val ts = lastWeightTimestampMs
        if (ts > 0L) {
            val age = System.currentTimeMillis() - ts
            if (age > 30_000L) {
                Log.d(TAG, "Scale data stale (${age}ms old), returning null")
                return null
            }
        }
        return lastWeightGrams
    }

    /**
     * True only while a scale socket exists and reports connected; it does not reflect whether the
     * reader thread is still running.
     */
    fun isScaleConnected() = scaleSocket?.isConnected == true

    fun disconnectScale() {
        // Interrupt first; closing the streams and socket below then unblocks a read in progress
        // so the reader exits, and the cached weight is cleared too.
        scaleReaderThread?.interrupt()
        scaleReaderThread = null
        try { scaleOut?.close() }    catch (_: Exception) {}
        try { scaleIn?.close() }     catch (_: Exception) {}
        try { scaleSocket?.close() } catch (_: Exception) {}
        scaleSocket = null
        scaleOut = null
        scaleIn = null
        lastWeightGrams = null
        lastWeightTimestampMs = 0L
    }

    // Scale line formats
    private val RE_ST = Regex("ST,GS,[+-]?(\\d+\\.?\\d*)\\s*(kg|g)?", RegexOption.IGNORE_CASE)
    private val RE_W = Regex("W:\\s*(\\d+\\.?\\d*)\\s*(kg|g)?", RegexOption.IGNORE_CASE)
    private val RE_WEIGHT = Regex("Weight:\\s*(\\d+\\.?\\d*)\\s*(kg|g)?", RegexOption.IGNORE_CASE)
    /**
     * Anchored to the whole string, unlike the three patterns above, which match anywhere in the
     * line and ignore case.
     */
    private val RE_RAW = Regex("^[+-]?(\\d+\\.?\\d*)$")

    // ─────────────────────────────────────────────────────────────────────────
    // Heurística de tipo de dispositivo
    // ─────────────────────────────────────────────────────────────────────────

    internal fun guessDeviceType(name: String): BtDeviceType {
        // Name-only guess for Bluetooth devices, checked printer, then scanner, then scale; the
        // first group that matches wins and no match defaults to PRINTER.
        val n = name.lowercase()
        return when {
            // Printer rules are broad: a leading "p" plus digit (e.g. "P58 BT") or the substring
            // "pos" anywhere both qualify, and because this branch runs first, "Zebra printer" is
            // a printer, not a scanner.
            Regex("^p\\d").containsMatchIn(n) || n.startsWith("p1_")
                || n.startsWith("p2_") || n.startsWith("p3_")
                || n.contains("printer") || n.contains("epson") || n.contains("tm-")
                || n.contains("thermal") || n.contains("tsp") || n.contains("bixolon")
                // Common BLE printer brand prefixes
                || n.contains("pos") || n.contains("pprinter")
                || n.contains("gprinter") || n.contains("xprinter")
                || n.contains("goojprt") || n.contains("munbyn")
                || n.contains("rollo") || n.contains("zono")
                || n.contains("nidimi")
                -> BtDeviceType.PRINTER

            // " ccd" needs a leading space, so it matches a separate word as in "BT CCD".
            n.contains("scanner") || n.contains("barcode") || n.contains("netum")
                || n.contains("zebra") || n.contains("honeywell") || n.contains("symbol")
                || n.contains(" ccd") -> BtDeviceType.SCANNER

            // Reached only when no printer or scanner word matched, e.g. "HX711 Scale" gives
            // SCALE.
            n.contains("scale") || n.contains("balanza") || n.contains("weight")
                || n.contains("hx711") -> BtDeviceType.SCALE

            else -> BtDeviceType.PRINTER   // default: printer (most common use case)
        }
    }
}
