package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.renlevo.android.api.librarydoctor.ArtistImageState
import app.renlevo.android.api.librarydoctor.LibraryDoctorState
import app.renlevo.android.model.LyricsFlag
import app.renlevo.android.model.librarydoctor.LibraryDoctorCheck
import app.renlevo.android.model.librarydoctor.LibraryDoctorFinding
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopColors

object LibraryDoctorScene {
    @Composable
    private fun renderCheckCard(
        libraryState: app.renlevo.desktop.librarydoctor.LibraryDoctorState,
        apiState: LibraryDoctorState,
        check: LibraryDoctorCheck,
        enrichmentEnabled: Boolean,
        coverArtEnabled: Boolean,
        modifier: Modifier,
    ) {
        IssuesColumn(libraryState, apiState, check, enrichmentEnabled, coverArtEnabled, modifier)
    }

    @Composable
    private fun renderActionButton(
        label: String,
        count: Int?,
        color: Color,
        enabled: Boolean,
        onClick: () -> Unit,
        containerWidth: Int,
    ) {
        CheckRow(label, count, color, enabled, onClick, containerWidth)
    }

    private fun unwrapFindingSelection(state: State<ArtistImageState?>) = state.value

    @Composable
    private fun renderFixAllItem(
        libraryState: app.renlevo.desktop.librarydoctor.LibraryDoctorState,
        check: LibraryDoctorCheck,
        findings: List<LibraryDoctorFinding>,
        hasLastFm: Boolean,
        scope: LazyItemScope,
    ) {
        fixAllBar(libraryState, check, findings, hasLastFm)
    }

    @Composable
    private fun renderIgnoredItem(
        ignoredCount: Int,
        libraryState: app.renlevo.desktop.librarydoctor.LibraryDoctorState,
        scope: LazyItemScope,
    ) {
        ignoredNote(ignoredCount, libraryState::openOptions)
    }

    private fun findingKey(f: LibraryDoctorFinding) = f.id

    @Composable
    private fun renderSkippedHeading(
        colors: DesktopColors,
        scope: LazyItemScope,
    ) {
        Text(
            "Skipped",
            modifier = Modifier.padding(top = Dimens.spacingSmall),
            color = colors.textSecondary,
            style = AppTypography.sectionHeading,
        )
    }

    private fun skippedKey(f: LibraryDoctorFinding) = "skipped-${f.id}"

    // Fix-all bar and ignored note first, then the findings, then any skipped findings under a heading.
    private fun renderFindingsList(
        findings: List<LibraryDoctorFinding>,
        skipped: List<LibraryDoctorFinding>,
        libraryState: app.renlevo.desktop.librarydoctor.LibraryDoctorState,
        check: LibraryDoctorCheck,
        hasLastFm: Boolean,
        ignoredCount: Int,
        artistImageQuery: String,
        onFetchArtistImage: (Any?, Any?, Any?, Any?) -> Unit,
        onFindLyrics: (Any?) -> Unit,
        onShowLyricsFoundHere: (Any?) -> Unit,
        onDismiss: () -> Unit,
        colors: DesktopColors,
        scope: LazyListScope,
    ) {
        scope.item(key = "fix-all") {
            renderFixAllItem(
                libraryState,
                check,
                findings,
                hasLastFm,
                this,
            )
        }
        scope.item(key = "ignored") { renderIgnoredItem(ignoredCount, libraryState, this) }
        scope.items(findings, key = ::findingKey) { finding ->
            FindingRow(
                finding,
                libraryState,
                artistImageQuery,
                hasLastFm,
                onFetchArtistImage,
                onFindLyrics,
                onShowLyricsFoundHere,
                onDismiss,
            )
        }
        if (skipped.isNotEmpty()) {
            scope.item(key = "skipped-heading") {
                renderSkippedHeading(
                    colors,
                    this,
                )
            }
            scope.items(skipped, key = ::skippedKey) { finding ->
                SkippedFindingRow(finding, colors, libraryState)
            }
        }
    }

    @Composable
    private fun renderFindingItemWrapper(
        libraryState: app.renlevo.desktop.librarydoctor.LibraryDoctorState,
        apiState: LibraryDoctorState,
        check: LibraryDoctorCheck,
        artistImageQuery: String,
        hasLastFm: Boolean,
        onFetchArtistImage: (Any?, Any?, Any?, Any?) -> Unit,
        onFindLyrics: (Any?) -> Unit,
        onShowLyricsFoundHere: (Any?) -> Unit,
        onDismiss: () -> Unit,
    ) {
        FindingsColumn(
            libraryState,
            apiState,
            check,
            artistImageQuery,
            hasLastFm,
            onFetchArtistImage,
            onFindLyrics,
            onShowLyricsFoundHere,
            onDismiss,
        )
    }

    @Composable
    private fun renderFindingItem(
        libraryState: app.renlevo.desktop.librarydoctor.LibraryDoctorState,
        apiState: LibraryDoctorState,
        check: LibraryDoctorCheck,
        artistImageQuery: String,
        hasLastFm: Boolean,
        onFetchArtistImage: (Any?, Any?, Any?, Any?) -> Unit,
        onFindLyrics: (Any?) -> Unit,
        onShowLyricsFoundHere: (Any?) -> Unit,
        onDismiss: () -> Unit,
    ) {
        FindingsColumn(
            libraryState,
            apiState,
            check,
            artistImageQuery,
            hasLastFm,
            onFetchArtistImage,
            onFindLyrics,
            onShowLyricsFoundHere,
            onDismiss,
        )
    }

    @Composable
    private fun renderIgnoreAction(
        ignoredCount: Int,
        onIgnore: () -> Unit,
    ) {
        ignoredNote(ignoredCount, onIgnore)
    }

    @Composable
    private fun renderIgnoreActionWrapper(
        ignoredCount: Int,
        onIgnore: () -> Unit,
    ) {
        ignoredNote(ignoredCount, onIgnore)
    }

    private fun unwrapIgnoredSet(state: State<Set<String>>) = state.value

    private fun unwrapFlagList(state: State<List<LyricsFlag>>) = state.value
}
