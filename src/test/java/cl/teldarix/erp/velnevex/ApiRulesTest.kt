/*
 * Checks how a typed server address becomes the API base URL, and that only an E401 rejection,
 * even one wrapped as a cause, counts as an auth error.
 */
package cl.teldarix.erp.velnevex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiRulesTest {
    @Test
    fun serverAddressAsTypedBecomesTheApiBase() {
        assertEquals("http://127.0.0.1:8080/api/v1", normalizeApiBaseUrl(" 127.0.0.1:8080 "))
        assertEquals("https://erp.ejemplo.cl/api/v1", normalizeApiBaseUrl("https://erp.ejemplo.cl/api/v1"))
        assertEquals("http://localhost:9000/api/v1", normalizeApiBaseUrl("http://localhost:9000"))
        assertEquals("$DEFAULT_ERP_API_BASE_URL/api/v1", normalizeApiBaseUrl(""))
    }

    @Test
    fun onlyARejectedSessionCountsAsAuthError() {
        assertTrue(isAuthError(ApiException("[E401-AUTH] Token inválido · HTTP 401")))
        assertTrue(isAuthError(RuntimeException("envoltorio", ApiException("[E401-AUTH] x"))))
        assertFalse(isAuthError(ApiException("[E403-PERM] Sin permisos")))
        assertFalse(isAuthError(null))
    }
}
