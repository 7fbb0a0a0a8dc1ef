/*
 * STAND-IN for the licence server, which can't be had here. It listens on loopback only and
 * ALWAYS REFUSES: a link gets a fresh code that stays "pending" until it expires, never "linked",
 * and a refresh answers "unlinked". Anything else is 404. Never shipped.
 */
package com.cylaza.desktop.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

class LicenceServer(private val codeSeconds: Long = 120) : AutoCloseable {
    private val codes = ConcurrentHashMap<String, Long>()
    private val random = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Where the server answers, for `cylaza.server`. */
    val address: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        val body = when {
            method == "POST" && path == "/api/link/start" -> {
                val code = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(9).also(random::nextBytes))
                val expires = System.currentTimeMillis() + codeSeconds * 1000
                codes[code] = expires
                """{"code":"$code","qr":"scanoor-link:$code","expiresAt":$expires}"""
            }
            method == "GET" && path == "/api/link/status" -> {
                val code = exchange.requestURI.query.orEmpty().split('&').firstOrNull { it.startsWith("c=") }?.removePrefix("c=")
                val expires = code?.let(codes::get) ?: 0L
                """{"status":"${if (System.currentTimeMillis() < expires) "pending" else "expired"}"}"""
            }
            method == "POST" && path == "/api/license/refresh" -> """{"status":"unlinked"}"""
            else -> null
        }
        val bytes = (body ?: "not found").toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)
}
