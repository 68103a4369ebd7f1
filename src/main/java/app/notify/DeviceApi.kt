/*
 * Sends device registration, push-token changes and topic lists as JSON to the notification server
 * with Fuel, building each URL by appending a path to baseUrl. registerDevice is the only call
 * whose reply is read: postJson passes a successful JSON object to handleRegisterResponse, which
 * saves the returned id through DeviceStore. That saved id is the path segment the later PUT calls
 * for token and topics use, and their replies are ignored.
 */
package app.notify

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.json.FuelJson
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import org.json.JSONArray
import org.json.JSONObject

internal class DeviceApi {
    /**
     * Read once per instance from a JVM system property, with a built-in default; paths are
     * appended directly, so it needs a trailing slash.
     */
    private val baseUrl = System.getProperty("notify.baseUrl", "https://notifications.example/api/v2/")

    fun updateDeviceToken(deviceId: String, fcmToken: String) {
        val body = JSONObject().apply {
            put("token", fcmToken)
            put("platform", 2)
        }
        putJson("${baseUrl}devices/${deviceId}", body)
    }

    fun updateTopics(deviceId: String, topics: List<String>) {
        val body = JSONObject().apply { put("topicids", JSONArray(topics)) }
        putJson("${baseUrl}devices/${deviceId}/topics", body)
    }

    fun registerDevice(fcmToken: String) {
        val url = "${baseUrl}devices"
        val body = JSONObject().apply {
            put("token", fcmToken)
            put("platform", 2)
            put("appId", "com.example.app")
        }
        postJson(url, body) { res -> handleRegisterResponse(res) }
    }

    private fun handleRegisterResponse(res: JSONObject){
        if(res.get("id") != null)
            DeviceStore().setDeviceId(res.get("id") as String)
    }

    private fun postJson( url: String, body: JSONObject, callback: (JSONObject) -> Unit) {
        val request = Fuel.post(url).jsonBody(body.toString())
        // The request runs asynchronously, so registerDevice returns before any id has been saved.
        request.responseJson { req, res, v -> handleResult(url, callback, req, res, v) }
    }

    private fun handleResult(url: String, callback: (JSONObject) -> Unit, request: Request, response: Response, result: Result<FuelJson, FuelError>) {
        // Only a success with a JSON object body reaches the callback; a failure returns without
        // calling it, so no id is stored on that attempt.
        if (result is Result.Success) {
            val body = result.value.obj()
            callback.invoke(body)
            return
        }
        if (result is Result.Failure) {
            return
        }
    }

    private fun putJson(url: String, body: JSONObject) {
        Fuel.put(url).jsonBody(body.toString()).response { _ -> }
    }
}
