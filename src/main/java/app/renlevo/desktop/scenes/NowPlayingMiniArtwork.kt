/*
 * Draws two small clickable Compose elements for a compact now-playing layout: a 40dp rounded
 * artwork tile and a single-line time label. The tile shows a cover bitmap when one is given and
 * otherwise a tinted icon. A null background or tint falls back to the passed DesktopColors. Both
 * elements present themselves to accessibility as buttons and send presses through onPress to the
 * caller's callback.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.TimeDisplayMode
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.drawWithDefaultContent
import app.renlevo.desktop.onPress

@Composable
fun MiniArtwork(
    description: String,
    onClick: () -> Unit,
    coverImage: ImageBitmap?,
    fitImage: Boolean,
    icon: ImageVector,
    background: Color?,
    tint: Color?,
    colors: DesktopColors,
) {
    // Clip comes before background, so the fill and the image both take the rounded corners.
    Box(
        modifier = Modifier
            .size(40.dp)
            .drawWithDefaultContent()
            .clip(RoundedCornerShape(AppShapes.cornerRadius))
            .background(background ?: colors.tileBackground)
            .semantics {
                // The image and icon below pass a null contentDescription, so this text is the
                // only label the tile announces.
                contentDescription = description
                role = Role.Button
            }
            .onPress(onClick),
        contentAlignment = Alignment.Center,
    ) {
        // A non-null coverImage always wins; the icon is used only when there is no bitmap.
        if (coverImage != null) {
            // Fitted images get an inset; otherwise the artwork is cropped to fill the tile.
            val scale = if (fitImage) ContentScale.Fit else ContentScale.Crop
            // With fitImage, the 6dp padding on each side leaves 28dp of the 40dp tile, and the
            // whole image is scaled to fit inside that.
            Image(
                bitmap = coverImage,
                contentDescription = null,
                modifier = if (fitImage) Modifier.fillMaxSize().padding(6.dp) else Modifier.fillMaxSize(),
                contentScale = scale,
            )
        } else {
            // The 18dp icon is centred by the Box's contentAlignment.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = tint ?: colors.iconTint,
            )
        }
    }
}

@Composable
fun TrailingTimeLabel(
    mode: TimeDisplayMode,
    text: String,
    color: Color,
    style: TextStyle,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The visible text is shown as passed, while mode only sets the spoken description, so the two
    // can differ.
    Text(
        text = text,
        modifier = modifier
            .onPress { onToggle() }
            .semantics {
                contentDescription = mode.description
                role = Role.Button
            },
        color = color,
        textAlign = TextAlign.End,
        softWrap = false,
        maxLines = 1,
        style = style,
    )
}
