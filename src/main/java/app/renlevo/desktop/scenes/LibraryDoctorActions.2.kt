package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.Tooltip
import app.renlevo.desktop.librarydoctor.LibraryDoctorState
import app.renlevo.desktop.librarydoctor.LibraryFixRunner
import app.renlevo.android.model.librarydoctor.LibraryDoctorOutcome

object LibraryDoctorActions {
    @Composable
    private fun LibraryDoctorState.VerifyRuns() {
        val colors = DesktopThemeColors.current
        val runs = readRunList(processor.runs().collectAsState())
        // With no runs, nothing is drawn, not even the empty container.
        if (runs.isEmpty()) return
        // Shows the first four runs as rows; any further runs are summarized in one line.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(AppShapes.corner))
                .background(colors.elevated)
                .padding(Dimens.spacing),
            verticalArrangement = Arrangement.spacedBy(Dimens.spacing),
        ) {
            runs.take(4).forEach { run ->
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(Dimens.spacing),
                ) {
                    RunTypeIndicator(run)
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Text(
                            text = LibraryFixRunner.runTitle(run),
                            color = colors.high,
                            style = AppTypography.bodyMedium,
                        )
                        Text(
                            text = LibraryFixRunner.runSubtitle(run),
                            color = colors.medium,
                            style = AppTypography.labelSmall,
                        )
                    }
                    // && binds tighter than ||, so this is stale when a finished run has
                    // NotScannedYet verification, or when the state equals ScanDoneProgress(clean
                    // = false). That second test uses equals() against a new instance.
                    val isStale = run.state is LibraryFixRunner.RunProgress.DoneProgress &&
                        run.state.verification == LibraryDoctorOutcome.NotScannedYet ||
                        run.state == LibraryFixRunner.RunProgress.ScanDoneProgress(clean = false)
                    if (isStale) {
                        // Keyed on both the receiver and the run, so the click lambda is rebuilt
                        // only when either changes. That keeps onClick stable across
                        // recompositions.
                        val verifyAgain = remember(this, run) {
                            { verifyRun(run) }
                        }
                        RenleVoButton(
                            text = "Verify Again",
                            variant = ButtonVariant.SECONDARY,
                            onClick = verifyAgain,
                        )
                    }
                    // The hide button appears only while the run is active.
                    if (run.state.isActive) {
                        Tooltip("Hide") {
                            RenleVoIconButtonSmall(
                                icon = Icons.Rounded.Close,
                                contentDescription = "Hide",
                                onClick = { hideRun(run) },
                                modifier = Modifier
                                    .size(24.dp)
                                    .clip(CircleShape)
                                    .background(colors.border),
                                tint = colors.high,
                            )
                        }
                    }
                }
            }
            if (runs.size > 4) {
                // Drops exactly as many as take(4) showed, so every run is counted once: with 6
                // runs, 4 rows appear and the summary reports 2.
                val more = runs.drop(4)
                // Counts only the hidden runs still in WAITING. The visible rows are not included.
                val stillScanning = more.count { run ->
                    run.state == LibraryFixRunner.RunProgress.WaitingProgress.WAITING
                }
                Text(
                    text = "More albums written: " + more.size + ". " +
                        "Still waiting for the scan: " + stillScanning + ".",
                    color = colors.medium,
                    style = AppTypography.labelSmall,
                )
            }
        }
    }
}
