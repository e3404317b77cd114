package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeMute
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopColors

/** Circular thumb on the scrubber. */
@Composable
private fun ScrubberThumb(colors: DesktopColors) {
    Box(
        modifier = Modifier
            .size(4.dp)
            .background(colors.textTertiary, CircleShape)
            .semantics(mergeDescendants = false) { contentDescription = "Reported to your server" },
    )
}

/** Forwards a scrubbed value, ignoring null. */
private fun notifyValue(
    onValueChange: (Float) -> Unit,
    value: Float?,
) {
    // A null scrub value forwards nothing, so onValueChange only sees real numbers.
    if (value != null) onValueChange(value)
}

/** Content of the volume popover: mute icon, volume slider and loud icon in one row. */
@Composable
private fun VolumePopover(
    value: Float,
    onChanged: (Float) -> Unit,
    colors: DesktopColors,
) {
    // Modifier order matters. Shadow comes before clip so the shadow is not cut off. Clip comes
    // before background so the fill gets rounded corners. Border follows background so it draws on
    // top, and padding comes last so content sits inside the border. Scroll handling is outermost,
    // so it spans the whole row.
    Row(
        modifier = Modifier
            .scrollAdjustsValue(value, onChanged)
            .shadow(12.dp, RoundedCornerShape(AppShapes.popoverCornerRadius))
            .clip(RoundedCornerShape(AppShapes.popoverCornerRadius))
            .background(colors.surfaceEl2)
            .border(1.dp, colors.hairline, RoundedCornerShape(AppShapes.popoverCornerRadius))
            .padding(horizontal = Dimens.gutter, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(Dimens.gutterCompact),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both icons pass null descriptions as decoration; the slider carries the "Volume" label.
        Icon(Icons.AutoMirrored.Filled.VolumeMute, null, tint = colors.textTertiary, modifier = Modifier.size(10.dp))
        // The value is clamped to 0..1 before display, so 1.3 shows as full. The scrub lambda is
        // remembered per onChanged, so recompositions reuse one instance.
        Scrubber(
            value = value.coerceIn(0f, 1f),
            modifier = Modifier.width(VolumeSliderWidth),
            onScrub = remember(onChanged) { { scrubbed: Float? -> notifyValue(onChanged, scrubbed) } },
            onChanged = onChanged,
            contentDescription = "Volume",
        )
        Icon(Icons.AutoMirrored.Filled.VolumeUp, null, tint = colors.textTertiary, modifier = Modifier.size(10.dp))
    }
}
