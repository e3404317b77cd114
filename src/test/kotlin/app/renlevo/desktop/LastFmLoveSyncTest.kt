package app.renlevo.desktop

import app.renlevo.desktop.player.heldForTheRun
import app.renlevo.android.model.ServerConfig
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Linking Last.fm, then a song's favorite star sent as a love and taken back as an unlove while the sync setting is on. */
class LastFmLoveSyncTest {
    @Test
    fun linkedAccountGetsLovesOfFavoritesOnlyWhileSyncIsOn() = runBlocking {
        val calls = java.util.concurrent.CopyOnWriteArrayList<Map<String, String>>()
        val lastFm = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        lastFm.createContext("/2.0/") { ex ->
            val raw = ex.requestURI.rawQuery.orEmpty() + "&" + ex.requestBody.readBytes().decodeToString()
            val p = raw.split('&').filter { '=' in it }.associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            calls += p
            val body = when (p["method"]) {
                "auth.getToken" -> """{"token":"t1"}"""
                "auth.getSession" -> """{"session":{"name":"alice","key":"sk1"}}"""
                else -> "{}"
            }.toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        lastFm.start()
        mapOf("renlevo.lastFm" to "http://127.0.0.1:${lastFm.address.port}/2.0/", "renlevo.lastFmApiKey" to "K", "renlevo.lastFmSecret" to "S")
            .forEach { (k, v) -> System.setProperty(k, v) }
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val app = AppController(scope).also(heldForTheRun::add)
        val was = app.settingsStore.state.value
        suspend fun loves() = withTimeout(10_000) {
            while (calls.none { it["method"]?.startsWith("track.") == true }) delay(50)
            calls.single { it["method"]?.startsWith("track.") == true }.also { calls.clear() }
        }
        try {
            val server = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533"
            assertTrue(app.switchSession(ServerConfig(baseUrl = server, username = "demo", password = "demo")))
            assertTrue(app.connectLastFm())
            assertTrue(app.lastFmAuthUrl.value!!.startsWith("http://127.0.0.1:${lastFm.address.port}/api/auth/?api_key=K&token=t1"))
            assertTrue(app.finishLastFm())
            assertEquals("alice", app.enrichmentAccounts.value.lastFmUsername)

            app.settingsStore.update { it.copy(syncFavoritesWithLastFm = true, syncFavoritesWithListenBrainz = false) }
            val undertow = app.songs.value.first { it.title == "Undertow" }
            val starred = app.isTrackFavorite(undertow)
            calls.clear()
            app.toggleTrackFavorite(undertow).join()
            val first = loves()
            assertEquals(if (starred) "track.unlove" else "track.love", first["method"])
            assertEquals(listOf("The Sine Waves", "Undertow", "sk1"), listOf(first["artist"], first["track"], first["sk"]))

            app.settingsStore.update { it.copy(syncFavoritesWithLastFm = false) }
            app.toggleTrackFavorite(undertow).join()
            delay(500)
            assertTrue(calls.isEmpty())
            assertEquals(starred, app.isTrackFavorite(undertow))
        } finally {
            app.disconnectLastFm()
            app.settingsStore.update { was }
            app.player.stopPlayback()
            scope.cancel()
            lastFm.stop(0)
            listOf("renlevo.lastFm", "renlevo.lastFmApiKey", "renlevo.lastFmSecret").forEach(System::clearProperty)
        }
    }
}
