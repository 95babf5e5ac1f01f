/*
 * Stand-in for the SDK's back ends (config, agreement, account, payment, crash reports, ...),
 * which cannot be had here: one small HTTP server on the JDK's built-in server, on 127.0.0.1
 * with a free port. Each area adds its endpoints as a StandInEndpoints object in its own file,
 * listed in ENDPOINTS below; each answer is computed from the request.
 */
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class StandInRequest(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: String
)

class StandInResponse(
    val status: Int,
    val body: String,
    val contentType: String = "application/json",
    val headers: Map<String, String> = emptyMap()
)

/** A set of endpoints: path to handler. A handler answering null passes the request on. */
interface StandInEndpoints {
    fun routes(server: StandInServer): Map<String, (StandInRequest) -> StandInResponse?>
}

class StandInServer : AutoCloseable {

    /** Every request received, in order, so a run or a test can show what reached the server. */
    val requests: MutableList<StandInRequest> = CopyOnWriteArrayList()

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val url: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        val routes = ENDPOINTS.flatMap { it.routes(this).entries }
        http.createContext("/") { exchange -> answer(exchange, routes) }
        http.start()
    }

    private fun answer(exchange: HttpExchange, routes: List<Map.Entry<String, (StandInRequest) -> StandInResponse?>>) {
        exchange.use {
            val uri = exchange.requestURI
            val query = (uri.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
                val kv = it.split("=", limit = 2)
                java.net.URLDecoder.decode(kv[0], "UTF-8") to java.net.URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
            }
            val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.joinToString(",") }
            val request = StandInRequest(
                exchange.requestMethod, uri.path, query, headers,
                exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            )
            requests.add(request)
            val response = routes.filter { it.key == request.path }.firstNotNullOfOrNull { it.value(request) }
                ?: StandInResponse(404, "{\"retcode\":-404,\"message\":\"no stand-in for ${request.path}\",\"data\":null}")
            val bytes = response.body.toByteArray()
            exchange.responseHeaders.add("Content-Type", response.contentType)
            response.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            exchange.sendResponseHeaders(response.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) {
                exchange.responseBody.write(bytes)
            }
        }
    }

    override fun close() {
        http.stop(0)
    }

    companion object {
        /** The endpoint sets, one per area. */
        val ENDPOINTS: List<StandInEndpoints> = listOf(
            // config and net
            ConfigEndpoints,
            // user agreement
            UaEndpoints,
            // apm
            ApmEndpoints,
            // account and discord
            AccountEndpoints,
            // passport web and age gate
            PassportWebEndpoints,
            // payment
            PayEndpoints,
            // external payment
            ExternalPayEndpoints,
            CrossTokenEndpoints,
        )
    }
}
