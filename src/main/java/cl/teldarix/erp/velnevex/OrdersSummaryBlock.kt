package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Summary block of the orders list. The app reads none of its fields, so every key of the payload
 * is skipped.
 */
@Serializable
class OrdersSummaryBlock
