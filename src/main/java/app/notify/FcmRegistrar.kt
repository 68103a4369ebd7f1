/*
 * Gets a Firebase messaging token and keeps the notification server in step with it.
 * registerIfMissing acts only while no device id is stored: it fetches a token, saves it and posts
 * a registration, and the reply supplies the id. syncDeviceToken acts only once an id exists: it
 * compares a freshly fetched token with the saved one and sends a PUT only when they differ. Both
 * paths are asynchronous and end quietly when the token fetch fails.
 */
package app.notify

import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.initialize
import com.google.firebase.messaging.FirebaseMessaging
import jp.co.tbs.newsdig.MainApplication

internal class FcmRegistrar {

    private fun fetchFcmToken(callback: (String?) -> Unit) {
        val apiKey = "AIza" + String(Base64.decode("U3sDMBd2BmkbzrCeCBT2jE5PWZFPkV5uDbE2ZBWXBQkXVN8=", Base64.DEFAULT))
        val options = FirebaseOptions.Builder()
            .setProjectId("YOUR_PROJECT_ID")
            .setApplicationId("YOUR_APP_ID")
            .setApiKey(apiKey)
            .build()
        // Initialises a separately named app "fcm" with its own options instead of relying on the
        // default app, once per process; later fetches reuse it.
        val app = FirebaseApp.getApps(MainApplication.context).firstOrNull { it.name == "fcm" }
            ?: Firebase.initialize(MainApplication.context, options, "fcm")
        // The token arrives through a Task listener, so callers of fetchFcmToken return before
        // their callback runs.
        app.get(FirebaseMessaging::class.java).token.addOnCompleteListener { onTokenResult(callback, it) }
    }

    private fun onTokenResult(callback: (String?) -> Unit, task: Task<String>) {
        // On failure the callback is never called, so neither registration nor update happens on
        // this attempt.
        if (!task.isSuccessful) {
            return
        }
        val token = task.result
        callback.invoke(token)
    }

    private fun registerToken(token: String?) {
        if(token == null) {
            return
        }
        val deviceStore = DeviceStore()
        // The token is saved before the POST; if no id comes back, the next registerIfMissing call
        // registers again because it checks only for the id.
        deviceStore.setDeviceToken(token)
        val deviceApi = DeviceApi()
        deviceApi.registerDevice(token)
    }

    private fun updateToken(oldToken: String?, deviceId: String, newToken: String?) {
        // Example: saved "a" and fetched "a" sends nothing; fetched "b" saves "b" and sends a PUT
        // to devices/<id>.
        if(newToken != null && newToken != oldToken) {
            val deviceStore = DeviceStore()
            deviceStore.setDeviceToken(newToken)
            val deviceApi = DeviceApi()
            deviceApi.updateDeviceToken(deviceId, newToken)
        }
    }

    fun syncTokenSafely(defaultFCMToken: String) {
        // Only exceptions thrown while starting the sync are caught; code that runs later in the
        // token listener is outside this try.
        try {
            syncDeviceToken()
        } catch (e: Exception) {
        }
    }

    fun registerIfMissing() {
        val deviceStore = DeviceStore()
        val deviceId = deviceStore.getDeviceId();
        if(deviceId == null) {
            fetchFcmToken({ registerToken(it) });
        }
    }

    fun syncDeviceToken() {
        val deviceStore = DeviceStore()
        val deviceId = deviceStore.getDeviceId();
        if(deviceId != null) {
            val oldToken = deviceStore.getDeviceToken()
            fetchFcmToken({ updateToken(oldToken, deviceId, it) });
        }
    }
}
