// Stand-in for the Zalo avatar lookup: GET /zalo?phone=P answers {"avatar": "<url>"} from a file of phone=picture lines.
package com.selsavel.solienlac.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Properties

/**
 * Answers requests under /zalo on the loopback address with 200 and the JSON avatar that the
 * properties file lists for the decoded phone parameter, or null when there is none.
 */
object ZaloAvatarStub {
    /** Port 0 takes a free port; the lookup address is then "http://127.0.0.1:${server.address.port}/zalo". */
    fun start(pictures: File, port: Int = 0): HttpServer {
        val byPhone = Properties().apply { pictures.reader().use { load(it) } }
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/zalo") { ex ->
            val phone = ex.requestURI.rawQuery.orEmpty().split("&")
                .firstOrNull { it.startsWith("phone=") }?.let { URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val avatar = phone?.let { byPhone.getProperty(it) }
            val body = (if (avatar == null) "{\"avatar\": null}"
                else "{\"avatar\": \"${avatar.replace("\\", "\\\\").replace("\"", "\\\"")}\"}").toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        return server
    }
}

fun main(args: Array<String>) {
    val server = ZaloAvatarStub.start(File(args[0]), args.getOrNull(1)?.toInt() ?: 8089)
    println("-Dsolienlac.zalo.url=http://127.0.0.1:${server.address.port}/zalo")
}
