/*
 * Declares the contract for a platform that reports its name.
 */
package cl.teldarix.erp.velnevex

interface Platform {
    val name: String
}
