package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Genre
import app.renlevo.android.model.SortMode2
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.onPress

/**
 * Genre header: an optional back link, then one row with the title, right-aligned tabs, play,
 * sort, filter and shuffle. Passing null for an optional callback hides its control.
 */
@Composable
internal fun genreHeader(
    genre: Genre,
    onBack: (() -> Unit)?,
    selectedTab: Boolean,
    onTabSelected: ((Boolean) -> Unit)?,
    query: String,
    onQueryChange: (String) -> Unit,
    showShuffle: Boolean,
    onShuffle: () -> Unit,
    onPlay: () -> Unit,
    sortMode: SortMode2? = null,
    onSortChange: ((SortMode2) -> Unit)? = null,
    sortEnabled: Boolean = true
) {
    val colors = DesktopThemeColors.getColors()

    Column(
        modifier = Modifier.padding(bottom = Dimens.Spacing.large),
        verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.medium)
    ) {
        // The whole row, icon and text together, is the press target, so the label widens the
        // clickable area.
        if (onBack != null) {
            Row(
                modifier = Modifier.onPress(onBack).padding(vertical = Dimens.Spacing.medium),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.medium)
            ) {
                Icon(
                    imageVector = Icons.Filled.ArrowBack,
                    contentDescription = "Back",
                    modifier = Modifier.size(16.dp),
                    tint = colors.textSecondary
                )
                Text(
                    text = "Back",
                    style = AppTypography.Typography.label,
                    color = colors.textSecondary
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.large)
        ) {
            // Kept to a single line with an ellipsis so the header row never grows taller for long
            // genre names.
            Text(
                text = genre.name,
                style = AppTypography.Typography.title,
                color = colors.textPrimary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )

            // This weighted box takes the free width, which pushes every control after it to the
            // row's end.
            Box(modifier = Modifier.weight(1f).padding(start = Dimens.Spacing.tiny))

            // Two-option segmented control for the genre tabs.
            if (onTabSelected != null) {
                // The tab state is a Boolean, so the two items are false and true and ::tabLabel
                // names each. When onTabSelected is null, selectedTab has no effect.
                SegmentedControl(
                    options = listOf(false, true),
                    selected = selectedTab,
                    label = ::tabLabel,
                    onSelect = onTabSelected,
                )
            }

            // Songs button
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(AppShapes.Shapes.medium))
                    .onPress(onPlay)
                    .padding(horizontal = Dimens.Spacing.small, vertical = 4.dp)
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.medium)
                ) {
                    // The icon has no content description because the "Songs" text beside it
                    // already labels the button.
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.QueueMusic,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = colors.textSecondary
                    )
                    Text(
                        text = "Songs",
                        style = AppTypography.Typography.body,
                        color = colors.textSecondary
                    )
                }
            }

            // Sort menu, shown only when both a sort mode and a handler are given.
            if (sortMode != null && onSortChange != null) {
                AlbumsScene.scopedAlbumSortMenu(
                    sortMode,
                    sortEnabled,
                    onSortChange,
                )
            }

            // The filter field is always shown at a fixed 200.dp width, so it does not shift as
            // the query changes.
            FilterField(query, onQueryChange, "Filter…", width = 200.dp)

            if (showShuffle) {
                libraryActionButton(
                    Icons.Filled.Shuffle,
                    "Shuffle",
                    onShuffle,
                    true,
                )
            }
        }
    }
}

// Section label: artists or albums.
private fun tabLabel(showArtists: Boolean): String = if (showArtists) "Artists" else "Albums"
