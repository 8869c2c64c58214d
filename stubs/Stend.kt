// The common part of the server stand-ins in stubs/: a small HTTP server on this machine's loopback
// (com.sun.net.httpserver, a free port). Each stand-in answers one outside server the app talks to.
package ru.valrevia.avtokonserzh.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

abstract class Stend(private val koren: String) {

    /** One request as the stand-in sees it: the path below koren, the query's pairs, headers, body. */
    class Zapros(val metod: String, val put: String, val parametry: List<Pair<String, String>>,
                 val zagolovki: Map<String, String>, val telo: String) {
        fun parametr(imya: String) = parametry.firstOrNull { it.first == imya }?.second
    }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ob ->
            val query = ob.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.map {
                val (k, v) = (it.split("=", limit = 2) + "").take(2).map { s -> URLDecoder.decode(s, "UTF-8") }
                k to v
            }
            val z = Zapros(ob.requestMethod, ob.requestURI.path.removePrefix(koren), query,
                ob.requestHeaders.mapValues { it.value.first() }.mapKeys { it.key.lowercase() },
                ob.requestBody.bufferedReader(Charsets.UTF_8).readText())
            val (kod, telo) = synchronized(this@Stend) { otvet(z) }
            val bytes = telo.toByteArray(Charsets.UTF_8)
            ob.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ob.sendResponseHeaders(kod, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ob.responseBody.use { it.write(bytes) }
        }
        start()
    }

    /** The base address the app's system property is set to. */
    val adres = "http://127.0.0.1:${server.address.port}$koren"

    protected abstract fun otvet(z: Zapros): Pair<Int, String>

    fun ostanovit() = server.stop(0)
}
