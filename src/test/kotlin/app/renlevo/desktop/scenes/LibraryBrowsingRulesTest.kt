/*
 * These tests check the rules that the library scenes rest on, with no UI. They cover search-field
 * parsing and filtering, genre sort and filter, decade grouping, record-label counting, row
 * selection and the action bar, now-playing sessions and queue pickup, home pins, custom row
 * summaries, home section order and visibility, favourite chips and saved queues on disk. Each
 * test builds small inputs and asserts exact outputs, so order is checked as closely as contents.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.Album
import app.renlevo.android.model.CustomHomeRow
import app.renlevo.android.model.AlbumDecades
import app.renlevo.android.model.Artist
import app.renlevo.android.model.FavouriteChipOptions
import app.renlevo.android.model.FavouriteChipSet
import app.renlevo.android.model.FavouriteChipSmartPlaylist
import app.renlevo.android.model.SmartPlaylistBuilder
import app.renlevo.android.model.Genre
import app.renlevo.android.model.GenreSortOrder
import app.renlevo.android.model.HomePinUtils
import app.renlevo.android.model.LibraryQuery
import app.renlevo.android.model.NowPlayingEntry
import app.renlevo.android.model.NowPlayingRules
import app.renlevo.android.model.SavedQueue
import app.renlevo.android.model.RecordLabelIndex
import app.renlevo.android.model.SearchResults
import app.renlevo.android.model.SelectionMode
import app.renlevo.android.model.Track
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull

/** The rules the library scenes rest on: search fields, genre order, years and record labels. */
class LibraryBrowsingRulesTest {
    @Test
    fun searchFieldsFilterResults() {
        // Field terms are taken out of the query: a quoted artist, a genre and a decade year. What
        // remains, "blue", becomes the display text.
        val query = LibraryQuery.parse("""artist:"Miles Davis" genre:jazz year:1960s blue""")
        assertEquals("Miles Davis", query.artist)
        // A decade written as 1960s becomes the range 1960..1969.
        assertEquals(1960..1969, query.years)
        assertEquals("blue", query.displayText)
        // The from-to form gives an inclusive range.
        assertEquals(1965..1967, LibraryQuery.parse("year:1965-1967").years)
        // A year that does not parse stays in the free text.
        val loose = LibraryQuery.parse("year:soon")
        assertNull(loose.years)
        assertEquals("year:soon", loose.displayText)

        // Of the three albums, the first falls outside 1960..1969, the third has another artist,
        // and only the second meets every field.
        val kind = Album("1", "Kind of Blue", artist = "Miles Davis", genre = "Jazz", year = 1959)
        val sorcerer = Album("2", "Sorcerer", artist = "Miles Davis", genre = "Jazz", year = 1967)
        val other = Album("3", "Blue Train", artist = "John Coltrane", genre = "Jazz", year = 1961)
        val track = Track(id = "t", title = "Prince of Darkness", artist = "Miles Davis", genre = "Jazz", year = 1967)
        val filtered = query.applyTo(SearchResults(listOf(Artist("a", "Miles Davis")), listOf(kind, sorcerer, other), listOf(track)))
        // The second album passes although its title lacks the free text "blue", so here the free
        // text is not required of albums.
        assertEquals(listOf("2"), filtered.albums.map { it.id })
        assertEquals(listOf("t"), filtered.tracks.map { it.id })
        // Artists match only when no album, genre or year field is set.
        assertEquals(emptyList(), filtered.artists)
    }

    @Test
    fun genreListSortsThenFilters() {
        // The first two genres tie at nine songs.
        val genres = listOf(Genre("rock", songCount = 5), Genre("Jazz", songCount = 9), Genre("acid jazz", songCount = 9))
        // A blank query filters nothing. Most-songs puts the two nine-song genres before the
        // five-song one. The tie is broken case-insensitively: a case-sensitive order would put
        // "Jazz" before "acid jazz".
        assertEquals(listOf("acid jazz", "Jazz", "rock"), GenreUtils.filterGenres(genres, "  ", GenreSortOrder.MOST_SONGS).map { it.name })
        // Matching is case-insensitive: "JAZZ" finds both jazz genres, and their order is again
        // case-insensitive alphabetical.
        assertEquals(listOf("acid jazz", "Jazz"), GenreUtils.filterGenres(genres, "JAZZ", GenreSortOrder.ALPHABETICAL).map { it.name })
    }

    @Test
    fun yearsGroupIntoDecadesNewestFirst() {
        // The fifth album has no year and is left out of every count.
        val albums = listOf(Album("1", "a", year = 1987), Album("2", "b", year = 1981), Album("3", "c", year = 1987),
            Album("4", "d", year = 2001), Album("5", "e"))
        val decades = AlbumDecades.groupByDecade(AlbumDecades.countByYear(albums))
        // Decades come newest first: 2001 gives 2000, while 1987 and 1981 give 1980.
        assertEquals(listOf(2000, 1980), decades.map { it.start })
        // The 1980s decade holds three albums: two from 1987 and one from 1981.
        assertEquals(3, decades[1].albums)
        assertEquals(listOf(1987, 1981), decades[1].years.map { it.year })
        // Albums in the 1980s range are ordered newest year first. The two 1987 albums keep their
        // input order, 1 then 3, ahead of album 2.
        assertEquals(listOf("1", "3", "2"), AlbumDecades.albumsInRange(albums, AlbumDecades.yearRange(1980)).map { it.id })
    }

    @Test
    fun recordLabelsCountDistinctAlbumsAcrossSpellings() {
        // Album 1 names the same label in two spellings, album 2 appears twice under one id, and
        // album 3 adds a lower-case spelling, a blank and a second label.
        val albums = listOf(Album("1", "a", recordLabels = listOf("Sony", "SONY")), Album("2", "b", recordLabels = listOf("Sony")),
            Album("2", "b", recordLabels = listOf("Sony")), Album("3", "c", recordLabels = listOf("sony", " ", "Blue Note")))
        val entries = RecordLabelIndex.buildLabelEntries(albums)
        // The three spellings count as one label over three distinct album ids; the blank is
        // dropped; labels are sorted by name.
        assertEquals(listOf("Blue Note" to 1, "Sony" to 3), entries.map { it.name to it.albumCount })
    }

    @Test
    fun songSelectionFeedsTheMenuAndTheBar() {
        val tracks = (1..5).map { Track(id = "$it", title = "t$it") }
        val selection = SongListSelectionState<String>()
        // A plain click selects nothing; Ctrl toggles and Shift extends from there.
        toggleTrackSelection(selection, SelectionMode.PLAIN, tracks[0], tracks)
        toggleTrackSelection(selection, SelectionMode.TOGGLE, tracks[1], tracks)
        // EXTEND from the toggled second track to the fourth selects tracks 2 through 4.
        toggleTrackSelection(selection, SelectionMode.EXTEND, tracks[3], tracks)
        assertEquals(setOf("2", "3", "4"), selection.selection.selected)
        // A selected row's menu acts on the whole selection; another row's only on itself.
        assertEquals(listOf("2", "3", "4"), selectedTracksFor(selection, tracks[2], tracks).map { it.id })
        // The first track is outside the selection, so the result is empty here.
        assertEquals(emptyList(), selectedTracksFor(selection, tracks[0], tracks))
        // Three of five tracks selected. The false flags keep their actions off the bar, leaving
        // six actions in this order.
        val bar = SearchActions.actionsFor(3, 5, showPlay = true, showRockbox = false, showRate = true, showRemove = false)
        assertEquals(listOf("Select All", "Play", "Add to Queue", "Playlist", "Rate", "Download"), bar.map { it.label })
        // With every track selected, the first action, Select All, is disabled.
        assertEquals(false, SearchActions.actionsFor(5, 5, true, false, true, false).first().enabled)
        // A plain click on a selection clears it.
        toggleTrackSelection(selection, SelectionMode.PLAIN, tracks[0], tracks)
        assertEquals(emptySet(), selection.selection.selected)
    }

    @Test
    fun continueCardListsOtherPlayersAndPicksUpTheirQueue() {
        val a = Track(id = "a", title = "A", duration = 100)
        val b = Track(id = "b", title = "B", duration = 100)
        // Every session reports a position of 30,000 ms. minutes and user vary per entry.
        fun entry(track: Track, player: String?, minutes: Int = 0, state: String? = null, user: String = "demo") =
            NowPlayingEntry(track, user, minutes, null, player, 30_000, state)
        val sessions = listOf(
            entry(a, "Phone", state = "paused"), entry(b, "Phone"), entry(a, "RenleVo"), entry(a, "Car", minutes = 20),
            entry(b, "Laptop", user = "ann"), entry(a, "Kitchen", state = "paused"), entry(b, "Den", minutes = 2),
        )
        // This player, stale and other users' sessions go; one row a player, playing ones first.
        val rows = NowPlayingRules.filterAndSort(sessions, "RenleVo", "DEMO")
        // One row per player, playing first. The Phone row is its playing session, not the paused
        // one. The Car entry at 20 minutes, the other user's Laptop session and this player's own
        // session all go.
        assertEquals(listOf("Phone" to "b", "Den" to "b", "Kitchen" to "a"), rows.map { it.playerName to it.track.id })
        // The server's queue is taken up at the session's track and reported position.
        val pickup = NowPlayingRules.pickup(rows[0], SavedQueue(entries = listOf(a, b), currentId = "a"))
        assertEquals(listOf("a", "b"), pickup.tracks.map { it.id })
        // Index 1 is b's place in the saved queue, and the position is the session's 30,000 ms.
        assertEquals(1 to 30_000L, pickup.index to pickup.positionMs)
        // With no saved queue, the pickup is the session's track alone.
        assertEquals(listOf("b"), NowPlayingRules.pickup(rows[0], null).tracks.map { it.id })
    }

    @Test
    fun homePinsKeepTheirRowsUnderTheServersUser() {
        // The key keeps the server's host without scheme, port or trailing slash, and the trimmed
        // user name.
        assertEquals("renlevo.homePins.music.example.ann", HomePinUtils.pinKey("https://music.example:4533/", " ann "))
        // A blank user gives no key.
        assertNull(HomePinUtils.pinKey("https://music.example", " "))
        val album = HomePinUtils.albumToPin(Album("1", "Kind of Blue", artist = "Miles Davis", coverArtId = "c1"))
        // The album pin is replaced by a copy placed in row " Jazz ", and an artist pin is
        // appended in its default row.
        val pins = HomePinUtils.replacePin(listOf(album), album.inRow(" Jazz ")) + HomePinUtils.artistToPin(Artist("a", "Miles Davis"))
        // Row names come back trimmed, with the unnamed row listed as an empty string.
        assertEquals(listOf("", "Jazz"), HomePinUtils.distinctRows(pins))
        assertEquals(pins, HomePinUtils.decodePins(HomePinUtils.encodePins(pins)))
        // Input that does not decode gives an empty list.
        assertEquals(emptyList(), HomePinUtils.decodePins("not json"))
    }

    @Test
    fun customizeHomeSumsUpEachRowByItsFillAndThePlaylistsItHoldsNow() {
        // The summary under each row of My Playlist Rows, over the fills the editor makes.
        val playlists = listOf(
            app.renlevo.android.model.Playlist("1", "Morning Mix", owner = "demo"),
            app.renlevo.android.model.Playlist("2", "Evening", owner = "ann"),
        )
        // The current user, demo, owns only the first playlist.
        fun summary(fill: CustomHomeRow.Fill) = rowSummary(CustomHomeRow(name = "Row", fill = fill), playlists, "demo")
        // Only one name starts with the prefix.
        assertEquals("Name starts with \"Morning\", 1 playlist", summary(CustomHomeRow.Fill.Prefix("Morning")))
        assertEquals("Owner Mine, 1 playlist", summary(CustomHomeRow.Fill.ByOwner(CustomHomeRow.Owner.Mine)))
        // A manual row counts the playlists it lists: two here.
        assertEquals("By hand, 2 playlists", summary(CustomHomeRow.Fill.Manual(listOf("2", "1"))))
    }

    @Test
    fun homeShowsTheSavedSectionsInTheirOrderLessThoseSwitchedOff() {
        // A saved order that lacks sections takes each in after the nearest section before it.
        var settings = app.renlevo.desktop.data.DesktopSettings(homeSectionOrder = listOf("RECENTLY_ADDED", "QUICK_PLAY"))
        // The saved order names only two sections. orderShelves fills in the rest, and the
        // assertions below check where they land.
        val order = HomeShelfHelper.orderShelves(settings.homeSectionOrder.map(HomeSection::valueOf))
        // NEW_RELEASES lands straight after RECENTLY_ADDED.
        assertEquals(listOf(HomeSection.RECENTLY_ADDED, HomeSection.NEW_RELEASES), order.take(2))
        // PINNED_PLAYLISTS lands straight after QUICK_PLAY.
        assertEquals(order.indexOf(HomeSection.QUICK_PLAY) + 1, order.indexOf(HomeSection.PINNED_PLAYLISTS))
        // Every section ends up in the order, none lost and none added.
        assertEquals(HomeSection.entries.toSet(), order.toSet())
        // My Playlist Rows starts switched off; the editor's eye switches it on and Quick Play off.
        assertFalse(isVisible(settings, HomeSection.CUSTOM_ROWS))
        // Two toggles in turn: QUICK_PLAY off, then CUSTOM_ROWS on.
        settings = withToggled(withToggled(settings, HomeSection.QUICK_PLAY, false), HomeSection.CUSTOM_ROWS, true)
        val shown = order.filter { isVisible(settings, it) }
        assertFalse(HomeSection.QUICK_PLAY in shown)
        // Once switched on, CUSTOM_ROWS shows right after PINNED_PLAYLISTS.
        assertEquals(shown.indexOf(HomeSection.PINNED_PLAYLISTS) + 1, shown.indexOf(HomeSection.CUSTOM_ROWS))
        // A move counts only the sections the editor lists: Your Mixes keeps its place.
        val moved = HomeShelfHelper.moveShelf(order, order.indexOf(HomeSection.YOUR_LISTEN_BRAINZ) - 1, 0)
        assertEquals(listOf(HomeSection.YOUR_LISTEN_BRAINZ, HomeSection.RECENTLY_ADDED), moved.take(2))
        assertEquals(order.indexOf(HomeSection.YOUR_MIXES), moved.indexOf(HomeSection.YOUR_MIXES))
    }

    @Test
    fun favoriteChipsFilterTheSongsAndSaveAsASmartPlaylist() {
        // A timestamp 40 days back, which lies outside the current month.
        val monthAgo = java.time.Instant.now().minus(java.time.Duration.ofDays(40)).toString()
        val tracks = listOf(
            Track(id = "1", title = "a", genre = "Jazz", year = 1965, created = monthAgo, moods = listOf("Calm")),
            Track(id = "2", title = "b", genre = "jazz", year = 1972, created = monthAgo),
            Track(id = "3", title = "c", genre = "Rock", year = 1968, created = java.time.Instant.now().toString()),
        )
        val options = FavouriteChipOptions.from(tracks)
        // Genres are deduplicated case-insensitively ("Jazz" and "jazz" become one) and sorted.
        assertEquals(listOf("Jazz", "Rock"), options.genres)
        // Decades are newest first: 1972 gives 1970, while 1965 and 1968 give 1960.
        assertEquals(listOf(1970, 1960), options.decades)
        // The third track, created now, makes recently added available.
        assertEquals(true, options.hasRecentlyAdded)
        val chips = FavouriteChipSet(genre = "jazz", decade = 1960)
        // The genre chip matches case-insensitively and the 1960 decade keeps 1965. Track 2 (1972)
        // and track 3 (Rock) fail a chip each.
        assertEquals(listOf("1"), SmartPlaylistBuilder.filterTracks(chips, tracks, emptySet()).map { it.id })
        // Only the track created now counts as added this month.
        assertEquals(listOf("3"), SmartPlaylistBuilder.filterTracks(FavouriteChipSet(addedThisMonth = true), tracks, emptySet()).map { it.id })
        // The base name is followed by each chip, joined by " · ", with the decade written as
        // 1960s.
        assertEquals("Favorites · jazz · 1960s", SmartPlaylistBuilder.describe(chips, "Favorites"))
        // Downloaded has no smart-playlist rule: it is left out of the saved playlist, and said so.
        val saved = SmartPlaylistBuilder.buildSmartPlaylist(chips.copy(downloaded = true), "Favorites · jazz", "id-1")
        assertEquals("id-1" to "Favorites · jazz", saved.definition.id to saved.definition.name)
        assertEquals(listOf(FavouriteChipSmartPlaylist.ChipKind.DOWNLOADED), saved.leftOut)
        assertEquals(4, saved.definition.rules.size)
    }

    @Test
    fun savedQueuesKeepTheirNameAndPlaceAcrossARestart() {
        // A fresh temp directory; every repository() call below opens a new repository over it.
        val dir = java.nio.file.Files.createTempDirectory("saved-queues").toFile()
        // A new repository per step means each step reads back only what earlier steps saved to
        // the directory.
        fun repository() = app.renlevo.android.model.SavedPlayQueueRepository(app.renlevo.android.model.FileQueueStore(dir, "server|demo"))
        // The queue is saved at index 1 (track b) with a position of 42.0.
        val saved = app.renlevo.android.model.SavedPlayQueue.create("Evening", "Queue", listOf("a", "b", "c"), 1, "b", "B", null, null,
            42.0, app.renlevo.android.model.ShuffleMode.OFF, app.renlevo.android.model.RepeatMode.OFF, 1L)
        repository().save(saved)
        // A blank name is ignored: the saved queue keeps a name, and the later rename is what
        // shows.
        repository().rename(saved.id, "  ")
        repository().rename(saved.id, " Late ")
        val restored = repository().queues.value.single()
        // The rename is trimmed to "Late", index 1 still points at b, and 42.0 comes back as
        // 42,000 ms.
        assertEquals(listOf("Late", "b", "42000") , listOf(restored.name, restored.trackIds[restored.index], restored.positionMs.toString()))
        repository().remove(saved.id)
        // After remove, a fresh repository finds no queues.
        assertEquals(emptyList(), repository().queues.value)
    }
}
