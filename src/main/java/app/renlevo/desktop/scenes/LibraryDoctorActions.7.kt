package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import app.renlevo.android.model.librarydoctor.CoverFinder
import app.renlevo.android.model.librarydoctor.LibraryDoctorCheck
import app.renlevo.android.model.librarydoctor.LibraryDoctorFinding
import app.renlevo.android.model.librarydoctor.LibraryDoctorFixPlan
import app.renlevo.android.model.librarydoctor.LibraryDoctorPlanner
import app.renlevo.android.model.librarydoctor.LibraryDoctorVerdict
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.librarydoctor.CoverArtRepository
import app.renlevo.desktop.librarydoctor.LibraryDoctorChecker
import app.renlevo.desktop.librarydoctor.LibraryDoctorState
import java.nio.file.Path

/**
 * The files section of the library doctor scene.
 * It shows the reading state, the check and fix buttons and the notes for one finding.
 */
class LibraryDoctorActions
{
    /**
     * Renders the per-finding drill-down: the Check Files run and its
     * [LibraryDoctorChecker.CheckedFinding], the "Review Fix…" button, the
     * cover lookup, and the notes for a failed check or cover lookup.
     *
     * Check Files and the duplicate section need [hasMusicFolder]; without it a
     * writable library only offers to choose the music folder.
     */
    @Composable
    private fun filesSection(
        doctorState: LibraryDoctorState,
        finding: LibraryDoctorFinding,
        hasMusicFolder: Boolean,
        onMessage: (String) -> Unit,
        pickMusicFolder: () -> Path,
    )
    {
        val colors = DesktopThemeColors.getColors()
        // The check state is looked up by finding id. Null means no check has run for this
        // finding, which selects the "Check Files" label below.
        val checkState = readDetailsState(doctorState.syncer.states.collectAsState())[finding.id]
        val scope = rememberCoroutineScope()
        val coverState = readActionsState(doctorState.poller.states.collectAsState())[finding.id]
        // Keyed on finding.id, so a note left by another finding's cover lookup is cleared when
        // the drill-down switches findings.
        val coverNote = remember(finding.id) { mutableStateOf<String?>(null) }
        Column(verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.medium()), horizontalAlignment = Alignment.Start) {
            when (checkState) {
                LibraryDoctorChecker.CheckState.Checking ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.medium()),
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(14.dp),
                            strokeWidth = 2.dp,
                            color = colors.accentSolid,
                        )
                        Text(
                            "Reading the files…",
                            style = AppTypography.body(),
                            color = colors.textSecondary,
                        )
                    }

                is LibraryDoctorChecker.CheckState.Failed -> warnLine(checkState.message)
                is LibraryDoctorChecker.CheckState.Done ->
                {
                    renderFindingDetails(finding, checkState.checked)
                    if (finding.check == LibraryDoctorCheck.DUPLICATE_IMPORTS && hasMusicFolder)
                    {
                        // Remembered on doctorState and finding, so the dismiss callback keeps the
                        // same identity across recompositions.
                        LibraryDoctorDuplicatesSection(finding, checkState.checked, doctorState.writeGate, remember(doctorState, finding) {
                            { dismissFinding(doctorState, finding) }
                        })
                    }

                    // A failed or not-found cover lookup is shown inline.
                    val note = coverNote.value ?: when (coverState) {
                        // A note already set in coverNote wins over the lookup state. NotFound has
                        // no message of its own, so it gets fixed text, while Failed carries its
                        // own message.
                        CoverArtRepository.LookupState.NotFound -> "No cover was found online for this album."
                        is CoverArtRepository.LookupState.Failed -> coverState.message
                        else -> null
                    }
                    if (note != null) {
                        Text(
                            note,
                            style = AppTypography.body(),
                            color = colors.statusWarn,
                        )
                    }
                    // MusicBrainz matching is offered only when the disk read confirmed the
                    // finding and the planner can build a plan for its check.
                    if (checkState.checked.disk.verdict == LibraryDoctorVerdict.CONFIRMED &&
                        LibraryDoctorPlanner.isPlannable(finding)
                    ) {
                        musicBrainzSection(doctorState, finding, checkState.checked, onMessage)
                    }
                }

                // No check has run yet, so nothing is drawn above the button row.
                null -> Unit
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.medium()),
            ) {
                // Informational checks get no check, fix or cover buttons. Without a music folder
                // they fall through to the else branch, which applies only to a writable store.
                if (!finding.check.isInformational() && hasMusicFolder) {
                    val checkLabel =
                        if (checkState == null) {
                            "Check Files"
                        } else {
                            "Check Files Again"
                        }
                    // Disabled while a check is running, so a second run cannot start for the same
                    // finding.
                    val checkEnabled = checkState != LibraryDoctorChecker.CheckState.Checking
                    val onCheck: () -> Unit =
                        remember(scope, doctorState, finding) {
                            { launchFindingAction(scope, doctorState, finding) }
                        }
                    RenleVoButton(
                        text = checkLabel,
                        onClick = onCheck,
                        variant = ButtonVariant.SECONDARY,
                        enabled = checkEnabled,
                    )
                    // Only a finished check yields results. Checking and Failed leave this null,
                    // which hides Review Fix and the cover lookup.
                    val checked = (checkState as? LibraryDoctorChecker.CheckState.Done)?.checked
                    if (checked != null &&
                        checked.plan.status == LibraryDoctorFixPlan.FixStatus.Ready
                    ) {
                        val onReviewFix: () -> Unit =
                            remember(checked, doctorState, finding) {
                                { applyFixSelection(checked, doctorState, finding) }
                            }
                        RenleVoButton(
                            text = "Review Fix…",
                            onClick = onReviewFix,
                            variant = ButtonVariant.PRIMARY,
                        )
                    }
                    if (checked != null &&
                        CoverFinder.isCoverFixable(finding.check, checked.disk, checked.plan)
                    ) {
                        Tooltip(
                            "Looks this album's cover up on coverartarchive.org, by its MusicBrainz release or by its name and artist on musicbrainz.org. Nothing is written without your review.",
                        ) {
                            renderFindCoverButton(
                                coverState,
                                coverNote,
                                scope,
                                doctorState,
                                finding,
                                checked,
                            )
                        }
                        // The spinner sits beside the cover button only while the lookup is
                        // searching.
                        if (coverState == CoverArtRepository.LookupState.Searching) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(14.dp),
                                strokeWidth = 2.dp,
                                color = colors.accentSolid,
                            )
                        }
                    }
                } else if (!finding.check.isInformational() && doctorState.store.isWritable()) {
                    // This disabled button has an empty handler. It shows that a fix exists, which
                    // can only run once a music folder is chosen.
                    RenleVoButton(
                        text = "Review Fix…",
                        onClick = {
                        },
                        variant = ButtonVariant.SECONDARY,
                        enabled = false,
                    )
                    Text(
                        "Choose your music folder to fix this album.",
                        style = AppTypography.body(),
                        color = colors.textSecondary,
                    )
                    RenleVoButton(
                        text = "Choose Music Folder",
                        onClick = remember(pickMusicFolder, doctorState) { { exportPath(pickMusicFolder, doctorState) } },
                        variant = ButtonVariant.SECONDARY,
                    )
                }
                // The weighted spacer pushes the skip button to the end of the row. Skip is shown
                // for every finding, whether informational, read-only or without a folder.
                Spacer(Modifier.weight(1f))
                Tooltip("Leave this album out of the count until you undo it.") {
                    renderSkipButton(doctorState, finding)
                }
            }
        }
    }
}
