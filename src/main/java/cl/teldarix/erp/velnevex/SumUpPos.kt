/*
 * Exposes the SumUp terminal to the rest of the app by forwarding every call unchanged to
 * SumUpBridge. It therefore shares that bridge's single stored Activity and pending callbacks.
 * isSupported always answers true.
 */
package cl.teldarix.erp.velnevex

/** Capacidades del terminal SumUp en este dispositivo Android. */
object SumUpPos {
    fun isSupported(): Boolean = true

    fun isLoggedIn(): Boolean = SumUpBridge.isLoggedIn()

    fun isReaderConnected(): Boolean = SumUpBridge.isReaderConnected()

    fun startLogin(affiliateKey: String, onResult: (Boolean, String) -> Unit) {
        SumUpBridge.startLogin(affiliateKey, onResult)
    }

    fun openReaderPage(onResult: (Boolean, String) -> Unit) {
        SumUpBridge.openReaderPage(onResult)
    }

    fun logout() = SumUpBridge.logout()

    fun checkout(
        amountCents: Long,
        title: String,
        foreignTransactionId: String,
        onResult: (SumUpCheckoutResult) -> Unit,
    ) {
        SumUpBridge.checkout(amountCents, title, foreignTransactionId, onResult)
    }
}
