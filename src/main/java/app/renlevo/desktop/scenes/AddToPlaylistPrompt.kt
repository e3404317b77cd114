package app.renlevo.desktop.scenes

import androidx.compose.ui.graphics.compositeOver
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.renlevo.android.api.PlaylistSyncer
import app.renlevo.android.api.RemoveOutcome
import app.renlevo.android.model.Playlist
import app.renlevo.android.model.PlaylistEditSession
import app.renlevo.android.model.PlaylistSplitter.SplitResult
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.primaryButton

/**
 * Adding songs to playlists with a duplicate check: each playlist of the session gets the songs it
 * does not hold; where it holds some, the prompt asks whether to add them again (Add) or leave them
 * out (Skip), and that answer stands for the playlists after.
 */
object AddToPlaylistPrompt {
    /** Ends the question about the asked playlist: [targetId] is the playlist that took the answer's songs, or null. */
    fun applyQuery(session: PlaylistEditSession, targetId: String?) = session.settle(targetId)

    /**
     * Works through the session's playlists: [save] splits the songs against what a playlist holds,
     * [suggest] adds songs to it (its id once added). A playlist that holds some of the songs, with
     * no answer yet, goes to [setDetails] and the work stops until the answer comes; once all are
     * done, the songs leave the playlists queued for removal through [removePlaylistTrack], and
     * [clear] gets the finished session.
     */
    suspend fun addTracksToPlaylist(
        session: PlaylistEditSession,
        save: suspend (String, List<String>) -> SplitResult,
        suggest: suspend (String, List<String>) -> String?,
        setDetails: (Playlist, SplitResult) -> Unit,
        clear: (PlaylistEditSession?) -> Unit,
        removePlaylistTrack: (suspend (Playlist, String) -> RemoveOutcome)? = null,
    ) {
        while (true) {
            val playlist = session.nextTarget() ?: break
            val split = save(playlist.id, session.songIds)
            val keep = session.keepDuplicates
            if (split.hasDuplicates && keep == null) {
                session.ask(playlist, split)
                setDetails(playlist, split)
                return
            }
            val songs = if (keep == true) split.requested else split.fresh
            if (songs.isNotEmpty() && suggest(playlist.id, songs) == playlist.id) session.recordAdded(playlist, songs.size)
        }
        if (removePlaylistTrack != null) {
            PlaylistSyncer.removeSequentially(session, removePlaylistTrack, { (it as? RemoveOutcome.Failed)?.error?.message ?: it.toString() })
        }
        clear(session)
    }

    /** Tells what the finished [session] did: the songs added, or with removals, the playlists changed; then [clear]s the selection. */
    fun reportSelection(
        session: PlaylistEditSession?,
        added: (Int, Int) -> Unit,
        clear: () -> Unit,
        openSuggested: (String) -> Unit,
        managed: (Int, Int) -> Unit,
        openTarget: (String) -> Unit,
    ) {
        if (session == null) return
        if (session.removeCount > 0 || session.removeFailures.isNotEmpty()) managed(session.added.size, session.removeCount)
        else if (session.added.isNotEmpty()) added(session.added.values.max(), session.added.size)
        clear()
    }

    /** The question: [split]'s songs that [playlist] holds already; Add (true), Skip (false) or Cancel (null). */
    @Composable
    fun Dialog(playlist: Playlist, split: SplitResult, onAnswer: (Boolean?) -> Unit) {
        val colors = DesktopThemeColors.colors
        val held = split.duplicates.size
        AlertDialog(
            onDismissRequest = { onAnswer(null) },
            title = { Text("Already in \u201C${playlist.name}\u201D", style = AppTypography.titleMedium, color = colors.textPrimary) },
            text = {
                Text(
                    if (split.requested.size == 1) "This song is already in the playlist. Add it again?"
                    else "$held of these ${split.requested.size} songs ${if (held == 1) "is" else "are"} already in the playlist. Add ${if (held == 1) "it" else "them"} again, or skip ${if (held == 1) "it" else "them"}?",
                    style = AppTypography.bodyMedium, color = colors.textSecondary,
                )
            },
            containerColor = colors.elevated.compositeOver(colors.canvasOpaque),
            dismissButton = { primaryButton("Cancel", { onAnswer(null) }, primary = false) },
            confirmButton = {
                Row(horizontalArrangement = Arrangement.spacedBy(Dimens.small)) {
                    primaryButton("Skip", { onAnswer(false) }, primary = false)
                    primaryButton("Add", { onAnswer(true) })
                }
            },
        )
    }
}
