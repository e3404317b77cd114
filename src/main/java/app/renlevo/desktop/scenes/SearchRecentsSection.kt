/*
 * Builds parts of a search scene as Compose content: a full-width card of recent searches, helpers
 * that wrap any content as one grid or list item, and a clickable tile with an icon, a title and
 * an optional subtitle. The grid extension recentsSection places the composable overload inside an
 * item spanning maxLineSpan, so the card fills a whole grid row. Colors come from
 * DesktopThemeColors.colors and text styles from MaterialTheme typography. No state is kept here;
 * clicks and removals leave through the caller's lambdas as the exact search string.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import app.renlevo.android.model.Album
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import app.renlevo.android.model.DetailLevel
import app.renlevo.android.model.StreamingService
import app.renlevo.desktop.DesktopThemeColors

/**
 * Adds the recent searches to a lazy grid as a single item, not one item per search.
 */
internal fun LazyGridScope.recentsSection(
    recentSearches: List<String>,
    onRecentSearchClick: (String) -> Unit,
    onRemoveRecentSearch: (String) -> Unit,
) {
    // maxLineSpan makes the item cover every column, so a four-column grid gives it all four
    // cells.
    item(span = { GridItemSpan(maxLineSpan) }) {
        // this is the item's LazyGridItemScope; the extra scope argument makes the call resolve to
        // the composable overload below instead of recursing into this extension.
        recentsSection(recentSearches, onRecentSearchClick, onRemoveRecentSearch, this)
    }
}

/** The recent searches' card: a row each, in list order, in one rounded, elevated box (in a grid item of [scope]). */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun recentsSection(
    recentSearches: List<String>,
    onRecentSearchClick: (String) -> Unit,
    onRemoveRecentSearch: (String) -> Unit,
    scope: LazyGridItemScope,
) {
    val colors = DesktopThemeColors.colors
    // clip comes before background so the elevated color is drawn inside the rounded shape; the
    // other order would paint square corners.
    Column(
        modifier = Modifier.fillMaxWidth().clip(shape = RoundedCornerShape(size = ItemGap)).background(
            color = colors.elevated
        ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Each lambda captures its own item, so callbacks get that row's string. Duplicate strings
        // give separate rows that report the same value, and an empty list gives an empty column.
        for (item in recentSearches) {
            RecentRow(
                text = item,
                onClick = { onRecentSearchClick(item) },
                onForget = { onRemoveRecentSearch(item) },
            )
        }
    }
}

/**
 * Wraps arbitrary content as one grid item spanning the full row, the same way the recents card is
 * placed.
 */
private fun LazyGridScope.sceneStateItem(
    content: @Composable () -> Unit
) {
    item(span = { GridItemSpan(maxLineSpan) }) {
        content()
    }
}

/**
 * List counterpart of the grid helper; list items have no span, so the content is added as a plain
 * item.
 */
private fun LazyListScope.sceneStateItem(
    content: @Composable () -> Unit
) {
    item {
        content()
    }
}

/**
 * The whole column is one click target for onClick, with the icon above the title and subtitle.
 */
@Composable
private fun SceneGlyphTile(
    icon: ImageVector,
    label: String,
    centered: Boolean,
    onClick: () -> Unit,
    subtitle: String?,
    onPlay: () -> Unit,
    playLabel: String,
    iconDescription: String,
    artwork: @Composable BoxScope.(Modifier) -> Unit,
    service: StreamingService,
    detailLevel: DetailLevel,
    album: Album?,
) {
    val colors = DesktopThemeColors.colors
    val titleStyle = MaterialTheme.typography.titleSmall
    val subtitleStyle = MaterialTheme.typography.bodySmall
    Column(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)
    ) {
        Icon(
            imageVector = icon,
            contentDescription = iconDescription,
        )
        Column(
            modifier = Modifier.fillMaxWidth()
        ) {
            // With an album, the title comes from annotate and label is ignored; with no album,
            // label is shown as plain text.
            val annotatedTitle = album?.let {
                annotate(it, subtitleStyle.fontSize, colors.textPrimary, titleStyle.fontSize)
            } ?: AnnotatedString(label)
            // detailLevel.height caps the lines, and longer text ends in an ellipsis; centered
            // switches both texts between center and start alignment.
            Text(
                text = annotatedTitle,
                modifier = Modifier.fillMaxWidth(),
                color = colors.textPrimary,
                maxLines = detailLevel.height,
                overflow = TextOverflow.Ellipsis,
                textAlign = if (centered) TextAlign.Center else TextAlign.Start,
                style = titleStyle
            )
            // A null or blank subtitle, such as one made only of spaces, adds no Text at all, so
            // no empty line is left under the title.
            subtitle?.takeIf { it.isNotBlank() }?.let { normalizedSubtitle ->
                Text(
                    text = normalizedSubtitle,
                    modifier = Modifier.fillMaxWidth(),
                    color = colors.textSecondary,
                    maxLines = detailLevel.height,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = if (centered) TextAlign.Center else TextAlign.Start,
                    style = subtitleStyle
                )
            }
        }
    }
}

/** An album's title, then its year in the smaller subtitle size. */
internal fun annotate(album: Album, subtitleSize: TextUnit, color: Color, titleSize: TextUnit): AnnotatedString = buildAnnotatedString {
    // The name uses the title size and the given color.
    withStyle(SpanStyle(fontSize = titleSize, color = color)) { append(album.name) }
    // A null year leaves only the name. Otherwise the year follows two spaces, in the subtitle
    // size at 70% of the color's alpha, so "Blue" with a year reads "Blue", two spaces, then the
    // year.
    album.year?.let { year -> withStyle(SpanStyle(fontSize = subtitleSize, color = color.copy(alpha = 0.7f))) { append("  $year") } }
}
