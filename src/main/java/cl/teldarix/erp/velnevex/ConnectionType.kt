/*
 * Defines the four transport kinds a connection can use: USB, Bluetooth, serial, network.
 */
package cl.teldarix.erp.velnevex

enum class ConnectionType { USB, BLUETOOTH, SERIAL, NETWORK }
