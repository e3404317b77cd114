package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.librarydoctor.LibraryDoctorRelease
import app.renlevo.desktop.AppTheme
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.librarydoctor.LibraryDoctorChecker
import app.renlevo.desktop.onPress

internal object LibraryDoctorActions {
    /**
     * A single candidate release: context line, track-count mismatch
     * warning, MusicBrainz open link, and the "Use This Release" button.
     */
    @Composable
    private fun releaseRow(
        release: LibraryDoctorRelease,
        checked: LibraryDoctorChecker.Checked,
        onResolved: (String) -> Unit,
        onUse: () -> Unit
    ) {
        val colors = AppTheme.colors
        // Absent fields and an empty formats list are left out, so no empty segment appears
        // between separators. For example, "2001 · GB · CD, Vinyl · Tracks: 12". If every field is
        // missing, the line below renders as empty text.
        val context = buildList {
            release.date?.let { add(it) }
            release.country?.let { add(it) }
            release.formats.takeIf { it.isNotEmpty() }?.let { add(it.joinToString(", ")) }
            release.trackCount?.let { add("Tracks: $it") }
        }

        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.medium)
        ) {
            // The weight gives this column whatever width is left, so the link and button keep
            // their natural size.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // An empty artist shows the title alone, so the line never ends with a dangling "
                // · ".
                Text(
                    text = if (release.artist.isEmpty()) release.title
                           else "${release.title} · ${release.artist}",
                    style = AppTypography.body.copy(fontWeight = FontWeight.SemiBold),
                    color = colors.textPrimary
                )
                Text(
                    text = context.joinToString(" · "),
                    style = AppTypography.body,
                    color = colors.textSecondary
                )
                val trackCount = release.trackCount
                // The warning shows only when MusicBrainz gives a track count and it differs from
                // the album's tracks, e.g. 12 listed against 10 here. A missing count never warns.
                if (trackCount != null && trackCount != checked.tracks.size) {
                    Text(
                        text = "MusicBrainz lists $trackCount tracks for this release; " +
                            "the album has ${checked.tracks.size} here.",
                        style = AppTypography.body,
                        color = colors.statusWarn
                    )
                }
            }
            // The callback receives the release's mbid, not a full URL.
            Text(
                text = "Open on musicbrainz.org",
                style = AppTypography.body.copy(textDecoration = TextDecoration.Underline),
                color = colors.accentSolid,
                modifier = Modifier.onPress { onResolved(release.mbid) }
            )
            RenleVoButton(
                text = "Use This Release…",
                style = ButtonStyle.SECONDARY,
                onClick = onUse
            )
        }
    }
}
