/*
 * Holds the fixed composable content for the search scene: prompts shown before a query,
 * empty-result boxes for the library and for downloads, a one-row notice that search covers
 * downloads only, grid section headers, and tile icons. The full-size states go through StateBox
 * with the same stateBoxStyle. The header and notice lambdas take a LazyGridItemScope receiver so
 * they can be handed to a lazy grid as item content. The icon lambdas discard their String
 * argument and pass only the modifier to AlbumCardIcon.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens

/**
 * Composable lambdas used by `SearchScene`, hoisted into a singleton so they are created once:
 * empty states, the offline-search notice, section headers and tile placeholder icons.
 */
internal object SearchSceneFixedContent {
    val librarySearchPrompt: @Composable () -> Unit =
        @Composable {
        StateBox(
            Icons.Filled.Search,
            "Search your library",
            "Find artists, albums, songs, and playlists.",
            stateBoxStyle,
        )
}

    /**
     * Draws the same content as noResultsCard.
     */
    val noResultsText: @Composable () -> Unit =
        @Composable {
        StateBox(Icons.Filled.SearchOff, "No results", "", stateBoxStyle)
}

    val noResultsCard: @Composable () -> Unit =
        @Composable {
        StateBox(Icons.Filled.SearchOff, "No results", "", stateBoxStyle)
}

    /**
     * The LazyGridItemScope receiver is unused in the body and only matches the grid's item
     * content type.
     */
    val downloadSearchNotice: @Composable LazyGridItemScope.() -> Unit =
        @Composable {
            // Colors are read when the lambda composes, not when the object is created.
            val colors = DesktopThemeColors.colors
            Row(
                Modifier.fillMaxWidth().padding(top = Dimens.Spacing.medium),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The null description marks the icon as decorative, because the text beside it
                // carries the meaning.
                Icon(Icons.Filled.CloudOff, contentDescription = null, modifier = Modifier.size(14.dp), tint = colors.resolvedAccentSolid)
                Text("Searching downloads only", color = colors.textSecondary, style = AppTypography.Typography.bodySmall)
            }
        }

    /**
     * The offline counterpart of librarySearchPrompt, with the same icon and style but offline
     * wording.
     */
    val offlineSearchPrompt: @Composable () -> Unit =
        @Composable {
        StateBox(
            Icons.Filled.Search,
            "Search your downloads",
            "Offline Mode is on, so search covers downloaded songs only.",
            stateBoxStyle,
        )
}

    val noDownloadMatches: @Composable () -> Unit =
        @Composable {
        StateBox(Icons.Filled.SearchOff, "No downloaded matches", "Turn off Offline Mode to search your full library.", stateBoxStyle)
}

    /**
     * Like lyricsLabel, this wraps SceneSectionHeader so it can be placed as a grid item.
     */
    val songsLabel: @Composable LazyGridItemScope.() -> Unit =
        @Composable { SceneSectionHeader("Songs") }

    /**
     * The String argument is ignored, so every tile gets the same note icon at the caller's
     * modifier.
     */
    val musicNoteIcon: @Composable (String, Modifier) -> Unit =
        @Composable { _, modifier -> AlbumCardIcon(Icons.Filled.MusicNote, modifier) }

    val albumIcon: @Composable (String, Modifier) -> Unit =
        @Composable { _, modifier -> AlbumCardIcon(Icons.Filled.Album, modifier) }

    val lyricsLabel: @Composable LazyGridItemScope.() -> Unit =
        @Composable { SceneSectionHeader("Found in lyrics") }

    /**
     * Draws the same content as musicNoteIcon.
     */
    val musicNotePlaceholder: @Composable (String, Modifier) -> Unit =
        @Composable { _, modifier -> AlbumCardIcon(Icons.Filled.MusicNote, modifier) }
}
