/*
 * Checks which playlists reach the mixes shelf and how their titles and status lines are made,
 * using plain in-memory playlists.
 */
package app.renlevo.android.api

import app.renlevo.android.model.Playlist
import app.renlevo.android.model.ScheduleHelper
import kotlin.test.Test
import kotlin.test.assertEquals

class MixPlaylistFinderTest {
    @Test
    fun `the mixes shelf holds my generated playlists, titled without the control prefix`() {
        val playlists = listOf(
            Playlist("c", "Mix: RenleVo control", "nb1:control:control:me:ready:0", owner = "me"),
            Playlist("m", "Mix: Morning", "Made for you\nnb1:timeofday:morning:me:learning:0", owner = "me"),
            Playlist("o", "Mix: Daily 1", "nb1:dailymix:1:ann:ready:0", owner = "ann"),
            Playlist("p", "Road trip", "just songs", owner = "me"),
        )
        // Only "m" is expected: "c" is a control mix, "o" belongs to ann and "p" has no nb1
        // marker. In "m" the marker sits on the comment's second line.
        val mixes = MixPlaylistFinder.buildMixPlaylists(playlists, 8, "me")
        assertEquals(listOf("m"), mixes.map { it.playlist.id })
        assertEquals("Morning", mixes.single().buttonTitle)
        val strings = ScheduleHelper.UiStrings("Still learning you", "Updated today", "Updated yesterday")
        // The "learning" state in m's marker is expected to select the first of the three strings.
        assertEquals("Still learning you", mixes.single().resolveText("1970-01-01", strings, { it }))
    }
}
