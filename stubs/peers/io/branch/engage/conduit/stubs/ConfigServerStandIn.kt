// Stand-in for the remote configuration server, for the tests and the example: an HTTP server on
// 127.0.0.1 (the JDK's com.sun.net.httpserver) that answers every GET with the configuration JSON
// it was given, gzipped when the request's Accept-Encoding asks for it, and the status it was given.
package io.branch.engage.conduit.stubs

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPOutputStream

class ConfigServerStandIn(@Volatile var body: String, @Volatile var status: Int = 200) : Closeable {
    /** GET requests answered so far. */
    val requests = AtomicInteger()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            requests.incrementAndGet()
            var bytes = body.toByteArray()
            if (exchange.requestHeaders["Accept-Encoding"].orEmpty().any { "gzip" in it }) {
                bytes = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(bytes) } }.toByteArray()
                exchange.responseHeaders.add("Content-Encoding", "gzip")
            }
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}/package_configs_source.json"

    override fun close() = server.stop(0)
}
