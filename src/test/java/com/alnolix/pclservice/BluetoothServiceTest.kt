package com.alnolix.pclservice

import android.Manifest
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * BluetoothThread relays the terminal's bytes to IpTxQueue and IpRxQueue's bytes to the terminal.
 * Robolectric has no local sockets, so the test takes IpThread's client's place at the queues.
 */
@RunWith(RobolectricTestRunner::class)
class BluetoothServiceTest {
    @Test
    fun bluetoothThreadRelaysBetweenTheTerminalAndTheQueues() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        app.getSharedPreferences(BluetoothService.PREFERENCE_FILE, 0).edit()
            .putString(BluetoothService.ADDRESS_KEY, "00:11:22:33:44:55").commit()
        val controller = Robolectric.buildService(BluetoothService::class.java).create().startCommand(0, 1)
        val service = controller.get()
        // The shadow device hands every RFCOMM request the same socket.
        val socket = service.mBtAdapter.getRemoteDevice("00:11:22:33:44:55").createRfcommSocketToServiceRecord(BluetoothService.SPP_UUID)
        val deadline = System.currentTimeMillis() + 5000
        while ((service.mLatch?.count ?: 1L) > 0 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // Without the relay to the (absent) local client, what the terminal sends stays queued.
        service.mIpTxThread.cancel()
        service.mIpTxThread.join()
        shadowOf(socket).inputStreamFeeder.write("hola".toByteArray())
        assertEquals("hola", String(service.IpTxQueue.poll(5, TimeUnit.SECONDS)!!))
        service.IpRxQueue.put("chao".toByteArray())
        val sent = ByteArray(4).also { shadowOf(socket).outputStreamSink.read(it) }
        assertEquals("chao", String(sent))
        controller.destroy()
    }
}
