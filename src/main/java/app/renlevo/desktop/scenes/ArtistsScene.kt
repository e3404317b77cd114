/*
 * Filters the library's artists by a case-insensitive match on the name and shows them, sorted, in
 * an adaptive grid. The first grid row spans the full width and holds the title and the filter
 * field. When nothing is shown, a second full-width row holds a spinner or a message. The grid and
 * its auto-hiding scrollbar share one LazyGridState, so the bar follows the grid's scrolling.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Artist
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens

/**
 * The Artists scene: every artist of the library in name order, with a filter, as the grid cells of
 * [ArtistGridItemContent]: a click opens the artist's page ([onArtistClick]), the play button plays all of the
 * artist's songs ([onArtistPlay]); the right-click menu also pins the artist to Home and opens its pages on
 * Last.fm, ListenBrainz and MusicBrainz ([onOpenExternal]).
 */
@Composable
fun ArtistsScene(
    artists: List<Artist>,
    isLoading: Boolean,
    onArtistClick: (Artist) -> Unit,
    onArtistPlay: (Artist) -> Unit,
    artwork: @Composable (String, Modifier) -> Unit,
    onOpenExternal: ((String) -> Unit)? = null,
    title: String = "Artists",
) {
    val colors = DesktopThemeColors.colors
    // The filter text is kept only in this composition and is never reported to the caller.
    var filter by remember { mutableStateOf("") }
    // The list is recomputed only when artists or filter changes. A blank filter keeps every
    // artist, and the filter is trimmed first, so " ab " matches "Abba". The sort uses sortName
    // when it is set and otherwise the name.
    val shown = remember(artists, filter) {
        artists.filter { filter.isBlank() || it.name.contains(filter.trim(), ignoreCase = true) }
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.sortName ?: it.name })
    }
    val cells = ArtistGridItemContent(shown, onArtistPlay, onArtistClick, null, { false }, onOpenExternal, artwork)
    val gridState = rememberLazyGridState()
    Box(Modifier.fillMaxSize().background(colors.canvas)) {
        LazyVerticalGrid(
            densityAdaptive(160.dp), Modifier.fillMaxSize(), gridState, PaddingValues(Dimens.medium),
            horizontalArrangement = Arrangement.spacedBy(Dimens.medium), verticalArrangement = Arrangement.spacedBy(Dimens.medium),
        ) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                Row(Modifier.fillMaxWidth().padding(bottom = Dimens.small), verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(title, style = AppTypography.titleLarge, color = colors.textPrimary)
                    FilterField(filter, { filter = it }, "Filter artists…")
                }
            }
            // While loading, the spinner replaces any message. Otherwise the message tells an
            // empty library apart from a filter that matches nothing, and it quotes the filter
            // untrimmed.
            if (shown.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    if (isLoading) LoadingSpinner()
                    else Text(if (artists.isEmpty()) "No artists" else "No artists match \"$filter\"",
                        color = colors.textTertiary, style = AppTypography.bodyMedium, modifier = Modifier.padding(Dimens.large))
                }
            }
            // The artist ids serve as item keys, so each id may appear only once in shown, because
            // lazy grids reject duplicate keys.
            items(shown.size, key = { shown[it].id }) { with(cells) { content(it) } }
        }
        // The scrollbar is drawn in the same Box, on top of the grid.
        AutoHideScrollbar(this, gridState)
    }
}
