package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.CustomHomeRow
import app.renlevo.android.model.Playlist
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.onPress

// One entry of the custom rows list: name, summary and the move up / move down / delete actions.
// Pressing the entry puts the row into the editing state.
@Composable
private fun RowItem(
    row: CustomHomeRow,
    index: Int,
    rows: List<CustomHomeRow>,
    onUpdate: (List<CustomHomeRow>) -> Unit,
    editing: MutableState<CustomHomeRow?>,
    ratingFilterKey: String,
    playlists: List<Playlist>,
    colors: DesktopColors,
) {
    val rowMod = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(AppShapes.lg))
        .onPress { editing.value = row }
        .padding(vertical = 6.dp)
    Row(
        modifier = rowMod,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.sm),
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = row.name.ifEmpty { "Untitled row" },
                color = colors.textPrimary,
                style = AppTypography.h1,
            )
            Text(
                text = rowSummary(row, playlists, ratingFilterKey),
                color = colors.textTertiary,
                style = AppTypography.caption,
            )
        }
        rowAction(
            icon = Icons.Filled.KeyboardArrowUp,
            contentDescription = "Move up",
            enabled = index > 0,
            onClick = { onUpdate(rows.toMutableList().apply { add(index - 1, removeAt(index)) }) },
        )
        rowAction(
            icon = Icons.Filled.KeyboardArrowDown,
            contentDescription = "Move down",
            enabled = index < rows.lastIndex,
            onClick = { onUpdate(rows.toMutableList().apply { add(index + 1, removeAt(index)) }) },
        )
        rowAction(
            icon = Icons.Filled.DeleteOutline,
            contentDescription = "Delete",
            onClick = { onUpdate(rows - row) },
        )
    }
}

// Starts editing a fresh, empty manual row.
private fun startNewRow(editing: MutableState<CustomHomeRow?>) {
    // An empty name is listed as "Untitled row" until one is entered.
    editing.value = CustomHomeRow(name = "", fill = CustomHomeRow.Fill.Manual(emptyList()))
}

@Composable
private fun rowAction(
    icon: ImageVector,
    contentDescription: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(Dimens.iconStandard)
            .background(Color.Transparent, CircleShape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            tint = if (enabled) Color.White else Color.White.copy(alpha = 0.3f),
            modifier = Modifier.size(20.dp),
        )
    }
}

fun rowSummary(row: CustomHomeRow, playlists: List<Playlist>, ratingFilterKey: String): String {
    // This when is an expression with no else, so every Fill subtype needs its own branch here.
    val fill = when (val f = row.fill) {
        is CustomHomeRow.Fill.Manual -> "${f.items.size} item(s)"
        is CustomHomeRow.Fill.Smart -> {
            // listOfNotNull drops unset filters, and the rest keep this fixed order.
            val parts = listOfNotNull(
                if (f.artistFilter.isNullOrEmpty()) null else "artist",
                if (f.tagFilter.isNullOrEmpty()) null else "tag",
                if (f.yearMin != null || f.yearMax != null) "year" else null,
                if (f.minRating != null) "★${f.minRating}" else null,
                if (f.recentlyAddedDays != null) "added ≤${f.recentlyAddedDays}d" else null,
            )
            // For example, an artist filter with minRating 4 reads "smart · artist • ★4".
            if (parts.isEmpty()) "smart · no filters" else "smart · ${parts.joinToString(" • ")}"
        }
        is CustomHomeRow.Fill.MixSeed -> {
            val mix = f.mixType.ifEmpty { "?" }
            val seeds = f.seedSongIds.size
            // With zero seeds the mix is labelled as drawn from the whole library.
            val seedLabel = if (seeds == 0) "from your library" else "$seeds seed(s)"
            "$mix mix • $seedLabel"
        }
        is CustomHomeRow.Fill.Playlist -> {
            // Falls back to a generic label when the id matches no loaded playlist.
            val name = playlists.firstOrNull { it.id == f.playlistId }?.name ?: "playlist"
            "from $name"
        }
        is CustomHomeRow.Fill.TwoPlaylistsCombo -> {
            val nameA = playlists.firstOrNull { it.id == f.playlistIdA }?.name ?: "A"
            val nameB = playlists.firstOrNull { it.id == f.playlistIdB }?.name ?: "B"
            "Together: $nameA + $nameB"
        }
        is CustomHomeRow.Fill.Recommended -> {
            // A value of 1 per year is labelled "calendar"; 3 reads "recommended • 3 per year".
            if (f.songsPerYear != 1) "recommended • ${f.songsPerYear} per year" else "recommended • calendar"
        }
        is CustomHomeRow.Fill.ArtistYearCombo -> "ArtistYear • ${f.artistFilter} • ${f.yearFrom}–${f.yearTo}"
        is CustomHomeRow.Fill.ArtistDbMix -> "ArtistDbMix • ${f.artistFilter}"
    }
    return fill
}
