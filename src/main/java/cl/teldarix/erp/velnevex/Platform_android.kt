/*
 * Supplies the Android Platform, building a new AndroidPlatform on every call.
 */
package cl.teldarix.erp.velnevex

fun getPlatform(): Platform = AndroidPlatform()
