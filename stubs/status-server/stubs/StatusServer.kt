/*
 * Stand-in for the licence status server that LicenseCheck asks, which can't be had here. It
 * serves GET /api/tv-status?license_id=..&activation_id=.. on 127.0.0.1 and, as a stand-in for a
 * licence server, always refuses: {"state":"revoked"}. A request without both ids gets 400.
 * Point the app at it with -Dpellavan.statusUrl=<url>.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

class StatusServer(port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** The URL to hand LicenseCheck through the pellavan.statusUrl property. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/api/tv-status"

    init {
        server.createContext("/api/tv-status") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split('&')
                .map { it.split('=', limit = 2) }
                .associate { URLDecoder.decode(it[0], "UTF-8") to URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") }
            val asked = exchange.requestMethod == "GET" &&
                !query["license_id"].isNullOrBlank() && !query["activation_id"].isNullOrBlank()
            val body = (if (asked) """{"state":"revoked"}""" else """{"error":"license_id and activation_id are required"}""").toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (asked) 200 else 400, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}

/** Runs the stand-in until the process is stopped: `mvn -q test-compile exec:java -Dexec.mainClass=stubs.StatusServerKt -Dexec.classpathScope=test`. */
fun main(args: Array<String>) {
    val server = StatusServer(args.firstOrNull()?.toInt() ?: 8377)
    println("status server stand-in: ${server.url}")
}
