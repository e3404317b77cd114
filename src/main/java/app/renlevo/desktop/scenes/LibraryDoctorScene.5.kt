package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.librarydoctor.LibraryDoctorCheck
import app.renlevo.android.model.librarydoctor.LibraryDoctorFinding
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.Tooltip
import app.renlevo.desktop.librarydoctor.LibraryDoctorState
import kotlinx.coroutines.Job

object LibraryDoctorScene {

    /**
     * Fix-all action row for a check: buttons that open one review sheet for
     * all the fixes that are ready, and the progress of a running pass or its
     * last result. Informational checks show a note instead.
     */
    @Composable
    private fun FixAllBar(
        libraryState: LibraryDoctorState,
        check: LibraryDoctorCheck,
        findings: List<LibraryDoctorFinding>,
        fixAvailable: Boolean,
    ) {
        val colors = DesktopThemeColors.current
        // Collected once here and handed to both buttons and the progress area, so they all read
        // the same values.
        val progressState = libraryState.flows.progress.collectAsState()
        val coverProgressState = libraryState.poller.flow.collectAsState()
        val busyState = libraryState.status.busy.collectAsState()
        val scope = rememberCoroutineScope()
        // Reset when the check changes.
        val resultState = remember(check) { mutableStateOf<String?>(null) }
        // Not keyed on the check, so unlike the result this survives a change of check. Both
        // buttons share it, so a single Cancel reaches whichever pass was started last from this
        // row.
        val activeJobState = remember { mutableStateOf<Job?>(null) }
        // Informational checks with findings show only this note and never get buttons. With no
        // findings they fall through to the next guard and render nothing.
        if (check.isInformational() && findings.isNotEmpty()) {
            Text(
                text = "Albums you have only part of: their track numbers have gaps because " +
                        "songs are not in your library. Listed for information, not counted as " +
                        "problems.",
                color = colors.textSecondary,
                style = AppTypography.Typography.bodySmall(),
            )
            return
        }
        // No fix-all row for duplicate imports, for a check with nothing listed, or when no fix is
        // available.
        if (
            check == LibraryDoctorCheck.DUPLICATE_IMPORTS ||
                check.isInformational() ||
                findings.isEmpty() ||
                !fixAvailable
        ) return

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.small),
        ) {
            Tooltip(
                text = "Checks the files of every album listed here and opens one review sheet " +
                        "for all the fixes that are ready.",
            ) {
                FixAllButton(
                    resultState = resultState,
                    scope = scope,
                    libraryState = libraryState,
                    findings = findings,
                    check = check,
                    progressState = progressState,
                    busyState = busyState,
                    activeJobState = activeJobState,
                )
            }
            // Only the missing-cover check offers an online cover lookup next to the plain
            // fix-all.
            if (check == LibraryDoctorCheck.MISSING_COVER) {
                Tooltip(
                    text = "Checks the files of every album listed here, looks up a cover on " +
                            "coverartarchive.org for each album that has none, and opens one " +
                            "review sheet for all of them.",
                ) {
                    FindCoversButton(
                        libraryState = libraryState,
                        resultState = resultState,
                        scope = scope,
                        findings = findings,
                        check = check,
                        progressState = progressState,
                        coverProgressState = coverProgressState,
                        busyState = busyState,
                        activeJobState = activeJobState,
                    )
                }
            }
            val progress = unwrapScanProgress(progressState)
            val coverProgress = unwrapFilterState(coverProgressState)
            // Scan progress appears only for the check that started the scan. Cover lookup
            // progress is not matched against the check. Order of precedence: scan progress, then
            // cover progress, then the last result.
            if (progress != null && progress.check == check) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = colors.accentSolid,
                    strokeWidth = 2.dp,
                )
                Text(
                    text = "Checking files: ${progress.done} of ${progress.total}",
                    color = colors.textSecondary,
                    style = AppTypography.Typography.bodySmall(),
                )
                RenleVoButton(
                    label = "Cancel",
                    variant = ButtonVariant.SECONDARY,
                    onClick = { activeJobState.cancelJob() },
                )
            } else if (coverProgress != null) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = colors.accentSolid,
                    strokeWidth = 2.dp,
                )
                Text(
                    text = "Looking up covers online: ${coverProgress.done} of ${coverProgress.total}",
                    color = colors.textSecondary,
                    style = AppTypography.Typography.bodySmall(),
                )
                RenleVoButton(
                    label = "Cancel",
                    variant = ButtonVariant.SECONDARY,
                    onClick = { activeJobState.cancelPendingJob() },
                )
            } else {
                // The last result shows only while no pass is running. A null label leaves the
                // area empty, which is also the state after the check changes.
                resultState.readLabel()?.let { label ->
                    Text(
                        text = label,
                        color = colors.textSecondary,
                        style = AppTypography.Typography.bodySmall(),
                    )
                }
            }

        }
    }
}
