/*
 * Draws the cover-choice pieces of the library doctor screens in Compose: a card offering to put
 * the chosen sheet on all music, a picture preview, and a header for a new cover. PreviewBox and
 * NewCoverHeader both go through pictureBox, which passes the load and a size on to PictureBox, so
 * the two pictures differ only in size. NewCoverHeader reads the theme colors once and adds a
 * description line only when a load is given.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.librarydoctor.CoverDescriber
import app.renlevo.android.model.librarydoctor.RunGrouper.Run
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.librarydoctor.LibraryDoctorController.PreviewImage
import app.renlevo.desktop.librarydoctor.LibraryDoctorController.CoverChoice
import androidx.compose.foundation.shape.RoundedCornerShape
import app.renlevo.desktop.AppShapes

/**
 * Modifier order matters here: clip comes before background so the fill gets the rounded corners,
 * and padding comes last so the spacing sits inside the colored card.
 */
@Composable
internal fun SourceChoice(
    source: CoverChoice,
    onUse: () -> Unit,
) = Box(
    Modifier.clip(RoundedCornerShape(AppShapes.medium)).background(DesktopThemeColors.current.background).fillMaxWidth()
        .padding(Dimens.spacingMedium),
) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Dimens.spacingLarge),
    ) {
        // Weight 1f gives the title all the width the row has left after the action text is
        // measured, which pushes the action to the end edge.
        Text(
            "Put this sheet on all your music",
            color = DesktopThemeColors.current.textPrimary,
            style = AppTypography.title,
            modifier = Modifier.weight(1f),
        )
        // Only this text is clickable and calls onUse; the rest of the card does not react to
        // clicks.
        Text("Use this sheet", color = DesktopThemeColors.current.accent, modifier = Modifier.clickable(onClick = onUse))
    }
}

/**
 * Fixed at 140 dp, which is 20 dp larger than the picture in NewCoverHeader.
 */
@Composable
internal fun PreviewBox(load: PreviewImage?) = pictureBox(load, 140.dp)

@Composable
private fun pictureBox(load: PreviewImage?, size: Dp) = PictureBox(load, size)

/** What the new cover looks like, with the count of files it will be given. */
@Composable
internal fun NewCoverHeader(source: CoverChoice, run: Run, load: PreviewImage?) {
    val colors = DesktopThemeColors.current
    Row(
        Modifier.padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(Dimens.spacingMedium),
    ) {
        pictureBox(load, 120.dp)
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("New cover", color = colors.textPrimary, style = AppTypography.title)
            // A middle ellipsis keeps both the start and the end of a long label visible, cutting
            // text out of the middle once it passes two lines.
            Text(
                source.label,
                color = colors.textSecondary,
                overflow = TextOverflow.MiddleEllipsis,
                maxLines = 2,
                style = AppTypography.body,
            )
            // With no load there is no state to describe, so the line is left out instead of being
            // shown empty.
            if (load != null) {
                Text(
                    CoverDescriber.describe(load.state),
                    color = colors.textSecondary,
                    style = AppTypography.body,
                )
            }
            // run.count is appended as it is, so a run of 3 files reads "Files that get this
            // picture: 3".
            Text(
                "Files that get this picture: " + run.count,
                color = colors.textMuted,
                style = AppTypography.caption,
            )
        }
    }
}
