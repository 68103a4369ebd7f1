/*
 * Keeps the server-issued device id and the last registered push token in the private "SAVEDATA"
 * preferences; writes use apply, so new values can be read at once while the disk write finishes
 * later.
 */
package app.notify

import android.content.Context
import jp.co.tbs.newsdig.MainApplication

class DeviceStore {

    private val prefs = MainApplication.context.getSharedPreferences("SAVEDATA", Context.MODE_PRIVATE)

    fun getDeviceId(): String? {
        return prefs.getString("device_id", null)
    }

    fun getDeviceToken(): String? {
        return prefs.getString("device_token", null)
    }

    fun setDeviceId(id: String) {
        prefs.edit().putString("device_id", id).apply()
    }

    fun setDeviceToken(token: String) {
        prefs.edit().putString("device_token", token).apply()
    }
}
