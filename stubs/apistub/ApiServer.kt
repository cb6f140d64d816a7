/*
 * Stand-in for the app's web API (the server behind RetroClient's ROOT_URL can't be reached from
 * here): a small HTTP server on loopback. POST /api/v1/profile keeps the profile and answers with
 * the id it gives its user_uuid, the same id each time; POST /api/v1/measure keeps the measure and
 * succeeds only for a user_id that it gave out.
 */
package apistub

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class ApiServer(port: Int = 0) {

    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Server id of each user_uuid, and the last profile sent for it. */
    val ids = LinkedHashMap<String, Int>()
    val profiles = HashMap<Int, JsonObject>()
    val measures = ArrayList<JsonObject>()

    val url: String
        get() = "http://${server.address.hostString}:${server.address.port}/"

    init {
        server.createContext("/api/v1/profile") { exchange ->
            reply(exchange) { profile ->
                val id = ids.getOrPut(profile.get("user_uuid").asString) { ids.size + 1 }
                profiles[id] = profile
                mapOf("success" to true, "data" to mapOf("id" to id))
            }
        }
        server.createContext("/api/v1/measure") { exchange ->
            reply(exchange) { measure ->
                val known = measure.get("user_id")?.asInt in ids.values
                if (known) measures.add(measure)
                mapOf("success" to known)
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun reply(exchange: HttpExchange, answer: (JsonObject) -> Map<String, Any>) {
        val request = exchange.requestBody.reader().readText()
        val (status, body) = try {
            if (exchange.requestMethod != "POST") 405 to "" else synchronized(this) {
                200 to gson.toJson(answer(gson.fromJson(request, JsonObject::class.java)))
            }
        } catch (e: RuntimeException) {
            400 to gson.toJson(mapOf("success" to false, "error" to e.toString()))
        }
        println("API stand-in: ${exchange.requestMethod} ${exchange.requestURI.path} $request -> $status $body")
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
