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
import app.renlevo.android.model.librarydoctor.LibraryDoctorReport
import app.renlevo.android.model.librarydoctor.LibraryDoctorCheck
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.librarydoctor.LibraryDoctorState
import app.renlevo.desktop.scenes.LibraryDoctorScene.CheckRow
import app.renlevo.desktop.scenes.LibraryDoctorScene.runCheck
import app.renlevo.desktop.scenes.LibraryDoctorScene.severityColor

object LibraryDoctorActions {

    // ────────── Issues column ──────────

    /**
     * Lists one row per library check, followed by the lyrics and artist image rows. Row counts
     * are coloured muted while unknown, as a warning when issues exist and as success otherwise.
     */
    @Composable
    internal fun IssuesColumn(
        state: LibraryDoctorState,
        doctor: LibraryDoctorReport,
        selectedCheck: LibraryDoctorCheck,
        lyricsSelected: Boolean,
        artistImagesSelected: Boolean,
        modifier: Modifier,
    ) {
        // Collecting these flows here makes the rows recompose whenever a count or flag list
        // changes.
        val lyricsIssueCount by state.monitor.count.collectAsState()
        val artistImageScan by state.worker.result.collectAsState()
        val ignoredArtistImages by state.worker.ignoredIds.collectAsState()
        val lyricsFlags by state.catalogue.flags.collectAsState()
        Column(
            modifier = modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            val findings = doctor.findings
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
                    indicatorColor = severityColor(check, count),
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
                indicatorColor = when {
                    lyricsCount == null -> DesktopThemeColors.getColors().muted
                    lyricsCount > 0 -> DesktopThemeColors.getColors().warning
                    else -> DesktopThemeColors.getColors().success
                },
                selected = lyricsSelected,
                onClick = state::selectLyrics,
                badgeCount = lyricsFlags.size,
            )
            // Recomputed on each recomposition from the collected scan and ignored set, so
            // ignoring an artist updates the count at once; a null result leaves the row muted.
            val artistImageCount = state.worker.countUnmatched(artistImageScan, ignoredArtistImages)
            CheckRow(
                title = "Artist images",
                count = artistImageCount,
                indicatorColor = when {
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
