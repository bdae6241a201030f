// Stand-in for the Netum scanner SDK (not served by a registry), written from its callers: they read
// nothing of the device it names.
package com.netum.device.data

class BleDevice
