package app.renlevo.desktop

import app.renlevo.android.api.enrich.LastFmScrobble
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.ImageComposeScene
import app.renlevo.android.model.AlbumSortType
import app.renlevo.android.model.ServerConfig
import app.renlevo.desktop.player.heldForTheRun
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.test.fail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking

/** Recently Played: its albums as the page opens, and its Tracks tab, where a click on a scrobble plays the library's song of that title, found by artist and title. */
class RecentlyPlayedTest {
    @Test
    fun theAlbumPlayedLastLeadsThePageWhenItOpens() = runBlocking<Unit> {
        val app = AppController(CoroutineScope(SupervisorJob() + Dispatchers.Default)).also(heldForTheRun::add)
        assertTrue(app.switchSession(ServerConfig(baseUrl = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533", username = "demo", password = "demo")))
        // The albums played last as the sign-in loaded them; then a song of another album is played to its end.
        app.refreshAlbums()
        val before = app.albumsBySort.value[AlbumSortType.RECENT].orEmpty().firstOrNull()?.id
        val song = app.songs.value.first { it.albumId != null && it.albumId != before }
        app.currentApi!!.scrobble(song.id)
        val scene = ImageComposeScene(1200, 900) { RenleVoDesktopTheme { LibrarySceneContent(app, NavDestination.RECENTLY_PLAYED, mutableStateListOf()) } }
        try {
            repeat(200) { scene.render(); if (app.albumsBySort.value[AlbumSortType.RECENT]?.firstOrNull()?.id == song.albumId) return@runBlocking; Thread.sleep(50) }
            fail("the page leads with ${app.albumsBySort.value[AlbumSortType.RECENT]?.firstOrNull()?.name}, not ${song.album}")
        } finally {
            scene.close()
        }
    }

    @Test
    fun aScrobbleClickedPlaysTheLibrarysSong() = runBlocking<Unit> {
        System.setProperty("user.home", kotlin.io.path.createTempDirectory("recent-home").toString())
        val app = AppController(CoroutineScope(SupervisorJob() + Dispatchers.Default)).also(heldForTheRun::add)
        assertTrue(app.switchSession(ServerConfig(baseUrl = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533", username = "demo", password = "demo")))
        enrichAndPlayTrack(this, app, LastFmScrobble("undertow", "The Sine Waves", "Low Tide", 0, null), app.player)
        assertEquals(listOf("Undertow"), app.player.state.value.queue.map { it.title })
        // A scrobble the library has no song for plays nothing.
        enrichAndPlayTrack(this, app, LastFmScrobble("Elsewhere", "Nobody", null, 0, null), app.player)
        assertEquals(listOf("Undertow"), app.player.state.value.queue.map { it.title })
    }
}
