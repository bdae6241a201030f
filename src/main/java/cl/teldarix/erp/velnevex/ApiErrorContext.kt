package cl.teldarix.erp.velnevex

// Contexto del ultimo request registrado y su codigo de estado.
object ApiErrorContext {
    var method: String = ""
    var url: String = ""
    var auth: String? = null
    var status: Int = -1

    fun record(method: String, url: String, auth: String?) {
        // Leaves status untouched, so it keeps the previous request's code until recordStatus
        // runs.
        this.method = method; this.url = url; this.auth = auth
    }

    fun recordStatus(status: Int) {
        this.status = status
    }
}
