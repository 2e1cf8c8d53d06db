// Stand-in for the app's REST backend, which can't be had here: the HTTP server, routing and main.
package standin.backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.concurrent.thread

/** A failed call: answered with this status and {"message": message}. */
class ApiError(val status: Int, message: String) : Exception(message)

/** One request as the handlers see it. `me` is the signed-in caller (set for private routes). */
class Call(
    val path: List<String>, val query: Map<String, String>, val body: JsonObject,
    val headers: Map<String, String>, val host: String,
) {
    lateinit var me: Participant
    val bearer: String? get() = headers["authorization"]?.trim()?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim()
    fun image(file: String) = if (file.startsWith("http")) file else "http://$host/images/$file"
    fun str(key: String): String? = body.get(key)?.takeIf { it.isJsonPrimitive }?.asString
    fun obj(key: String): JsonObject? = body.get(key)?.takeIf { it.isJsonObject }?.asJsonObject
    fun int(key: String): Int? = body.get(key)?.takeIf { !it.isJsonNull }?.let {
        if (it.isJsonPrimitive && it.asJsonPrimitive.isNumber && it.asDouble == it.asInt.toDouble()) it.asInt
        else throw ApiError(400, "$key must be a whole number")
    }
}

class Route(val verb: String, pattern: String, val private: Boolean, val handler: (Call) -> Any) {
    val regex = Regex(pattern)
}

/** One parsed HTTP request; target is the raw request target, e.g. /participants/resources/search?searchString=knee */
class HttpRequest(val method: String, val target: String, val headers: Map<String, String>, val body: ByteArray) {
    val rawPath get() = target.substringBefore('?')
    val rawQuery get() = target.substringAfter('?', "")
}
class HttpReply(val status: Int, val type: String, val bytes: ByteArray)

/**
 * A small HTTP/1.1 server on loopback: one request per connection (answered with Connection: close).
 * It sits on plain sockets, not com.sun.net.httpserver, because the project's kotlinc flags
 * (-Xadd-modules=ALL-MODULE-PATH) leave the jdk.httpserver module out of the compile.
 */
class StandInServer private constructor(val store: Store, private val images: File, port: Int) {
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val routes = Api(store).routes
    private val socket = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    private val executor: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "stand-in-backend").apply { isDaemon = true } }
    /** Print one line per request (main turns it on). */
    @Volatile var verbose = false
    /** Replies that a test sets for a path (no leading slash), in place of the route's: another server's error bodies. */
    val fixed = java.util.concurrent.ConcurrentHashMap<String, HttpReply>()

    val port: Int get() = socket.localPort
    /** Where the app's Retrofit base_url should point, e.g. http://127.0.0.1:8089/ */
    val baseUrl: String get() = "http://${socket.inetAddress.hostAddress}:$port/"

    init {
        thread(isDaemon = true, name = "stand-in-backend-accept") {
            while (!socket.isClosed) {
                val client = try { socket.accept() } catch (e: IOException) { break }
                executor.execute { serve(client) }
            }
        }
    }

    /** Reloads seed.json: all state changes, tokens and answers are dropped. */
    fun reset() { fixed.clear(); store.load() }

    fun stop() {
        socket.close()
        executor.shutdownNow()
    }

    private fun serve(client: Socket) = client.use {
        try {
            client.soTimeout = 15_000
            val input = client.getInputStream().buffered()
            val requestLine = readLine(input)?.split(' ') ?: return
            val headers = mutableMapOf<String, String>()
            while (true) {
                val line = readLine(input) ?: return
                if (line.isEmpty()) break
                headers[line.substringBefore(':').trim().lowercase()] = line.substringAfter(':').trim()
            }
            val out = client.getOutputStream()
            if (headers["expect"].equals("100-continue", true)) out.write("HTTP/1.1 100 Continue\r\n\r\n".toByteArray())
            val body = input.readNBytes(headers["content-length"]?.toIntOrNull() ?: 0)
            val reply = if (requestLine.size < 2) json(400, mapOf("message" to "Bad request"))
            else if (headers["transfer-encoding"] != null) json(411, mapOf("message" to "Send a Content-Length"))
            else respond(HttpRequest(requestLine[0], requestLine[1], headers, body))
            if (verbose) println("${requestLine.getOrNull(0)} ${requestLine.getOrNull(1)} -> ${reply.status}")
            out.write(("HTTP/1.1 ${reply.status} ${if (reply.status < 400) "OK" else "Error"}\r\nContent-Type: ${reply.type}\r\n" +
                "Content-Length: ${reply.bytes.size}\r\nConnection: close\r\n\r\n").toByteArray(Charsets.ISO_8859_1))
            out.write(reply.bytes)
            out.flush()
        } catch (e: IOException) {
            // client went away
        }
    }

    private fun readLine(input: InputStream): String? {
        val line = StringBuilder()
        while (true) {
            val b = input.read()
            if (b < 0) return if (line.isEmpty()) null else line.toString()
            if (b == '\n'.code) return line.toString().trimEnd('\r')
            if (line.length > 16_384) throw IOException("header line too long")
            line.append(b.toChar())
        }
    }

    private fun json(status: Int, payload: Any) = HttpReply(status, "application/json; charset=utf-8", gson.toJson(payload).toByteArray())

    /** Answers one request; public so a test can call the routes without a socket. */
    fun respond(req: HttpRequest): HttpReply {
        val path = req.rawPath.trim('/')
        fixed[path]?.let { return it }
        if (req.method == "GET" && path.startsWith("images/")) {
            val name = path.removePrefix("images/")
            val file = File(images, name)
            return if (name.matches(Regex("[A-Za-z0-9._-]+\\.png")) && file.isFile) HttpReply(200, "image/png", file.readBytes())
            else json(404, mapOf("message" to "No such image"))
        }
        return try {
            json(200, dispatch(req, path))
        } catch (e: ApiError) {
            json(e.status, mapOf("message" to e.message))
        } catch (e: Exception) {
            e.printStackTrace()
            json(500, mapOf("message" to "Internal server error: ${e.javaClass.simpleName}"))
        }
    }

    private fun dispatch(req: HttpRequest, path: String): Any {
        val joined = if (path.isEmpty()) "" else path.split('/').joinToString("/") { decode(it) }
        var groups: List<String> = emptyList()
        val route = routes.firstOrNull { r ->
            r.verb == req.method && r.regex.matchEntire(joined)?.also { groups = it.groupValues.drop(1) } != null
        } ?: throw ApiError(404, "No such endpoint: ${req.method} /$path")
        val query = req.rawQuery.split('&').filter { it.isNotEmpty() }.associate {
            decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
        }
        val text = req.body.toString(Charsets.UTF_8)
        val body = if (text.isBlank()) JsonObject() else try {
            gson.fromJson(text, JsonObject::class.java)
        } catch (e: Exception) {
            throw ApiError(400, "Request body must be a JSON object")
        }
        val call = Call(groups, query, body, req.headers, req.headers["host"] ?: "127.0.0.1:$port")
        return synchronized(store) {
            if (route.private) call.me = store.sessionParticipant(call.bearer ?: throw ApiError(401, "Please sign in"))
                ?: throw ApiError(401, "Your session has expired. Please sign in again")
            route.handler(call)
        }
    }

    private fun decode(s: String): String =
        try { URLDecoder.decode(s, "UTF-8") } catch (e: IllegalArgumentException) { throw ApiError(400, "Bad URL encoding") }

    companion object {
        const val SEED = "stubs/server/seed.json"
        const val IMAGES = "stubs/server/images"

        /** Starts a server on loopback; port 0 picks a free port (see [port] / [baseUrl]). */
        @JvmStatic @JvmOverloads
        fun start(port: Int = 0, seed: File = File(SEED), images: File = File(IMAGES)) =
            StandInServer(Store(seed), images, port)

        /** For a person: serves on the port of the app's base_url (run from the project root). */
        @JvmStatic
        fun main(args: Array<String>) {
            val strings = File("src/main/res/values/strings.xml").takeIf { it.isFile }?.readText().orEmpty()
            val baseUrl = Regex("""<string name="base_url"[^>]*>([^<]+)</string>""").find(strings)?.groupValues?.get(1)
                ?: "http://localhost:8089/"
            val port = args.firstOrNull()?.toInt() ?: URI(baseUrl).port.takeIf { it > 0 } ?: 80
            val server = start(port)
            server.verbose = true
            println("Stand-in backend for $baseUrl listening on ${server.baseUrl} (seed $SEED); Ctrl-C stops it")
            Thread.currentThread().join()
        }
    }
}
