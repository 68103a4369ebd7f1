// Replacement for the notification server behind DeviceApi, which can't be had here: a small HTTP server
// on 127.0.0.1 serving what DeviceApi calls under /api/v2/, with its state in memory.
package notifyserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class Device(var token: String, val platform: Int, val appId: String) {
    var topics: List<String> = emptyList()
}

object NotificationServer {
    val devices = ConcurrentHashMap<String, Device>()

    /** The base URL for DeviceApi's setting; the server starts on first use, on a free port. */
    val baseUrl: String by lazy {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/v2/devices") { handle(it) }
        server.start()
        "http://127.0.0.1:${server.address.port}/api/v2/"
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/api/v2/devices").trim('/').split('/')
        val body = JSONObject(exchange.requestBody.reader().readText().ifEmpty { "{}" })
        val device = devices[path[0]]
        val answer = when {
            exchange.requestMethod == "POST" && path == listOf("") -> {
                val id = UUID.randomUUID().toString()
                devices[id] = Device(body.getString("token"), body.getInt("platform"), body.getString("appId"))
                JSONObject().put("id", id)
            }
            exchange.requestMethod != "PUT" || device == null -> null
            path.size == 1 -> JSONObject().also { device.token = body.getString("token") }
            path.size == 2 && path[1] == "topics" -> JSONObject().also {
                val ids = body.getJSONArray("topicids")
                device.topics = List(ids.length()) { ids.getString(it) }
            }
            else -> null
        }
        val bytes = (answer ?: JSONObject().put("error", "not found")).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(if (answer == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
