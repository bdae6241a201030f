/*
 * Pushes the business's SII environment, when present, into emission settings.
 */
package cl.teldarix.erp.velnevex

internal fun syncEmissionSettings(bootstrap: ErpBootstrap?) {
    bootstrap?.overview?.siiEnvironment?.let { env ->
        EmissionSettings.syncFromBusiness(env)
    }
}
