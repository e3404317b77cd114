/*
 * Checks that an exclusion rule switched on through one ExclusionStore is read back by a new store
 * over the same folder. The rule filters albums only for its own kind. A rule that matches it but
 * has a different label switches it off, and that leaves no exclusions.json behind.
 */
package app.renlevo.desktop.data

import app.renlevo.android.model.Album
import app.renlevo.android.model.ExclusionKind
import app.renlevo.android.model.ExclusionRule
import app.renlevo.android.model.ExclusionScope
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.io.TempDir

class ExclusionStoreTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun anArtistLeftOutOfShuffleStaysOutAfterARestartUntilToggledBack() = runTest {
        val rule = ExclusionRule(ExclusionKind.SHUFFLE, ExclusionScope.ARTIST, "ar1", "The Sine Waves")
        val albums = listOf(Album(id = "al1", name = "Low Tide", artistId = "ar1"), Album(id = "al2", name = "Other", artistId = "ar2"))
        // toggleExclusion returns true when the rule is newly added.
        assertTrue(ExclusionStore(dir).toggleExclusion(rule))

        val again = ExclusionStore(dir)
        assertEquals(listOf("al2"), again.filterAlbums(albums, ExclusionKind.SHUFFLE).map { it.id })
        assertEquals(albums, again.filterAlbums(albums, ExclusionKind.SCROBBLE))

        // A copy with another label still switches the rule off, so the label has no part in
        // matching. The false result reports that the rule was removed.
        assertFalse(again.toggleExclusion(rule.copy(label = "renamed")))
        assertFalse(Files.exists(dir.resolve("exclusions.json")))
        assertEquals(albums, ExclusionStore(dir).filterAlbums(albums, ExclusionKind.SHUFFLE))
    }
}
