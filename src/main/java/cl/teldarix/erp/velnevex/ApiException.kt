/*
 * Exception carrying a message and an optional underlying cause, which defaults to null.
 */
package cl.teldarix.erp.velnevex

class ApiException(message: String, cause: Throwable? = null) : Exception(message, cause)
