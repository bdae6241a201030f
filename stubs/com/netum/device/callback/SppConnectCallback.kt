// Stand-in for the Netum scanner SDK (not served by a registry), written from its callers: the SPP link's events.
package com.netum.device.callback

import android.bluetooth.BluetoothSocket
import com.netum.device.data.BleDevice
import com.netum.device.exception.BleException

abstract class SppConnectCallback {
    abstract fun onStartConnect()

    abstract fun onConnectFail(bleDevice: BleDevice?, exception: BleException?)

    abstract fun onConnectSuccess(bleDevice: BleDevice?, socket: BluetoothSocket?, status: Int)

    abstract fun onDisConnected(isActiveDisConnected: Boolean, bleDevice: BleDevice?, socket: BluetoothSocket?, status: Int)

    abstract fun onDataReceiving(bleDevice: BleDevice?, data: ByteArray?)
}
