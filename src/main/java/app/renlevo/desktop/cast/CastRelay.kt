package app.renlevo.desktop.cast

import app.renlevo.android.api.ClientProvider
import app.renlevo.android.api.cast.CastResult
import app.renlevo.android.api.cast.StationResolver
import app.renlevo.android.api.cast.StationResolver.Resolution
import app.renlevo.android.model.StreamFormatResolver
import app.renlevo.android.model.dlna.MimeTypes
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * A tiny local web server that proxies a stream to a speaker.
 *
 * Renderers are handed a URL on this app instead of the source URL: the
 * relay forwards the request (including Range, so seeking still works)
 * and streams the bytes back.
 */
class CastRelay(
    private val http: OkHttpClient = OkHttpClient(),
    private val log: (String) -> Unit = ::println,
) {

    private var server: HttpServer? = null
    private val sources = ConcurrentHashMap<String, String>()

    /**
     * Tokens of streams published by [prepareCast]. Requests for these go through the
     * shared client, without the renderer's Range header, and advertise no range support.
     */
    private val servedTokens = ConcurrentHashMap.newKeySet<String>()

    private fun defaultClient() = ClientProvider.client()

    /** The port the server bound to, or null if it hasn't started. */
    val port: Int? get() = server?.address?.port

    // Synchronized so two callers can't both start a server.
    @Synchronized
    fun start(): Boolean = runCatching {
        // A server that is already running counts as success, so publish can call this every time.
        if (server != null) return true
        // Port 0 lets the OS pick a free port on every interface, and backlog 0 takes the system
        // default. The chosen port is read back through port.
        val created = HttpServer.create(InetSocketAddress(0), 0)
        created.createContext("/cast") { handleRequest(it) }
        // A cached pool gives each long-running stream its own thread. Daemon threads keep an open
        // relay from holding the JVM alive at exit.
        created.executor = Executors.newCachedThreadPool { r ->
            Thread(r, "cast-relay").apply { isDaemon = true }
        }
        created.start()
        server = created
        true
    }.onFailure {
        System.err.println(
            "[RenleVo] cast relay could not start: ${it.javaClass.name}: ${it.message}"
        )
    }.getOrDefault(false)

    @Synchronized
    fun stop() {
        // Delay 0 closes at once, cutting any stream in progress. Clearing the maps makes every
        // URL published so far answer 404.
        server?.stop(0)
        server = null
        sources.clear()
        servedTokens.clear()
    }

    /**
     * Registers [sourceUrl] and returns a local URL a renderer at
     * [speakerIpAddress] can use to play it. Returns null if we can't
     * start the server or work out the interface facing the speaker.
     */
    fun publish(sourceUrl: String, speakerIpAddress: String, extension: String): String? {
        if (!start()) return null
        val portNum = port ?: return null
        val local = resolveLocalAddress(speakerIpAddress) ?: return null

        // The token is 32 hex chars with no dots, so handleRequest can split it from the extension
        // at the first '.'.
        val token = UUID.randomUUID().toString().replace("-", "")
        sources[token] = sourceUrl
        // Lookup ignores everything after the first dot, so the extension never affects which
        // source is served.
        return "http://$local:$portNum/cast/$token.$extension"
    }

    /**
     * Resolves [sourceUrl] and, if playable, publishes it.
     * Returns the URL to send to the speaker plus the MIME type to give
     * it, or a reason it can't be played.
     */
    fun prepareCast(sourceUrl: String, speakerIpAddress: String): CastResult {
        val client = defaultClient()
        return when (val station = StationResolver.resolve(client, sourceUrl)) {
            is Resolution.Refused -> CastResult(null, null, station.reason)
            is Resolution.Stream -> {
                val ext = MimeTypes.extensionForMime(station.mime)
                val shareUrl = publish(station.url, speakerIpAddress, ext)
                    ?: return CastResult(null, null, "Could not open a local port for the speaker to fetch from.")
                // Marked as served, so requests for it go through the shared client
                // without forwarding the renderer's Range.
                servedTokens += shareUrl.substringAfter("/cast/").substringBefore('.')
                CastResult(shareUrl, station.mime, null)
            }
        }
    }

    /**
     * Finds this machine's IP on the interface that routes to the
     * speaker's address: first by a TCP connect to the speaker, then by
     * a UDP connect that sends nothing.
     */
    fun resolveLocalAddress(host: String, port: Int = 80): String? =
        runCatching {
            // A TCP connect to port 80 with a 1200 ms timeout. A speaker not listening there fails
            // this and falls back to UDP.
            Socket().use { s ->
                s.connect(InetSocketAddress(host, port), 1200)
                s.localAddress.hostAddress
            }
        }.getOrElse {
            runCatching {
                // A UDP connect only picks a route and sets a default peer, so the discard port 9
                // is never actually sent to.
                DatagramSocket().use { s ->
                    s.connect(InetAddress.getByName(host), 9)
                    s.localAddress.hostAddress
                }
            }.getOrNull()
        }

    private fun handleRequest(exchange: HttpExchange) {
        // Unknown tokens, including any from before stop, get a 404 with no body.
        val token = exchange.requestURI.path.removePrefix("/cast/").substringBefore('.')
        val sourceUrl = sources[token]
        if (sourceUrl == null) {
            exchange.sendResponseHeaders(404, -1)
            exchange.close()
            return
        }
        val requestRange = exchange.requestHeaders.getFirst("Range")
        val alreadyServed = token in servedTokens
        // Failures are logged rather than rethrown. An upstream read error surfaces here as
        // "failed".
        val served = runCatching { relayStream(exchange, sourceUrl, alreadyServed) }
            .getOrElse { Served(status = null, length = -1, bytes = 0, end = "failed: ${it::class.simpleName}: ${it.message}") }
        // Best-effort: closing can throw if the renderer has already dropped the socket.
        runCatching { exchange.close() }
        log(
            "[cast] relay ${exchange.requestMethod} ${token.take(LOG_TOKEN_LENGTH)} " +
                "range=${requestRange ?: "none"} -> ${served.status ?: "no answer"} " +
                "length=${if (served.length > 0) served.length else "unknown"} " +
                "served=${served.bytes} ${served.end}"
        )
    }

    /** What handing a request over actually came to, for the log line. */
    private data class Served(val status: Int?, val length: Long, val bytes: Long, val end: String)

    /**
     * Forwards the request to the source URL and streams
     * the response back to the speaker.
     *
     * @param alreadyServed whether the token is in [servedTokens]: if so the request goes through
     *   [defaultClient], the renderer's Range is not forwarded, and no range support is advertised.
     */
    private fun relayStream(exchange: HttpExchange, sourceUrl: String, alreadyServed: Boolean): Served {
        val upstream = Request.Builder().url(sourceUrl)
        if (!alreadyServed) {
            exchange.requestHeaders.getFirst("Range")?.let { upstream.header("Range", it) }
        }
        // A HEAD gets the headers only, no body.
        val headOnly = exchange.requestMethod.equals("HEAD", ignoreCase = true)

        val client = if (alreadyServed) defaultClient() else http

        return client.newCall(upstream.build()).execute().use { r ->
            // `use` closes the response whether we return normally or throw.
            val body = r.body
            // A MIME type derived from the URL wins over the upstream Content-Type.
            StreamFormatResolver.getMimeType(sourceUrl)
                ?.let { exchange.responseHeaders["Content-Type"] = it }
                ?: r.header("Content-Type")?.let { exchange.responseHeaders["Content-Type"] = it }
            r.header("Content-Range")?.let { exchange.responseHeaders["Content-Range"] = it }
            // This is -1 when the header is missing or not a number.
            val sourceBytes = r.header("Content-Length")?.toLongOrNull() ?: -1L

            // Streams already served advertise no range support.
            val acceptRanges = if (alreadyServed) "none"
                else RangeUnit.resolveRangeUnit(r.code, sourceBytes, r.header("Accept-Ranges"))
            exchange.responseHeaders["Accept-Ranges"] = acceptRanges

            if (headOnly) {
                // Declare the real length (or -1) but send no body.
                exchange.sendResponseHeaders(r.code, if (sourceBytes > 0) sourceBytes else -1)
                return Served(r.code, sourceBytes, 0, "head")
            }

            // 0 means a chunked response of unknown length. A zero-length source is also sent
            // chunked.
            exchange.sendResponseHeaders(r.code, if (sourceBytes > 0) sourceBytes else 0)
            var served = 0L
            exchange.responseBody.use { out ->
                // No body: nothing to copy.
                body?.byteStream()?.use { input ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        try {
                            out.write(buf, 0, n)
                            served += n
                        } catch (e: Throwable) {
                            // A failed write means the renderer closed the connection. The copy
                            // stops quietly, and the streams and response are closed by use.
                            return Served(r.code, sourceBytes, served, "renderer hung up")
                        }
                    }
                }
            }
            Served(r.code, sourceBytes, served, "ended")
        }
    }

    private companion object {
        /** Tokens are 32 hex chars; the head is enough to tell requests apart. */
        const val LOG_TOKEN_LENGTH = 8
    }
}
