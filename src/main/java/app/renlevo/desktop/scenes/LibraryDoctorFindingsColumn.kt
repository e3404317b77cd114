/*
 * Renders the Library Doctor findings for one check as a Compose column. Findings, skipped entries
 * and the ignored count come from the API state and are cached per state and check. When there are
 * no findings and no skipped entries, a short note replaces the list. Otherwise a lazy list is
 * filled by buildFindingsList, and a launched effect scrolls it to the focused album.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import app.renlevo.android.model.librarydoctor.LibraryDoctorCheck
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopTheme
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.librarydoctor.LibraryDoctorState
import java.nio.file.Path

// Lists the findings for the selected check and scrolls to the focused album.
// A check without findings shows a "no albums" note plus the ignored-findings note.
@Composable
internal fun FindingsColumn(
    libraryState: LibraryDoctorState,
    apiState: app.renlevo.android.api.librarydoctor.LibraryDoctorState,
    check: LibraryDoctorCheck,
    focusedAlbumId: String?,
    isDryRunEnabled: Boolean,
    artworkImage: @Composable (albumId: String, size: Modifier) -> Unit,
    onRequestFix: (String) -> Unit,
    onRequestDelete: (String) -> Unit,
    modelDir: () -> Path?,
) {
    val colors = DesktopTheme.colors
    // Each remember block is keyed on both apiState and check, so these lookups run again only
    // when either one changes, not on every recomposition.
    val findings = remember(apiState, check) { apiState.findingsForCheck(check) }
    val skippedCount = remember(apiState, check) { apiState.getSkippedFindingsForCheck(check) }
    val ignoredCount = remember(apiState, check) { apiState.countIgnoredFindings(check) }

    // The note appears only when both collections are empty, so a check with skipped entries but
    // no findings still gets the list.
    if (findings.isEmpty() && skippedCount.isEmpty()) {
        // Nothing to list: say so, followed by the ignored-findings note.
        Column(
            verticalArrangement = Arrangement.spacedBy(Spacing.small),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "No albums with this problem.",
                color = colors.textSecondary,
                style = AppTypography.body,
            )
            ignoredNote(ignoredCount, libraryState::openOptions)
        }
        // Returning here means the list state and the scroll effect below are never set up in the
        // empty case.
        return
    }

    val listState = rememberLazyListState()
    // Scroll the finding that contains the focused album into view.
    LaunchedEffect(focusedAlbumId, check) {
        if (focusedAlbumId == null) return@LaunchedEffect
        // The effect restarts only when the focused album or the check changes. With a null id or
        // no finding that contains the album, nothing scrolls.
        val index = findings.indexOfFirst { focusedAlbumId in it.albumIds }
        // The list item index is offset by two from the finding's position, so the first finding
        // (index 0) scrolls to item 2.
        if (index >= 0) listState.scrollToItem(index + 2)
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("libraryDoctorFindings"),
        state = listState,
        contentPadding = PaddingValues(bottom = Spacing.extraLarge),
        verticalArrangement = Arrangement.spacedBy(Spacing.medium),
    ) {
        // Runs inside the LazyColumn's item scope and passes the cached findings, counts and
        // callbacks on unchanged.
        buildFindingsList(
            check, findings, skippedCount, ignoredCount, focusedAlbumId,
            libraryState, artworkImage, onRequestFix, onRequestDelete,
            isDryRunEnabled, modelDir, colors
        )
    }
}
