package app.renlevo.desktop.scenes

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.librarydoctor.PictureResult
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.librarydoctor.LibraryDoctorController

// Draws a cover thumbnail when one is decoded, and otherwise a warning or image icon (with an
// "Unreadable" / "No cover" label on larger boxes) or a progress spinner.
@Composable
internal fun PictureBox(load: LibraryDoctorController.PreviewImage?, size: Dp) {
    val colors = DesktopThemeColors.getColors()
    val shape = RoundedCornerShape(4.dp)
    // The producer sets the value only once decoding finishes, paired with the load it was decoded for;
    // the previous pair stays in the state until then.
    val state = produceState<Pair<LibraryDoctorController.PreviewImage?, ImageBitmap?>>(null to null, load) {
        value = load to readBitmap(load?.bytes)
    }
    // Only a bitmap decoded for the current load is drawn; a stale pair from an earlier load is ignored.
    val (swCover, bitmap) = state.value
    // Reference identity, not equals: a new CoverLoad instance with the same contents still counts
    // as not current and waits for its own decode.
    val isCurrent = swCover === load
    val painterToDraw = if (isCurrent) bitmap else null
    // True only while the current load has bytes that are not yet decoded for it. A load with null
    // bytes skips the spinner and goes straight to the icon.
    val showsKeepOld = load?.bytes != null && !isCurrent

    if (painterToDraw != null) {
        Image(bitmap = painterToDraw, contentDescription = null, modifier = Modifier.size(size).clip(shape), contentScale = ContentScale.Fit)
        return
    }

    Box(modifier = Modifier.size(size).clip(shape).background(colors.canvas.copy(alpha = 0.35f)).border(1.dp, colors.canvas, shape), contentAlignment = Alignment.Center) {
        if (load == null || showsKeepOld) {
            // Nothing to show yet (no load, or the current load's bytes are still decoding) → spinner.
            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = colors.textTertiary, strokeWidth = 2.dp)
        } else {
            // This branch is also reached when the current load has bytes but decoding them gave
            // no bitmap. The icon and label then follow load.result, not the decode outcome.
            val unreadable = load.state == PictureResult.Unreadable
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Icon(imageVector = if (unreadable) Icons.Filled.Warning else Icons.Filled.Image, contentDescription = null, modifier = Modifier.size(16.dp), tint = colors.textTertiary)
                // Boxes smaller than 60.dp show the icon alone, with no label.
                if (size >= 60.dp) {
                    Text(text = if (unreadable) "Unreadable" else "No cover", color = colors.textTertiary, style = AppTypography.labelStyle())
                }
            }
        }
    }
}
