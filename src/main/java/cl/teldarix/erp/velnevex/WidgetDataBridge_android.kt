/*
 * Keeps the application context, then hands bootstrap data to the widget data store.
 */
package cl.teldarix.erp.velnevex

import android.content.Context

// Contexto de la aplicación.
private var appContext: Context? = null

fun initWidgetContext(context: Context) { appContext = context.applicationContext }

fun saveWidgetData(bootstrap: ErpBootstrap, businessId: String?, apiBaseUrl: String) {
    // Until initWidgetContext runs, saving is silently skipped.
    val ctx = appContext ?: return
    TeldarixWidgetDataStore.saveFromBootstrap(ctx, bootstrap, businessId, apiBaseUrl)
}
