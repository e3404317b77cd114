package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors

// --- Live badge -------------------------------------------------------------

/**
 * Rounded "LIVE" badge: a small coloured dot followed by a bold label.
 */
@Composable
private fun LivePill() {
  val c = DesktopThemeColors.current
  Row(
    modifier = Modifier
      .clip(CircleShape)
      .background(c.focused)
      .padding(horizontal = 10.dp, vertical = 5.dp),
    horizontalArrangement = Arrangement.spacedBy(6.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Box(
      modifier = Modifier
        .size(7.dp)
        .clip(CircleShape)
        .background(c.destructive),
    )
    Text(text = "LIVE", color = c.textPrimary, style = AppTypography.caption().copy(fontWeight = FontWeight.Bold))
  }
}

// --- Volume control ---------------------------------------------------------

/**
 * Volume icon that toggles a popup with the volume controls on click.
 * Scrolling over it adjusts the volume and pings the scroll indicator.
 */
@Composable
private fun VolumeControl(volume: Float, onChange: (Float) -> Unit) {
  val c = DesktopThemeColors.current
  var toggled by remember { mutableStateOf(false) }
  val indicator = VolumeScroll.rememberVolumeScrollIndicator()
  // Remembered per indicator so the scroll modifier receives the same function reference on each
  // recomposition; it changes only when the indicator does.
  val onHover = remember(indicator) { indicator::ping }
  Box(
    modifier = VolumeScroll.scrollAdjustsVolume(
      Modifier,
      volume = volume,
      onChange = onChange,
      onScroll = onHover,
    ),
    contentAlignment = Alignment.TopStart,
  ) {
    pillIcon(
      icon = volumeIcon(volume),
      contentDescription = "Volume",
      tint = c.textSecondary,
      onClick = { toggled = !toggled },
    )
    // The scroll indicator is hidden while the popup is open, so only one volume display shows at
    // a time.
    if (!toggled) {
      VolumeScroll.VolumeScrollIndicator(indicator = indicator, volume = volume)
    }
    // Popup opens above the icon while toggled.
    if (toggled) {
      // The offset is in pixels and lifts the popup 64 above its top-centre anchor. Being
      // focusable, it takes input focus, and any dismiss request closes it by clearing the toggle.
      Popup(
        alignment = Alignment.TopCenter,
        offset = IntOffset(0, -64),
        onDismissRequest = { toggled = false },
        properties = PopupProperties(focusable = true),
      ) {
        // The colours read here are passed to the popup content explicitly.
        VolumeControl(volume = volume, onChange = onChange, colors = c)
      }
    }
  }
}
