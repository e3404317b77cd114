package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.android.api.librarydoctor.LibraryDoctorReport
import app.renlevo.android.model.librarydoctor.LibraryDoctorCheck
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.librarydoctor.LibraryDoctorState

object LibraryDoctorActions {

    // ────────── Issues column ──────────

    /**
     * Lists one row per library check, followed by the lyrics and artist image rows. Row counts
     * are coloured muted while unknown, as a warning when issues exist and as success otherwise.
     */
    @Composable
    private fun IssuesColumn(
        state: LibraryDoctorState,
        doctor: LibraryDoctorReport,
        selectedCheck: LibraryDoctorCheck,
        lyricsSelected: Boolean,
        artistImagesSelected: Boolean,
        modifier: Modifier,
    ) {
        // Collecting these flows here makes the rows recompose whenever a count or flag list
        // changes.
        val lyricsIssueCount by state.lyrics.issueCount.collectAsState()
        val artistImageScan by state.artistImages.scan.collectAsState()
        val ignoredArtistImages by state.artistImages.ignored.collectAsState()
        val lyricsFlags by state.lyricsFlags.flags.collectAsState()
        Column(
            modifier = modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            val findings = doctor.visibleFindings
            // Every check gets a row, including those with no findings, which show a count of
            // zero.
            LibraryDoctorCheck.entries.forEach { check ->
                val count = findings.count { it.check == check }
                // Checks stay unhighlighted while the lyrics or artist image row is selected, so
                // only one row shows as selected even though selectedCheck keeps its last value.
                val isSelected = selectedCheck == check && !lyricsSelected && !artistImagesSelected
                CheckRow(
                    title = check.title,
                    count = count,
                    countColor = countLabelColor(check, count),
                    selected = isSelected,
                    onClick = { runCheck(state, check) },
                )
            }
            Spacer(Modifier.height(Dimens.spaceMd))
            // Copying into a local val lets the null test smart-cast the value to Int for the
            // comparison, which the delegated property itself cannot allow.
            val lyricsCount = lyricsIssueCount
            CheckRow(
                title = "Lyrics",
                count = lyricsCount,
                countColor = when {
                    lyricsCount == null -> DesktopThemeColors.getColors().muted
                    lyricsCount > 0 -> DesktopThemeColors.getColors().warning
                    else -> DesktopThemeColors.getColors().success
                },
                selected = lyricsSelected,
                onClick = state::selectLyrics,
                extraCount = lyricsFlags.size,
            )
            // Recomputed on each recomposition from the collected scan and ignored set, so
            // ignoring an artist updates the count at once; a null result leaves the row muted.
            val artistImageCount = state.artistImages.issueCount(artistImageScan, ignoredArtistImages)
            CheckRow(
                title = "Artist images",
                count = artistImageCount,
                countColor = when {
                    artistImageCount == null -> DesktopThemeColors.getColors().muted
                    artistImageCount > 0 -> DesktopThemeColors.getColors().warning
                    else -> DesktopThemeColors.getColors().success
                },
                selected = artistImagesSelected,
                onClick = state::selectArtistImages,
            )
        }
    }

}
