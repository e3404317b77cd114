package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import app.renlevo.android.model.Genre
import app.renlevo.android.model.SelectionMode
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.Dimens

// Genre detail screen: header, error and empty-state composables, grid span helpers and track callbacks.
object FormatRegistry {
    private val GridCellSize: Dp
    private val spacing: Dp


    @Composable
    private fun GenreHeader(
        colors: DesktopColors,
        genre: Genre,
        songs: List<Track>,
        onPlayAll: () -> Unit,
        onShuffleAll: () -> Unit,
    ) {
        Column(
            modifier = Modifier.padding(
                top = Dimens.Spacing.sectionTop(),
                bottom = Dimens.Spacing.itemGap(),
            ),
            verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.itemGap()),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Songs",
                color = colors.heading(),
                style = AppTypography.sectionTitle(),
            )

            Row(
                horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.itemGap()),
                verticalAlignment = Alignment.Top,
            ) {
                // Each label helper may return null, in which case its chip is left out; with both
                // null the row is empty but still takes its spacing.
                CountLabels.songCountLabel(genre.songCount)?.let { Chip(it) }
                CountLabels.albumCountLabel(genre.albumCount)?.let { Chip(it) }
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.itemGap()),
                verticalAlignment = Alignment.Top,
            ) {
                // Play / Shuffle apply to the loaded songs — disabled until any arrive.
                val hasSongs = songs.isNotEmpty()
                ActionButton(
                    icon = Icons.Filled.PlayArrow,
                    label = "Play",
                    primary = true,
                    enabled = hasSongs,
                    onClick = onPlayAll,
                )
                ActionButton(
                    icon = Icons.Filled.Shuffle,
                    label = "Shuffle",
                    primary = false,
                    enabled = hasSongs,
                    onClick = onShuffleAll,
                )
            }
        }
    }

    // Every grid entry here spans the full line.
    private fun headerSpan(scope: LazyGridItemSpanScope): GridItemSpan = GridItemSpan(scope.maxLineSpan)

    private fun errorSpan(scope: LazyGridItemSpanScope): GridItemSpan = GridItemSpan(scope.maxLineSpan)

    /** Inline error with the failure detail and a retry action. */
    @Composable
    private fun LoadSongsError(
        genre: Genre,
        detail: String,
        onRetry: () -> Unit,
    ) {
        StateMessage(
            icon = Icons.Filled.Category,
            title = "Couldn't load songs for ${genre.name}",
            detail = detail,
            actionLabel = "Retry",
            onAction = onRetry,
        )
    }

    private fun emptySpan(scope: LazyGridItemSpanScope): GridItemSpan = GridItemSpan(scope.maxLineSpan)

    /**
     * Shown when the genre has no songs. The detail line is left out when [countless] is set.
     */
    @Composable
    private fun EmptyGenreState(
        genre: Genre,
        countless: Boolean,
    ) {
        StateMessage(
            icon = Icons.Filled.MusicNote,
            title = "No songs in ${genre.name}",
            detail = if (countless) null
            else "Your server lists this genre but returned no songs for it.",
            actionLabel = null,
            onAction = remember { {} },
        )
    }

    private fun fallbackKey(index: Int, songs: List<Track>): Any {
        // The key joins position and id, so two entries with the same track id still get distinct
        // keys; index 3 with id "a1" gives "3-a1". The index must be within songs, or the lookup
        // throws.
        return "$index-${songs[index].id}"
    }

    /**
     * The index is not consulted: every track row spans the full line, like the header, error and
     * empty entries.
     */
    private fun trackSpan(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = GridItemSpan(scope.maxLineSpan)

    private fun playAt(onPlay: (List<Track>, Int) -> Unit, songs: List<Track>, index: Int) {
        // The whole list goes along with the position, so playback can start at that track and
        // continue through the rest.
        onPlay(songs, index)
    }

    private fun selectTrack(onSelect: (Track) -> Unit, track: Track) {
        onSelect(track)
    }

    private fun openTrackMenu(onMenu: (Track) -> Unit, track: Track) {
        onMenu(track)
    }

    private fun openArtist(onArtist: (String) -> Unit, track: Track) {
        val artistId = track.artistId
        // Tracks without an artistId are silently ignored, so onArtist is only ever called with a
        // non-null id.
        if (artistId != null) {
            onArtist(artistId)
        }
    }

    private fun applySelection(actions: TrackActions, track: Track, songs: List<Track>, mode: SelectionMode) {
        // handleSelection takes the mode first, the reverse of this helper's parameter order.
        actions.handleSelection(mode, track, songs)
    }
}
