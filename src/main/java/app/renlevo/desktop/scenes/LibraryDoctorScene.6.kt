package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Tooltip
import app.renlevo.desktop.librarydoctor.DoctorMessages
import app.renlevo.desktop.librarydoctor.LibraryDoctorState
import java.nio.file.Path

object LibraryDoctorScene {

    /** The lyrics part of the library doctor: the explanations, the finding and upgrading
     *  buttons with their progress, what the last run reported, and the flagged lyrics. */

    @Composable
    private fun LyricsColumn(
        doctorState: LibraryDoctorState,
        canRead: Boolean,
        pathProvider: () -> Path?,
    ) {
        val colors = DesktopThemeColors.colors
        // These four collectAsState calls recompose the column whenever the monitor or the write
        // gate emits, so busy, progress and the error always show the latest values.
        val busy by doctorState.monitor.loading.collectAsState()
        val progress by doctorState.monitor.results.collectAsState()
        val searchError by doctorState.monitor.error.collectAsState()
        val sheet by doctorState.writeGate.sheet.collectAsState()
        // Survives recomposition but not leaving the scene. Null shows no status line, and both
        // buttons get this one state object, so the column has a single held status line.
        val heldQuery = remember { mutableStateOf<String?>(null) }
        val scope = rememberCoroutineScope()

        // Scrolls as a whole because three explanations, the button row and the flagged list can
        // be taller than the window.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(Dimens.Spacing.sectionGap),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Finds the songs without lyrics. First it asks your server for each one, so " +
                    "a lyrics plugin there (such as nd-lyrics) can fetch word-by-word lyrics and " +
                    "save them itself. For the songs still without lyrics it looks them up on " +
                    "lrclib.net and, after your review, writes an .lrc file next to the song. " +
                    "The audio files are never changed.",
                color = colors.textPrimary,
                style = AppTypography.body,
            )
            Text(
                text = "Sends the title, artist, album and length of each song without lyrics to " +
                    "lrclib.net, one song at a time. Nothing else, and nothing is written " +
                    "without your review.",
                color = colors.textSecondary,
                style = AppTypography.caption,
            )
            Text(
                text = "Upgrade to Word-by-Word asks your server again for the songs that have " +
                    "only line-by-line lyrics, so a lyrics plugin there can fetch word-by-word " +
                    "lyrics and save them next to the song. Your .lrc files stay. It works when " +
                    "the plugin comes before .lrc in your server's LyricsPriority.",
                color = colors.textSecondary,
                style = AppTypography.caption,
            )

            // Without read access the buttons are hidden. The folder prompt shows only when the
            // store reports a missing music folder, and otherwise neither row appears.
            if (canRead) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.itemGap),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Tooltip(
                        "Sends the title, artist, album and length of each song without lyrics to " +
                            "lrclib.net, one song at a time. Nothing else, and nothing is written " +
                            "without your review.",
                    ) {
                        // Both buttons get the same busy flag and sheet, so while either job or a
                        // write sheet is active they see the same state.
                        LyricsFindButton(
                            doctorState, scope, busy, sheet, heldQuery,
                        )
                    }
                    Tooltip(
                        "Asks your server again for the songs that have only line-by-line lyrics, " +
                            "so a lyrics plugin there can fetch word-by-word lyrics and save " +
                            "them next to the song. Your .lrc files stay.",
                    ) {
                        LyricsUpgradeButton(
                            doctorState, scope, busy, sheet, heldQuery,
                        )
                    }
                    // The spinner, the progress text and Cancel appear only while the monitor is
                    // loading, so the row shrinks back to the two buttons when a run ends.
                    if (busy) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(14.dp),
                            color = colors.accent,
                            strokeWidth = 2.dp,
                        )
                        Text(
                            text = DoctorMessages.progressText(progress),
                            color = colors.textSecondary,
                            style = AppTypography.caption,
                        )
                        // Bound to the monitor instance, so Cancel stops whatever run that monitor
                        // is tracking, whichever button started it.
                        RenleVoButton(
                            text = "Cancel",
                            variant = ButtonVariant.SECONDARY,
                            onClick = doctorState.monitor::cancel,
                        )
                    }
                }
            } else if (doctorState.store.needsMusicFolder) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.itemGap),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "Choose your music folder to find missing lyrics.",
                        color = colors.textSecondary,
                        style = AppTypography.caption,
                    )
                    RenleVoButton(
                        text = "Choose Music Folder",
                        variant = ButtonVariant.SECONDARY,
                        onClick = { exportLane(pathProvider, doctorState) },
                    )
                }
            }

            // An error from the search wins over the held status line.
            searchError?.let { message -> warnLine(message) }
                ?: heldQuery.value?.let { message ->
                    Text(
                        text = message,
                        color = colors.textSecondary,
                        style = AppTypography.caption,
                    )
                }
            // Writing is allowed under the same canRead flag that shows the buttons, and the
            // section sees the sheet's busy state to reflect a write in progress.
            FlaggedLyricsSection(
                doctorState = doctorState,
                canWrite = canRead,
                writing = sheet.busy,
            )
        }
    }
}
