package app.renlevo.desktop.scenes

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.renlevo.android.model.ServerConfig
import app.renlevo.desktop.AppController
import app.renlevo.desktop.RenleVoDesktopTheme
import app.renlevo.desktop.data.EnrichmentAccounts
import app.renlevo.desktop.player.heldForTheRun
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlin.test.Test
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking

/** Home's Fresh Finds: the songs like the Last.fm account's top songs that the server lacks, each with the song it is like. */
class FreshFindsShelfTest {
    @Test
    fun freshFindsShowsLastFmsSimilarSongsThatTheServerLacks() = runBlocking<Unit> {
        val lastFm = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val query = ex.requestURI.query.orEmpty()
                val body = when {
                    "user.getTopTracks" in query -> """{"toptracks":{"track":[{"name":"Slack Water","playcount":"3","artist":{"name":"The Sine Waves"}}]}}"""
                    "track.getSimilar" in query -> """{"similartracks":{"track":[{"name":"Duty Cycle","artist":{"name":"Square Circle"}},{"name":"Phantom Harmonic","artist":{"name":"Square Circle"}}]}}"""
                    else -> "{}"
                }.toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        System.setProperty("user.home", kotlin.io.path.createTempDirectory("fresh-finds-home").toString())
        mapOf("renlevo.lastFm" to "http://127.0.0.1:${lastFm.address.port}/2.0/", "renlevo.lastFmApiKey" to "K", "renlevo.lastFmSecret" to "S")
            .forEach { (k, v) -> System.setProperty(k, v) }
        val app = AppController(CoroutineScope(SupervisorJob() + Dispatchers.Default)).also(heldForTheRun::add)
        assertTrue(app.switchSession(ServerConfig(baseUrl = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533", username = "demo", password = "demo")))
        app.enrichmentAccounts.value = EnrichmentAccounts(lastFmUsername = "alice")
        app.refreshFreshFinds()
        val scene = ImageComposeScene(1000, 500) { RenleVoDesktopTheme { FreshFindsHomeShelf(ActionCallbacks({}, {}), onTrack = {}) } }
        try {
            scene.render()
            val texts = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
                .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
            assertTrue("Phantom Harmonic" in texts && "Square Circle · similar to Slack Water" in texts, texts.toString())
            assertTrue("Duty Cycle" !in texts, texts.toString())
        } finally {
            scene.close()
            lastFm.stop(0)
        }
    }
}
