package cl.teldarix.erp.velnevex

/**
 * Settings stay unchanged when bootstrap, overview or environment is null.
 */
private fun syncEmissionSettings(bootstrap: ErpBootstrap?) {
    bootstrap?.overview?.siiEnvironment?.let { env ->
        EmissionSettings.syncFromBusiness(env)
    }
}
