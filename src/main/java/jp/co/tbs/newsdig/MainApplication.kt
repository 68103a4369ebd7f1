/*
 * On process start, publishes itself as the shared context that other code reads, then registers
 * the device and syncs its push token.
 */
package jp.co.tbs.newsdig

import android.app.Application
import android.content.Context
import app.notify.FcmRegistrar

class MainApplication : Application() {
    companion object {
        lateinit var context: Context
    }

    override fun onCreate() {
        super.onCreate()
        context = this
        FcmRegistrar().registerIfMissing()
        FcmRegistrar().syncDeviceToken()
    }
}
