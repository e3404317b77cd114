/*
 * Renders library scenes offscreen with ImageComposeScene under the app theme. It finds nodes in
 * the merged semantics tree by their exact text and drives them with synthetic pointer events.
 * Callbacks record into local lists or state, and the assertions compare those records with the
 * expected play indexes, actions and removals. Every pointer sequence is followed by render() so
 * the next lookup sees the updated tree. Each scene is closed in a finally block, even when an
 * assertion fails.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.renlevo.android.model.Album
import app.renlevo.android.model.Artist
import app.renlevo.android.model.FavoriteIds
import app.renlevo.android.model.Genre
import app.renlevo.android.model.Track
import app.renlevo.desktop.RenleVoDesktopTheme
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * The song items on library pages: a genre's songs under its albums, playing from their row and their
 * menu, the heading over them and a genre whose songs failed; an artist's popular songs with their plays and queue mark,
 * playing from their row and leaving the queue.
 */
class LibrarySongItemsTest {
    @Test
    fun aGenresSongsFollowItsAlbumsAndPlayFromTheirRowAndTheirMenu() {
        val songs = listOf(Track("t1", "Coda"), Track("t2", "Night Shift"), Track("t3", "Duty Cycle"))
        // Records each list and start index passed to onPlayTracks, in call order.
        val played = mutableListOf<Pair<List<Track>, Int>>()
        val scene = ImageComposeScene(1200, 900) {
            RenleVoDesktopTheme {
                GenreDetailScene(Genre("Electronic", 1, 3), songs, isLoading = false, tracksTitle = "Songs", onPlayAll = {}, onShuffle = {},
                    onPlayTracks = { list, index -> played += list to index }, onRefresh = {}, albums = listOf(Album("a1", "Tide Tables", "Various Artists")),
                    trackActions = { _, play -> listOf(MenuEntry.Item("Play") { play() }) })
            }
        }
        // Collects the nodes of every semantics owner with merging enabled, so a row's texts sit
        // on its merged node.
        fun nodes() = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
        // Text holds a list of strings; a node matches when any of them equals the text exactly.
        fun allWithText(text: String) = nodes().filter { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        fun withText(text: String) = allWithText(text).first()
        // Sends a press and a release 20 ms apart at the given time; a secondary press marks only
        // the secondary button as held, which opens the context menu.
        fun press(at: Offset, time: Long, secondary: Boolean = false) {
            val button = if (secondary) PointerButton.Secondary else PointerButton.Primary
            scene.sendPointerEvent(PointerEventType.Press, at, timeMillis = time, buttons = PointerButtons(isPrimaryPressed = !secondary, isSecondaryPressed = secondary), button = button)
            scene.sendPointerEvent(PointerEventType.Release, at, timeMillis = time + 20, button = button)
            scene.render()
        }
        try {
            scene.render()
            // The heading over the songs (past the header's Songs button) lies under the album.
            assertTrue(allWithText("Songs").last().boundsInRoot.top > withText("Tide Tables").boundsInRoot.bottom)
            // A double click on a song plays the genre's songs from it.
            val nightShift = withText("Night Shift").boundsInRoot.center
            // Two presses 100 ms apart form a double click; the single clicks alone play nothing,
            // since only one entry is recorded.
            press(nightShift, 1_000)
            press(nightShift, 1_100)
            // Night Shift is at index 1 of the genre's songs.
            assertEquals(listOf(songs to 1), played)
            // Its menu's Play does the same for the song under the pointer.
            press(withText("Duty Cycle").boundsInRoot.center, 2_000, secondary = true)
            // (the menu's Play, past the Play button over the songs)
            press(allWithText("Play").last().boundsInRoot.center, 3_000)
            // The menu's Play starts from Duty Cycle, index 2, the song that was right-clicked.
            assertEquals(listOf(songs to 1, songs to 2), played)
        } finally {
            scene.close()
        }
    }

    @Test
    fun aGenresSongsHeadingCountsAndPlaysThemAndAGenreThatFailedOffersRetry() {
        // Held in Compose state, so the assignments further down recompose the scene on the next
        // render.
        var tracks by mutableStateOf(listOf(Track("t1", "Coda"), Track("t2", "Night Shift")))
        var error by mutableStateOf<String?>(null)
        val done = mutableListOf<String>()
        val scene = ImageComposeScene(1200, 900) {
            RenleVoDesktopTheme {
                GenreDetailScene(Genre("Electronic", 1, 2), tracks, isLoading = false, tracksTitle = "Songs", onPlayAll = { done += "play" },
                    onShuffle = { done += "shuffle" }, onPlayTracks = { _, _ -> }, onRefresh = {}, albums = listOf(Album("a1", "Tide Tables", "Various Artists")),
                    onRetry = { done += "retry" }, error = error)
            }
        }
        // Returns every match, so a test can count labels or pick one of them.
        fun withText(text: String) = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
            .filter { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        fun click(text: String) {
            // Takes the last match in tree order when more than one node has the label.
            val at = withText(text).last().boundsInRoot.center
            scene.sendPointerEvent(PointerEventType.Press, at, buttons = PointerButtons(isPrimaryPressed = true), button = PointerButton.Primary)
            scene.sendPointerEvent(PointerEventType.Release, at, button = PointerButton.Primary)
            scene.render()
        }
        try {
            scene.render()
            // The heading over the songs counts the genre's songs and albums; its Play and Shuffle act on them.
            assertEquals(1, withText("2 songs").size)
            assertEquals(1, withText("1 album").size)
            click("Play")
            click("Shuffle")
            assertEquals(listOf("play", "shuffle"), done)
            // Songs that could not be loaded say so, with Retry.
            tracks = emptyList()
            error = "the server did not answer"
            scene.render()
            // The failure message names the genre.
            assertEquals(1, withText("Couldn't load songs for Electronic").size)
            click("Retry")
            assertEquals("retry", done.last())
        } finally {
            scene.close()
        }
    }

    @Test
    fun anArtistsPopularSongsShowTheirPlaysPlayFromTheirRowAndTheirOwnMenuAndLeaveTheQueue() {
        // Six songs are given so the test can show that one of them is left out.
        val popular = (1..6).map { Track("t$it", "Song $it") }
        val played = mutableListOf<Pair<List<Track>, Int>>()
        val removed = mutableListOf<Track>()
        // The set holding t3 gives the third song its queue mark, the map gives t2 five plays, and
        // removals are collected in removed.
        val mixer = MixResolver(FavoriteIds(setOf("t1"), hasLoaded = true), null, setOf("t3"), { removed += it }, mapOf("t2" to 5))
        val scene = ImageComposeScene(1200, 900) {
            RenleVoDesktopTheme {
                ArtistPage(Artist("ar1", "Café Ørsted"), emptyList(), emptyList(), popular, emptyList(), {}, {}, {}, {},
                    onPlayPopular = { list, index -> played += list to index }, {}, {}, {}, false, {}, mixer = mixer,
                    songMenu = { track, play -> listOf(MenuEntry.Item("Play from ${track.title}", onClick = play)) })
            }
        }
        fun nodes() = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
        fun withText(text: String) = nodes().filter { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        try {
            scene.render()
            // Five of them, the plays of the second, the queue mark of the third.
            assertEquals(listOf(1, 1, 1, 1, 1, 0), popular.map { withText(it.title).size })
            // The five plays come from the map entry for t2.
            assertEquals(1, withText("5 plays").size)
            val song2 = withText("Song 2").first().boundsInRoot.center
            // Two presses 100 ms apart make a double click on Song 2, which plays the popular list
            // from index 1.
            for (time in listOf(1_000L, 1_100L)) {
                scene.sendPointerEvent(PointerEventType.Press, song2, timeMillis = time, buttons = PointerButtons(isPrimaryPressed = true), button = PointerButton.Primary)
                scene.sendPointerEvent(PointerEventType.Release, song2, timeMillis = time + 20, button = PointerButton.Primary)
                scene.render()
            }
            assertEquals(listOf(popular to 1), played)
            // A right click gives the song's own menu, whose Play plays from it.
            scene.press(withText("Song 4").first().boundsInRoot.center, secondary = true)
            scene.press(withText("Play from Song 4").first().boundsInRoot.center)
            // The menu entry plays from Song 4, index 3.
            assertEquals(listOf(popular to 1, popular to 3), played)
            // Finds the node whose content description holds "Remove from Queue" and walks up its
            // parents to the first one with a click action. It then invokes that action directly
            // instead of sending pointer events.
            nodes().single { "Remove from Queue" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
                .let { generateSequence(it) { node -> node.parent }.first { node -> node.config.getOrNull(SemanticsActions.OnClick) != null } }
                .config[SemanticsActions.OnClick].action!!.invoke()
            // Only the queued third song is passed to the removal callback.
            assertEquals(listOf(popular[2]), removed)
        } finally {
            scene.close()
        }
    }
}
