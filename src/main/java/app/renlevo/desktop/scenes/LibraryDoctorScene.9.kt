package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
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

/**
 * Lookup panel for one finding: the search button, a spinner, the results or failure, and the
 * status line.
 */
@Composable
private fun MusicBrainzSection(
    doctor: LibraryDoctorState,
    finding: LibraryDoctorFinding,
    checked: LibraryDoctorChecker.Checked,
    onAction: (String) -> Unit,
) {
    val colors = DesktopThemeColors.getColors()
    // The remote state holds searches for all findings. Indexing by finding.id gives null when
    // this finding has none, and collecting it recomposes on every change.
    val searchState = readLookupState(doctor.remote.state.collectAsState())[finding.id]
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
            if (searchState == ReleaseLookup.SearchState.Searching) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = colors.accentSolid,
                    strokeWidth = 2.dp,
                )
            }
        }

        // A null state and any state not matched here draw nothing.
        when (searchState) {
            is ReleaseLookup.SearchState.Failed -> warnLine(searchState.message)
            is ReleaseLookup.SearchState.Results -> {
                // An empty result is still a finished search, so it gets its own line instead of
                // an empty list.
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
                    releaseRow(release, checked, onAction, onClick)
                }
            }
            else -> {}
        }

        // Nothing is drawn while this yields null.
        getLookupText(statusMessage)?.let { message ->
            Text(
                message,
                color = colors.statusWarn,
                style = AppTypography.Typography.caption,
            )
        }
    }
}
