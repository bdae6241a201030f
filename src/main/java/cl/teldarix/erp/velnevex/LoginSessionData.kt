package cl.teldarix.erp.velnevex

/** Datos de sesión de login. */
data class LoginSessionData(
    val email: String,
    val accessToken: String,
    val userData: String,
    val apiBaseUrl: String = "",
)
