/*
 * Runs the data paths behind the library scenes against the test music server through one shared
 * SubsonicApi client: smart playlist resolution, release-date singles, internet radio editing,
 * album tag catalogs, mix playlists and folder browsing. Each test calls the live API and asserts
 * on the fixed demo library, so the expected titles and counts hold only for what that server
 * holds. Tests that create server state add a nanoTime suffix to the name so leftovers from
 * earlier runs don't collide. The mix test also deletes its playlist in a finally block.
 * runBlocking drives the suspending calls.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.api.AlbumTrackFetcher
import app.renlevo.android.api.MixPlaylistFinder
import app.renlevo.android.api.PlaylistResolver
import app.renlevo.android.api.SubsonicApi
import app.renlevo.android.api.TestMusicServer
import app.renlevo.android.api.librarydoctor.LibraryDoctorClient
import app.renlevo.android.model.AlbumFetcher
import app.renlevo.android.model.AlbumSortType
import app.renlevo.android.model.AlbumTagValue
import app.renlevo.android.model.PageRepository
import app.renlevo.android.model.ScheduleHelper
import app.renlevo.android.model.ServerConfig
import app.renlevo.android.model.SmartPlaylist
import app.renlevo.android.model.SmartPlaylistEngine
import app.renlevo.android.model.SmartRule
import app.renlevo.android.model.Track
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** Library scenes whose data the window reads from the test music server, as LibrarySceneContent asks for it. */
class LibraryScenesServerTest {
    /**
     * Shared by every test in the class; the same demo credentials are passed to
     * LibraryDoctorClient and to MixPlaylistFinder's user argument.
     */
    private val api = SubsonicApi(ServerConfig(baseUrl = TestMusicServer.url, username = "demo", password = "demo"), OkHttpClient())

    @Test
    fun aSmartPlaylistMatchesTheScannedLibraryAndNamesAPlaylistItCannotRead() = runBlocking {
        val jazz = SmartPlaylist("s1", "Jazz", listOf(SmartRule(SmartRule.Field.GENRE, SmartRule.Op.CONTAINS, "jazz")))
        // Pages through the whole library with offset and limit and an empty filter list, which is
        // why the scan below holds all 17 tracks.
        val source = SmartPlaylistTrackSource { offset, limit -> api.loadTracks(offset, limit, emptyList()) }
        // Maps playlist ids to member track ids; onUnreadable is a no-op because the resolution
        // itself reports the ids it could not read, which is checked after the second resolve.
        val members: suspend (Set<String>) -> PlaylistResolver.Resolution =
            { ids -> PlaylistResolver.resolveMembers(ids, { id -> api.fetchPlaylistWithTracks(id).second.map { it.id } }, onUnreadable = {}) }
        // The trailing lambda is left empty and no query is given, so only the rules decide the
        // matches.
        val found = resolvePlaylist(jazz, source, members, query = null) {}
        // Of the 17 scanned tracks, exactly three have a genre containing "jazz".
        assertEquals(17, found.scan.tracks.size)
        assertEquals(setOf("Köln Walk", "Late Set", "Three Sides"), found.matched.map { it.title }.toSet())
        assertEquals(emptyList(), found.unreadablePlaylistIds)

        // Any rule: the jazz songs, or the songs of a playlist the server does not have.
        val either = jazz.copy(match = SmartPlaylist.Match.ANY, rules = jazz.rules + SmartRule(SmartRule.Field.PLAYLIST, SmartRule.Op.IS, "no-such-playlist"))
        // With ANY, the missing playlist adds no tracks, so the match stays at the three jazz
        // songs while its id is listed as unreadable.
        val partly = resolvePlaylist(either, source, members, query = null) {}
        assertEquals(listOf("no-such-playlist"), partly.unreadablePlaylistIds)
        assertEquals(3, partly.matched.size)
        // With a nonzero first count and a zero second count, the empty state is titled "No
        // matches".
        assertEquals("No matches", emptyStateFor(16, 0)?.title)
    }

    @Test
    fun aSongNeverPlayedIsOneNotPlayedLately() {
        val notLately = SmartPlaylist("s2", "Not lately", listOf(SmartRule(SmartRule.Field.LAST_PLAYED, SmartRule.Op.NOT_IN_LAST_DAYS, "30")))
        // A Track built from only an id and a title has no last-played time, and the 30-day
        // NOT_IN_LAST_DAYS rule still counts it as a match.
        assertTrue(SmartPlaylistEngine.matches(notLately, Track("t1", "Never Played")))
    }

    @Test
    fun recentSinglesAreTheTracksOfTheShortReleases() = runBlocking {
        // Pages albums sorted by release date through the trailing lambda and fetches each one's
        // songs with getAlbumWithSongs; only two releases come back as singles, with four tracks
        // between them.
        val singles = AlbumTrackFetcher { id -> api.getAlbumWithSongs(id).second }
            .loadTracks(unplayedOnly = false) { offset, size -> api.getAlbumList(type = AlbumSortType.BY_RELEASE_DATE, size = size, offset = offset) }
        assertEquals(setOf("High Tide", "Pink Static"), singles.releases.map { it.name }.toSet())
        assertEquals(4, singles.tracks.size)
        // The paging ended without hitting the scan limit.
        assertEquals(false, singles.reachedScanLimit)
    }

    @Test
    fun aRadioStationIsAddedChangedAndDeletedOnTheServer() = runBlocking {
        // The unique name lets single() below find exactly this station.
        val name = "Scenes FM ${System.nanoTime()}"
        api.createInternetRadioStation(name, "http://127.0.0.1:9/live.mp3", null)
        val added = api.getInternetRadioStations().single { it.name == name }
        api.updateInternetRadioStation(added.id, "$name 2", "http://127.0.0.1:9/live2.mp3", "http://127.0.0.1:9/")
        // The name has changed, so the station is looked up by its id.
        val changed = api.getInternetRadioStations().single { it.id == added.id }
        assertEquals(Triple("$name 2", "http://127.0.0.1:9/live2.mp3", "http://127.0.0.1:9/"), Triple(changed.name, changed.streamUrl, changed.homePageUrl))
        api.deleteInternetRadioStation(added.id)
        // Deletion is confirmed by the id no longer being listed.
        assertEquals(emptyList(), api.getInternetRadioStations().filter { it.id == added.id })
    }

    @Test
    fun aPinnedAlbumTagListsItsValuesAndAValueItsAlbums() = runBlocking {
        val catalog = LibraryDoctorClient(TestMusicServer.url, "demo", "demo", OkHttpClient())
        // snapshot is nullable, hence the safe calls in the assertions.
        val snapshot = PageRepository().fetchItem(TestMusicServer.url, catalog, emptySet())
        assertEquals(listOf("comment", "compilation"), snapshot?.sortedNames())
        // The compilation tag has a single value, "1".
        assertEquals(listOf(AlbumTagValue("1", 1)), snapshot?.tagsFor("compilation"))
        // Filtering albums by the compilation tag with value "1" leaves only Tide Tables.
        assertEquals(listOf("Tide Tables"), AlbumFetcher.fetchAlbums("compilation", "1", catalog, emptySet()).map { it.name })
    }

    @Test
    fun aMixPlaylistMadeForTheUserIsOnTheRenleVoMixesShelf() = runBlocking {
        // assertNotNull returns the id, which is non-null from here on.
        val id = assertNotNull(api.createPlaylist("Mix: Scenes ${System.nanoTime()}"))
        try {
            // Sets the comment to a heading line and a marker line; with that comment, the
            // playlist appears among buildMixPlaylists' results.
            api.updatePlaylist(id, "Made for you\nnb1:timeofday:morning:demo:learning:0", null, emptyList(), emptyList())
            val mix = MixPlaylistFinder.buildMixPlaylists(api.fetchPlaylists(), 12, "demo").single { it.playlist.id == id }
            // The identity formatter passes the text through, and the first of the three UI
            // strings is expected rather than either "Updated" text.
            assertEquals("Still learning you", mix.resolveText("2026-12-15", ScheduleHelper.UiStrings("Still learning you", "Updated today", "Updated yesterday"), { it }))
        } finally {
            // Runs even when an assertion fails, so the created playlist never stays on the
            // server.
            api.deletePlaylist(id)
        }
    }

    @Test
    fun foldersLeadFromTheMusicFolderThroughAnArtistToItsSongs() = runBlocking {
        val folder = api.fetchMusicFolders().first()
        val artist = api.fetchArtists(folder.id).single { it.name == "Café Ørsted" }
        // An artist's directory yields its albums as the first part of the pair.
        val (albums, _) = api.loadDirectory(artist.id)
        // The album's directory yields its songs as the second part.
        val (_, songs) = api.loadDirectory(albums.single().id)
        assertEquals(setOf("Köln Walk", "Late Set", "Three Sides"), songs.map { it.title }.toSet())
    }
}
