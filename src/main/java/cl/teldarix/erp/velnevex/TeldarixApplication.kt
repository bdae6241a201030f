/*
 * Starts the SumUp reader SDK when the process starts and keeps the application context in a
 * static field.
 */
package cl.teldarix.erp.velnevex

import android.app.Application
import android.content.Context
import com.sumup.reader.sdk.api.SumUpState

class TeldarixApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Inicializar SumUp SDK al arrancar la app
        SumUpState.init(this)
        appContext = applicationContext
    }

    companion object {
        /**
         * Set in onCreate; reading it earlier throws.
         */
        lateinit var appContext: Context
    }
}
