// Stand-in update server, NOT the real one: serves what AppUpdater fetches from
// http://updates.example/files/ — version.json as {"buildNumber": N} and client.apk as the bytes of
// a given file — on 127.0.0.1. With stubs/hosts given to the JVM (-Djdk.net.hosts.file=stubs/hosts)
// updates.example is 127.0.0.1, and this listens on port 80 there.
package com.bravitix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/** Offers build [buildNumber] with [apk] as its file, on [requestedPort] (0 = any free port). */
class StandInUpdateServer(
    private val buildNumber: Int,
    private val apk: File,
    private val requestedPort: Int = 80,
) {

    companion object {
        /** Starts the server by hand: `StandInUpdateServer buildNumber apkFile [port]`, port 80 if none. */
        @JvmStatic
        fun main(args: Array<String>) {
            require(args.size >= 2) { "usage: StandInUpdateServer buildNumber apkFile [port]" }
            val server = StandInUpdateServer(args[0].toInt(), File(args[1]), args.getOrNull(2)?.toInt() ?: 80)
            server.start()
            println("Stand-in update server listening on 127.0.0.1:${server.port}")
        }
    }

    private var server: HttpServer? = null

    /** The port listened on once started. */
    val port: Int get() = server?.address?.port ?: requestedPort

    fun start() {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0)
        s.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        s.start()
        server = s
    }

    fun stop() {
        server?.stop(0)
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val body = when {
            ex.requestMethod != "GET" -> null
            path == "/files/version.json" -> "{\"buildNumber\": $buildNumber}".toByteArray()
            path == "/files/client.apk" && apk.isFile -> apk.readBytes()
            else -> null
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1)
            return
        }
        val type = if (path.endsWith(".json")) "application/json" else "application/vnd.android.package-archive"
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(200, body.size.toLong())
        ex.responseBody.write(body)
    }
}
