/*
 * Private two-value enum, usable only within this file.
 */
package cl.teldarix.erp.velnevex

private enum class SizeMode { PRESET, CUSTOM }
