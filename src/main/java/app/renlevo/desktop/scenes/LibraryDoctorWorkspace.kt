/*
 * Lays out the Library Doctor screen for one LibraryDoctorState. It collects the check, UI, store
 * root and write-gate flows, and starts the first check once a scope appears. It then shows either
 * the options page, the introduction text, or the issue list beside a single pane. The review
 * sheet and the history sheet are drawn last inside the outer Box, so they sit over the rest.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.android.model.librarydoctor.LibraryDoctorCheck
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.librarydoctor.LibraryDoctorController
import app.renlevo.desktop.librarydoctor.LibraryDoctorState
import app.renlevo.desktop.librarydoctor.PlatformGate
import java.nio.file.Path

@Composable
fun LibraryDoctorWorkspace(
    renlevoState: LibraryDoctorState,
    renderCover: @Composable (albumId: String, modifier: Modifier) -> Unit,
    onSelect: (albumId: String) -> Unit,
    onSkip: (albumId: String) -> Unit,
    pickFolder: () -> Path?,
    modifier: Modifier = Modifier,
    active: Boolean = true,
) {
    val colors = DesktopThemeColors.colors
    // Four flows are collected here, and any change in them recomposes the whole workspace.
    val apiState by renlevoState.check.state.collectAsState()
    val state by renlevoState.uiState.collectAsState()
    val notice by renlevoState.store.rootState.collectAsState()
    val writeGate by renlevoState.writeGate.sheet.collectAsState()
    // The scope key is the effect's key, so the effect reruns only when the scope changes, not on
    // each new report or checking flag.
    val serverUrl = apiState.scopeKey

    // Each scope's first check runs automatically once its scope is known,
    // unless nothing has been checked yet and a stop request is pending.
    LaunchedEffect(serverUrl) {
        // An inactive workspace starts no check. Since active is not a key, turning it on later
        // does not rerun the effect for the same scope.
        if (!active) return@LaunchedEffect
        // The values read here are the ones from the composition that launched the effect.
        if (apiState.scopeKey != null && apiState.report == null && !apiState.isChecking && !renlevoState.stopCheck()) {
            renlevoState.refresh()
        }
    }

    // While the options are open, the options page replaces the whole workspace.
    if (state.showsOptions) {
        LibraryDoctorOptionsPage(
            renlevoState = renlevoState,
            pickFolder = pickFolder,
            onBack = renlevoState::closeOptions,
            modifier = modifier,
        )
        // Returning here also leaves out the review and history sheets while the options are open.
        return
    }

    Box(
        modifier = modifier.fillMaxSize().background(colors.canvas),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier =
                Modifier.fillMaxSize()
                    .padding(
                        start = Dimens.paddingXLarge,
                        top = Dimens.paddingLarge,
                        end = Dimens.paddingXLarge,
                    ).testTag("libraryDoctorWorkspace"),
            verticalArrangement = Arrangement.spacedBy(Dimens.paddingLarge),
        ) {
            Header(renlevoState, apiState)

            // The folder switch sits above the split once a report exists and the
            // store is available without a notice.
            if (apiState.report != null && notice == null && PlatformGate.isEnabled()) {
                // The notice's action uses the same folder picker that is passed to the panes.
                LibraryDoctorScene.FolderNotice { applyPickedRoot(pickFolder, renlevoState) }
            }

            // VerifyRuns is a member extension of LibraryDoctorActions, so it needs that object as
            // the receiver through with.
            with(LibraryDoctorActions) { renlevoState.VerifyRuns() }
            apiState.lastError?.let { LibraryDoctorScene.WarnLine(it) }

            if (apiState.report == null) {
                // Without a report, the introduction shows unless a check is running.
                if (!apiState.isChecking) {
                    Text(
                        text =
                            "Library Doctor looks for the tag problems that make Navidrome show " +
                                "one record as several albums, and for missing covers, track " +
                                "numbers and damaged text. It only reads your server.",
                        modifier = Modifier.widthIn(max = 560.dp),
                        color = colors.textSecondary,
                        style = AppTypography.body,
                    )
                }
            } else {
                Row(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(Dimens.paddingXLarge),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Only the issue list gets the filtered copy. The stored report is left as it
                    // is, and the findings pane receives apiState instead of this copy.
                    LibraryDoctorActions.IssuesColumn(
                        state = renlevoState,
                        // A skipped finding is out of its check's count until Undo Skip.
                        doctor = apiState.report!!.let { report -> report.copy(findings = report.findings.filter { it.id !in apiState.skipped }) },
                        selectedCheck = state.selectedCheck,
                        lyricsSelected = state.showsLyrics,
                        artistImagesSelected = state.showsArtistImages,
                        modifier = Modifier.width(240.dp).fillMaxHeight(),
                    )
                    // Exactly one pane draws at a time: lyrics, artist images, or the
                    // findings of the selected check.
                    Box(
                        modifier = Modifier.weight(1f).fillMaxHeight().testTag("libraryDoctorPane"),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Lyrics are tested first, so if both flags were set the lyrics pane would
                        // win.
                        when {
                            // notice != null tells each pane whether the store currently carries a
                            // root notice.
                            state.showsLyrics -> LibraryDoctorScene.LyricsColumn(renlevoState, notice != null, pickFolder)
                            state.showsArtistImages -> LibraryDoctorArtistImagesColumn(renlevoState, notice != null, pickFolder, onSkip)
                            else ->
                                FindingsColumn(
                                    renlevoState, apiState, state.selectedCheck, state.focusedAlbumId, notice != null,
                                    renderCover, onSelect, onSkip, pickFolder,
                                )
                        }
                    }
                }
            }
        }

        // The review sheet and the history sheet draw over the workspace.
        if (writeGate.phase != LibraryDoctorController.Phase.Idle) {
            // Any phase other than Idle keeps the review sheet drawn over the workspace.
            LibraryDoctorReviewSheet(renlevoState)
        }

        // Drawn after the review sheet, so the history sheet lies on top when both are showing.
        if (state.showsHistory) LibraryDoctorRestoreSheet(renlevoState) { closeWriteHistory(renlevoState) }
    }
}
