package app.renlevo.desktop

import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.model.ServerConfig
import app.renlevo.android.model.SortMode2
import app.renlevo.android.model.loadSortedAlbums
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import kotlin.test.Test
import kotlin.test.assertEquals

/** A genre page's albums, paged from the test music server ($RENLEVO_TEST_SERVER) in the sort picked. */
class GenreAlbumsTest {
    private val server = System.getenv("RENLEVO_TEST_SERVER") ?: "http://127.0.0.1:4533"
    private val api = SubsonicApi(ServerConfig(baseUrl = server, username = "demo", password = "demo"), OkHttpClient())

    private suspend fun ambient(sort: SortMode2) = coroutineScope {
        loadSortedAlbums(sort, AlbumPageSource2(api, emptyList(), "Ambient"), SortMode2.Context("Ambient", null))(this)
    }.getOrThrow().map { it.name }

    @Test
    fun aGenresAlbumsComeInTheSortPicked() = runBlocking {
        assertEquals(listOf("High Tide", "Low Tide"), ambient(SortMode2.YEAR_NEWEST))
        assertEquals(listOf("Low Tide", "High Tide"), ambient(SortMode2.YEAR_OLDEST))
    }
}
