/*
 * Shows the MusicBrainz lookup for one Library Doctor finding and turns a picked release into a
 * fix the user reviews. MusicBrainzSection reads this finding's search state from doctor.remote.
 * It draws a search button, a spinner while a search runs, and below them a warning, a no-match
 * caption or one row per release. The button starts doctor.remote.search in the section's
 * coroutine scope. Picking a release calls applyLookupResult, which plans the fix and passes its
 * rows to doctor.writeGate. The button clears statusMessage before each search, and
 * applyLookupResult sets it when no review can open.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.MutableState
import app.renlevo.android.model.librarydoctor.DoctorMessages
import app.renlevo.android.model.librarydoctor.LibraryDoctorFixPlan
import app.renlevo.android.model.librarydoctor.LibraryDoctorPlanner
import app.renlevo.android.model.librarydoctor.LibraryDoctorRelease
import app.renlevo.desktop.librarydoctor.LibraryDoctorController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.librarydoctor.LibraryDoctorFinding
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Tooltip
import app.renlevo.desktop.librarydoctor.LibraryDoctorChecker
import app.renlevo.desktop.librarydoctor.LibraryDoctorState
import app.renlevo.desktop.librarydoctor.ReleaseLookup

@Composable
internal fun MusicBrainzSection(
    doctor: LibraryDoctorState,
    finding: LibraryDoctorFinding,
    checked: LibraryDoctorChecker.Checked,
    onAction: (String) -> Unit,
) {
    val colors = DesktopThemeColors.getColors()
    // The remote state is a map keyed by finding id, so each card sees only its own search. A null
    // entry means no search has run for this finding yet.
    val searchState = doctor.remote.state.collectAsState().value[finding.id]
    // This scope belongs to the composable, so Compose cancels a search started from the button if
    // the section leaves composition.
    val scope = rememberCoroutineScope()
    // Status line for this finding; reset whenever another finding is shown.
    val statusMessage = remember(finding.id) { mutableStateOf<String?>(null) }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.rowGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Tooltip(
                text =
                    "Sends this album's name and artist to musicbrainz.org. " +
                        "Nothing is written without your review.",
            ) {
                renderMusicBrainzButton(searchState, statusMessage, scope, doctor, finding)
            }
            // The spinner sits beside the button only while searching, so the area below stays
            // empty during a search.
            if (searchState == ReleaseLookup.SearchState.Searching) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = colors.accentSolid,
                    strokeWidth = 2.dp,
                )
            }
        }

        // A null state and Searching both fall to the empty branch, so nothing shows below the
        // button until a search ends.
        when (searchState) {
            is ReleaseLookup.SearchState.Failed -> LibraryDoctorScene.WarnLine(searchState.message)
            is ReleaseLookup.SearchState.Results -> {
                // Empty Results differs from a null state: the search finished and matched
                // nothing, so a caption says so instead of leaving a blank.
                if (searchState.releases.isEmpty()) {
                    Text(
                        "musicbrainz.org knows no release by this name and artist.",
                        color = colors.textSecondary,
                        style = AppTypography.Typography.caption,
                    )
                }
                searchState.releases.forEach { release ->
                    val onClick =
                        remember(finding, checked, release, statusMessage, doctor) {
                            { applyLookupResult(finding, checked, release, doctor, statusMessage) }
                        }
                    LibraryDoctorActions.releaseRow(release, checked, onAction, onClick)
                }
            }
            else -> {}
        }

        // The status stays until the next search click clears it or a different finding.id resets
        // it.
        statusMessage.value?.let { message ->
            Text(
                message,
                color = colors.statusWarn,
                style = AppTypography.Typography.caption,
            )
        }
    }
}

// The search button, written from its call: asks musicbrainz.org for releases by this album's name and artist.
@Composable
private fun renderMusicBrainzButton(
    searchState: ReleaseLookup.SearchState?,
    statusMessage: MutableState<String?>,
    scope: CoroutineScope,
    doctor: LibraryDoctorState,
    finding: LibraryDoctorFinding,
) {
    // The label is the first-search text only while the state is null, so after a Failed or empty
    // search it offers to search again. The button is disabled while a search runs and while
    // doctor.stopCheck() returns true.
    RenleVoButton(
        text = if (searchState == null) "Find on MusicBrainz\u2026" else "Search MusicBrainz Again\u2026",
        variant = ButtonVariant.SECONDARY,
        onClick = {
            statusMessage.value = null
            scope.launch { doctor.remote.search(finding) }
        },
        enabled = searchState != ReleaseLookup.SearchState.Searching && !doctor.stopCheck(),
    )
}

// Use This Release: plans the fix with the chosen release and opens its review, or says why there is none.
private fun applyLookupResult(
    finding: LibraryDoctorFinding,
    checked: LibraryDoctorChecker.Checked,
    release: LibraryDoctorRelease,
    doctor: LibraryDoctorState,
    statusMessage: MutableState<String?>,
) {
    // The planner gets the finding, the checked tracks, files and disk, and the picked release.
    // Only the status of its plan picks the branch below.
    val plan = LibraryDoctorPlanner.plan(finding, checked.tracks, checked.files, checked.disk, release)
    when (val status = plan.status) {
        is LibraryDoctorFixPlan.FixStatus.ReportOnly -> statusMessage.value = DoctorMessages.noFixReason(status.reason)
        LibraryDoctorFixPlan.FixStatus.Ready -> {
            // rowsForPlan matches the plan against checked.filePaths under checked.root. An empty
            // result means no files could be matched, so a message shows instead of an empty
            // review.
            val rows = LibraryDoctorController.rowsForPlan(plan, checked.filePaths, checked.root)
            if (rows.isEmpty()) statusMessage.value = "Its files could not be found again for the fix. Check its files on its card."
            else doctor.writeGate.showFindingRows(rows, finding.check, finding)
        }
    }
}
