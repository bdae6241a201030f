/*
 * File-private submenu record: id, label and the parent menu it belongs under.
 */
package cl.teldarix.erp.velnevex

private data class SubMenuItem(val id: String, val label: String, val parentMenu: String)
