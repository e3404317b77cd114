package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Genre
import app.renlevo.android.model.SortMode2
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.primaryButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** An icon, a title and an optional body and action, centred in a full-width column. */
@Composable
private fun StateMessage(
    icon: ImageVector,
    title: String,
    body: String?,
    actionLabel: String?,
    onAction: () -> Unit,
) {
    val colors = DesktopThemeColors.current
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = Dimens.stateVertical),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Dimens.micro),
    ) {
        // The icon is decorative; the title beside it carries the meaning.
        Icon(icon, contentDescription = null, modifier = Modifier.size(28.dp), tint = colors.textTertiary)
        Text(title, color = colors.textPrimary, style = AppTypography.rowTitle())
        if (body != null) {
            Text(body, color = colors.textSecondary, style = AppTypography.caption())
        }
        // Without a label the button is left out entirely and onAction is never used.
        if (actionLabel != null) {
            Box(modifier = Modifier.padding(top = Dimens.micro)) {
                primaryButton(actionLabel, onAction)
            }
        }
    }
}

private fun getQuery(queryState: MutableState<String>): String = queryState.value
private fun setQuery(queryState: MutableState<String>, value: String) {
    queryState.value = value
}

/**
 * Spanning maxLineSpan makes the item fill a whole row whatever the current column count.
 */
private fun fullLineSpan(scope: LazyGridItemSpanScope) = GridItemSpan(scope.maxLineSpan)

private fun onQueryChanged(queryState: MutableState<String>, query: String) { setQuery(queryState, query) }

private fun scrollToIndex(scope: CoroutineScope, gridState: LazyGridState, targetIndex: Int) {
    // animateScrollToItem suspends, so it runs in a coroutine launched in scope; each call starts
    // another one.
    scope.launch { gridState.animateScrollToItem(targetIndex) }
}

/** Header item of the genre grid: the genre header wired to the filter query and the contributor jump. */
@Composable
private fun LazyGridItemScope.GenreDetailSection(
    artists: List<MusicLibraryClient.Artist>,
    albums: List<MusicLibraryClient.Album>,
    sort: SortMode2?,
    error: Boolean,
    genre: Genre,
    onBackOccurred: () -> Unit,
    loading: Boolean,
    onArtistOccurred: (MusicLibraryClient.Artist) -> Unit,
    onAlbumOccurred: () -> Unit,
    scope: CoroutineScope,
    gridState: LazyGridState,
    onContributorOccurred: Int,
    onSortOccurred: (SortMode2) -> Unit,
    queryState: MutableState<String>,
) {
    val query = getQuery(queryState)
    // Counts as loaded as soon as either list has an entry, even if the other is still empty.
    val loaded = artists.isNotEmpty() || albums.isNotEmpty()
    // The sort is only offered once albums have finished loading.
    val parkedSort = if (loading || albums.isEmpty()) null else sort

    // Held across recompositions so genreHeader receives the same lambda each time; it writes the
    // new text into queryState.
    val onQuery: (String) -> Unit = remember { { query -> onQueryChanged(queryState, query) } }
    // Keyed on scope, gridState and the target index so the jump always scrolls to the current
    // onContributorOccurred item rather than one captured earlier.
    val onContributorJump: () -> Unit = remember(scope, gridState, onContributorOccurred) { { scrollToIndex(scope, gridState, onContributorOccurred) } }

    // The last argument is the inverse of error, so it is false whenever loading failed.
    genreHeader(
        genre,
        onBackOccurred,
        loading,
        onArtistOccurred,
        query,
        onQuery,
        loaded,
        onAlbumOccurred,
        onContributorJump,
        parkedSort,
        onSortOccurred,
        !error,
    )
}

private fun headerSpan(scope: LazyGridItemSpanScope) = GridItemSpan(scope.maxLineSpan)

@Composable
private fun EmptyStateMessage(
    loading: Boolean,
    byTagValue: Boolean,
    error: Boolean,
    colors: DesktopColors,
    scope: LazyGridItemScope,
) {
    // Order matters: loading wins over error, and each tag-value case is checked before its genre
    // counterpart, so loading with error and byTagValue both true still shows the tag-value
    // collecting message.
    val message = when {
        loading && byTagValue -> "Collecting the artists of this tag value."
        loading -> "Collecting the artists in this genre."
        error && byTagValue -> "Your server could not be reached."
        byTagValue -> "No album with this tag value carries an artist credit."
        error -> "Couldn't reach your server to collect the artists in this genre."
        else -> "Nothing in this genre carries an artist credit."
    }

    Text(
        text = message,
        modifier = Modifier.padding(bottom = Dimens.small),
        color = colors.textSecondary,
        style = AppTypography.caption(),
    )
}

private fun footerSpan(scope: LazyGridItemSpanScope) = GridItemSpan(scope.maxLineSpan)
