package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Artist
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.tileClickable

/**
 * The Artists scene: every artist of the library in name order, with a filter; a click opens the
 * artist's page ([onArtistClick]), the play button plays all of the artist's songs ([onArtistPlay]).
 */
@Composable
fun ArtistsScene(
    artists: List<Artist>,
    isLoading: Boolean,
    onArtistClick: (Artist) -> Unit,
    onArtistPlay: (Artist) -> Unit,
    title: String = "Artists",
) {
    val colors = DesktopThemeColors.colors
    var filter by remember { mutableStateOf("") }
    val shown = remember(artists, filter) {
        artists.filter { filter.isBlank() || it.name.contains(filter.trim(), ignoreCase = true) }
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.sortName ?: it.name })
    }
    val listState = rememberLazyListState()
    Box(Modifier.fillMaxSize().background(colors.canvas)) {
        LazyColumn(state = listState, contentPadding = PaddingValues(Dimens.medium), modifier = Modifier.fillMaxSize()) {
            item {
                Row(Modifier.fillMaxWidth().padding(bottom = Dimens.small), verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(title, style = AppTypography.titleLarge, color = colors.textPrimary)
                    FilterField(filter, { filter = it }, "Filter artists…")
                }
            }
            if (shown.isEmpty()) {
                item {
                    if (isLoading) EmptyStateView()
                    else Text(if (artists.isEmpty()) "No artists" else "No artists match \"$filter\"",
                        color = colors.textTertiary, style = AppTypography.bodyMedium, modifier = Modifier.padding(Dimens.large))
                }
            }
            items(shown, key = { it.id }) { artist -> ArtistRow(artist, { onArtistClick(artist) }, { onArtistPlay(artist) }) }
        }
        AutoHideScrollbar(this, listState)
    }
}

@Composable
private fun ArtistRow(artist: Artist, onClick: () -> Unit, onPlay: () -> Unit) {
    val colors = DesktopThemeColors.colors
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(AppShapes.medium)).tileClickable(onClick)
            .padding(horizontal = Dimens.small, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.medium),
    ) {
        Box(Modifier.size(36.dp).clip(CircleShape).background(colors.elevated), contentAlignment = Alignment.Center) {
            Text(artist.name.take(1).uppercase(), color = colors.textSecondary, style = AppTypography.bodyMedium)
        }
        Column(Modifier.weight(1f)) {
            Text(artist.name, color = colors.textPrimary, style = AppTypography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            artist.albumCount?.let {
                Spacer(Modifier.height(2.dp))
                Text(GenreUtils.albumCountLabel(it).orEmpty(), color = colors.textTertiary, style = AppTypography.bodySmall)
            }
        }
        Text("Play", color = colors.accentSolid, style = AppTypography.bodySmall, modifier = Modifier.tileClickable(onPlay).padding(Dimens.xSmall))
    }
}
