/*
 * Checks LastFmClient.requestToken against a local HttpServer on a free port: the token is read
 * from the JSON reply, and the api_sig it sends is compared with a fixed value.
 */
package app.renlevo.android.api.enrich

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.test.runTest
import okhttp3.OkHttpClient

class LastFmClientTest {
    @Test
    fun requestTokenSignsSortedParamsWithTheSecretAndLeavesFormatOut() = runTest {
        var query = ""
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The handler keeps the raw query for the assertion and answers with a fixed token.
        server.createContext("/2.0/") { ex ->
            query = ex.requestURI.rawQuery
            val body = """{"token":"t1"}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val root = "http://127.0.0.1:${server.address.port}/2.0/"
            // The request reaches the local server through apiRootProvider, so the apiRoot on a
            // .invalid host is never contacted.
            val client = LastFmClient("K1", "S3cret", OkHttpClient(), apiRoot = "http://unused.invalid/", apiRootProvider = { root })
            assertEquals("t1", client.requestToken())
            // md5("api_keyK1methodauth.getToken" + "S3cret")
            assertEquals("api_sig=d97799c7b2f2926453cf5c952fd80f58", query.split('&').first { it.startsWith("api_sig=") })
        } finally {
            // stop(0) closes the server at once, also when an assertion failed.
            server.stop(0)
        }
    }
}
