// Stand-in for the Netum scanner SDK (not served by a registry), written from its callers: why a link failed.
package com.netum.device.exception

class BleException(val description: String)
