/*
 * Shows a scrollable, filterable list of record labels and picks one body item after the header:
 * matching rows, a no-match message, an error with retry, a loading spinner, or fixed empty
 * content. The filter text is local state in RecordLabelsScene. The header's field writes it, and
 * the filtered list is recomputed from it. Each row reports its label name through onLabelClick.
 * RecordLabelsMessage lays out the centered icon, title, text and button used by the no-results
 * and error items.
 */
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Domain
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.renlevo.android.model.RecordLabelEntry
import app.renlevo.android.model.RecordLabelIndex
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.onPress
import app.renlevo.desktop.primaryButton

// LazyColumn + per-row keys so only rows entering/leaving the viewport
// compose and recycle.
private val MaxWidth: Dp = 720.dp

/**
 * A null labels list means nothing has loaded yet, while an empty list means it loaded with no
 * entries. Branches are tried in order, so loaded labels win over hasError. For example, labels =
 * emptyList() with hasError = true shows the error item, and labels = null with hasError = false
 * shows the spinner.
 */
@Composable
internal fun RecordLabelsScene(
    labels: List<RecordLabelEntry>?,
    hasError: Boolean,
    isDownloads: Boolean,
    onLabelClick: (String) -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = DesktopThemeColors.current()
    // The query lives only in this composition and is not keyed to labels, so it survives a
    // refreshed labels list.
    var query by remember { mutableStateOf("") }
    val all = labels.orEmpty()
    // Keyed on both the list and the query, so filtering reruns only when one of them changes, not
    // on every recomposition.
    val filtered =
        remember(all, query) {
            RecordLabelIndex.filterLabelEntries(all, query)
        }

    LazyColumn(
        modifier = modifier.fillMaxSize().background(colors.canvas),
        contentPadding =
            PaddingValues(
                start = Dimens.Spacing.edge,
                top = Dimens.Spacing.edge,
                end = Dimens.Spacing.edge,
                bottom = Dimens.Spacing.bottom,
            ),
        verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.gap),
    ) {
        // The header is always the first item, so the filter field stays reachable even when
        // nothing matches.
        item(key = "title") { RecordLabelsHeader(colors, all, query, onSearch = { query = it }) }
        // The no-match case needs labels but an empty filter result. An empty source list falls
        // through to the error, loading or empty branches instead.
        if (all.isNotEmpty() && filtered.isEmpty()) {
            item(key = "no-match") { NoResultsItem(query) }
        } else if (all.isNotEmpty()) {
            // Label names are the item keys, and LazyColumn requires keys to be unique within the
            // list. contentType null puts every row in one shared type.
            items(
                count = filtered.size,
                key = { filtered[it].name },
                contentType = { null },
            ) { index ->
                val label = filtered[index]
                RecordLabelRow(label = label, onClick = { onLabelClick(label.name) })
            }
        } else if (hasError) {
            // Reached only when there are no labels at all, so a failed refresh over existing data
            // keeps showing the rows.
            item(key = "error") { ErrorItem(onRetry) }
        } else if (labels == null) {
            item(key = "loading") { LoadingItem(colors) }
        } else if (isDownloads) {
            // `this` is the item's LazyItemScope, which is handed to the fixed-content builders.
            item(key = "empty-downloads") { RecordLabelsSceneFixedContent.downloadsEmptyContent(this) }
        } else {
            item(key = "empty") { RecordLabelsSceneFixedContent.emptyLabelsContent(this) }
        }
    }
}

/**
 * Singular only for exactly one: 1 gives "1 album", while 0 gives "0 albums" and 2 gives "2
 * albums".
 */
fun formatAlbumCount(count: Int): String =
    if (count == 1) {
        "1 album"
    } else {
        "$count albums"
    }

@Composable
private fun RecordLabelRow(
    label: RecordLabelEntry,
    onClick: () -> Unit,
) {
    val colors = DesktopThemeColors.current()
    // Modifier order matters here. widthIn before fillMaxWidth caps the fill at MaxWidth. clip
    // before background rounds the fill. onPress before padding makes the padded area clickable
    // too.
    Row(
        modifier =
            Modifier
                    .widthIn(max = MaxWidth)
                    .fillMaxWidth()
                    .testTag("record-label-row")
                    .clip(RoundedCornerShape(10.dp))
                    .background(colors.elevated)
                    .onPress(onClick = onClick).padding(horizontal = Dimens.Spacing.inner, vertical = Dimens.Spacing.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Filled.Domain,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = colors.resolvedAccentSolid,
        )
        Spacer(Modifier.width(Dimens.Spacing.gap))
        // weight(1f) gives the name the leftover width, so the count and chevron keep their space
        // and long names end in an ellipsis.
        Text(
            text = label.name,
            modifier = Modifier.weight(1f),
            color = colors.textPrimary,
            style = AppTypography.bodyStyle,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.width(Dimens.Spacing.gap))
        Text(
            text = formatAlbumCount(label.albumCount),
            color = colors.textSecondary,
            style = AppTypography.captionStyle,
            maxLines = 1,
        )
        Spacer(Modifier.width(Dimens.Spacing.small))
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = colors.textTertiary,
        )
    }
}

/**
 * The title and the button are each optional. The button appears only when actionLabel is
 * non-null, and onAction defaults to doing nothing.
 */
@Composable
internal fun RecordLabelsMessage(
    icon: ImageVector,
    title: String?,
    message: String,
    actionLabel: String? = null,
    onAction: () -> Unit = {},
) {
    val colors = DesktopThemeColors.current()
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = Dimens.Spacing.sectionGap),
        verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.gap),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(28.dp), tint = colors.textTertiary)
        if (title != null) {
            Text(
                text = title,
                color = colors.textPrimary,
                style = AppTypography.messageTitle,
            )
        }
        Text(
            text = message,
            modifier = Modifier.widthIn(max = 520.dp),
            color = colors.textSecondary,
            style = AppTypography.bodyStyle,
            textAlign = TextAlign.Center,
        )
        if (actionLabel != null) {
            // The top padding adds space above the button on top of the column's regular gap.
            Box(modifier = Modifier.padding(top = Dimens.Spacing.gap), contentAlignment = Alignment.TopStart) {
                primaryButton(actionLabel, onAction)
            }
        }
    }
}

/**
 * Fixed width of the header's filter field.
 */
private val SearchWidth: Dp = 220.dp

@Composable
private fun RecordLabelsHeader(
    colors: DesktopColors,
    list: List<RecordLabelEntry>,
    query: String,
    onSearch: (String) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = Dimens.Spacing.inner),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "Record Labels",
            color = colors.textPrimary,
            style = AppTypography.sectionTitle,
        )
        // The filter is shown only once labels exist, so the loading, error and empty states show
        // just the title.
        if (list.isNotEmpty()) {
            FilterField(
                value = query,
                onValueChange = onSearch,
                placeholder = "Filter record labels",
                width = SearchWidth,
            )
        }
    }
}

@Composable
private fun NoResultsItem(query: String) {
    // The title shows the query with surrounding spaces trimmed, so "  jazz " reads as "jazz".
    RecordLabelsMessage(
        icon = Icons.Filled.Search,
        title = "No Results for \"${query.trim()}\"",
        message = "Check the spelling or try a new search.",
    )
}

@Composable
private fun ErrorItem(onRetry: () -> Unit) {
    // A null title leaves only the message and the Retry button, which calls onRetry.
    RecordLabelsMessage(
        icon = Icons.Filled.Warning,
        title = null,
        message = "Couldn't load record labels. Check your connection.",
        actionLabel = "Retry",
        onAction = onRetry,
    )
}

@Composable
private fun LoadingItem(colors: DesktopColors) {
    // The spinner is centered across the full width, below the header.
    Box(
        modifier = Modifier.fillMaxWidth().padding(top = Dimens.Spacing.sectionGap),
        contentAlignment = Alignment.Center,
    ) { CircularProgressIndicator(color = colors.accentSolid) }
}
