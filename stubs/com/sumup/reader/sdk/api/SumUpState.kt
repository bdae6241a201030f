// Stand-in for the SumUp reader SDK's start-up entry point (the SDK is not served by a registry).
package com.sumup.reader.sdk.api

import android.content.Context

object SumUpState {
    var context: Context? = null
        private set

    fun init(context: Context) {
        this.context = context.applicationContext
    }
}
