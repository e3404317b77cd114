/*
 * Builds the full-window now-playing screen: an optional backdrop overlay behind everything, a top
 * strip with window actions, and a row with the cover column and an optional lyrics or up-next
 * panel beside it. Panel and volume state belong to the caller. The toggle segments pass the next
 * PanelTab to onPanelSelect, and the volume controls pass new fractions to onVolumeChange. The
 * screen then draws whatever panel and volume it is given next. The cover's width comes from
 * coverSizeFor applied to the width left below the top strip.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeMute
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FormatListBulleted
import androidx.compose.material.icons.filled.PictureInPictureAlt
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import app.renlevo.android.model.ArtworkScrim
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.LocalArtworkLook
import app.renlevo.desktop.LocalPlaceholderVisible
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.Tooltip
import app.renlevo.desktop.onPress

/**
 * Fixed height of the window-action strip. It sits in the same Column as the content, so the
 * content area is this much shorter than the window (minus volumeBarPadding as well).
 */
private val TopStripHeight: Dp = 52.dp

/**
 * Height of the empty band kept under the open panel's content. The toggle capsule is 23.dp
 * segments plus 3.dp padding on each side, 29.dp in all, and sits 14.dp above the bottom edge,
 * reaching 43.dp. This 56.dp band therefore keeps panel content from running underneath it.
 */
private val SpacerHeight: Dp = 56.dp

/**
 * Each optional callback decides whether its control appears at all. A null onOpenMini hides the
 * mini-player button. The output capsule appears only when onCastClick or onVolumeChange is
 * non-null.
 */
@Composable
fun NowPlayingCover(
  cover: @Composable (modifier: Modifier, size: Dp) -> Unit,
  panel: PanelTab,
  onPanelSelect: (PanelTab) -> Unit,
  lyricsContent: @Composable () -> Unit,
  upNextContent: @Composable () -> Unit,
  onClose: () -> Unit,
  overlay: (@Composable (modifier: Modifier) -> Unit)? = null,
  onOpenMini: (() -> Unit)? = null,
  onCastClick: (() -> Unit)? = null,
  volume: Float = 1f,
  onVolumeChange: ((Float) -> Unit)? = null,
  volumeBarPadding: Dp = 0.dp,
) {
  val colors = DesktopThemeColors.colors
  Box(modifier = Modifier.fillMaxSize().background(colors.canvas)) {
    // The overlay is the first child of the root Box, so it draws behind the Column. clipToBounds
    // keeps the 1.3x-scaled content from drawing outside the screen's bounds.
    overlay?.let { content ->
      Box(Modifier.fillMaxSize().clipToBounds(), contentAlignment = Alignment.TopStart) {
        // Everything the overlay lambda composes sees LocalPlaceholderVisible set to true.
        CompositionLocalProvider(LocalPlaceholderVisible provides true) {
          content(Modifier.fillMaxSize().scale(1.3f))
        }
        val artState = LocalArtworkLook.current

        // When the artwork look is applied, a scrim whose strength follows the
        // theme and the configured look sits over the overlay.
        if (artState.isApplied()) {
          // The scrim alpha comes from ArtworkScrim using the theme's dark flag and the configured
          // strength, converted to Float for Color.copy.
          val normalizedPosition =
            ArtworkScrim.normalizedPosition(colors.isDark, artState.strength)
          Box(
            modifier =
              Modifier.fillMaxSize()
                .background(colors.scrim.copy(alpha = normalizedPosition.toFloat()))
          )
        } else {
          // Without an applied artwork look, a fixed 72%-opaque canvas veil covers the overlay
          // instead.
          Box(Modifier.fillMaxSize().background(colors.canvas.copy(alpha = 0.72f)))
        }
      }
    }

    // volumeBarPadding pushes only the strip and content down. The canvas background and overlay
    // stay full-window because they are outside this Column.
    Column(modifier = Modifier.fillMaxSize().padding(top = volumeBarPadding)) {
      TopStrip(onClose = onClose, onOpenMini = onOpenMini)

      BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // maxWidth here is the width of the area under the top strip, the same as the window's for
        // this full-width layout.
        val coverSize = coverSizeFor(maxWidth)

        // With no panel, the lone cover column is centred. With a panel, the cover starts at the
        // left and the panel Box fills whatever width remains.
        Row(
          modifier = Modifier.fillMaxSize(),
          horizontalArrangement = if (panel != PanelTab.NONE) Arrangement.Start else Arrangement.Center,
          verticalAlignment = Alignment.Top,
        ) {
          // The cover fills this column; the output capsule and panel toggle
          // float on top of it.
          Box(modifier = Modifier.width(coverSize).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
            // The cover lambda fills a column that is coverSize wide and full height. The size
            // argument lets it size the artwork itself rather than measure the modifier.
            cover(Modifier.fillMaxSize(), coverSize)

            // Output capsule floats inside the cover's bottom-left, sized to
            // the capsule chrome only. The slider opens on click.
            if (onCastClick != null || onVolumeChange != null) {
              OutputCapsule(
                onCastClick = onCastClick,
                volume = volume,
                onVolumeChange = onVolumeChange,
                modifier = Modifier.align(Alignment.BottomStart).padding(start = 20.dp, bottom = 14.dp),
              )
            }

            // The toggle lives in the cover column only while no panel is open. When a panel opens
            // it moves to the panel Box with the same bottom-end padding, so one toggle is shown
            // in either state.
            if (panel == PanelTab.NONE) {
              PanelToggleCapsule(
                panel = panel,
                onPanelSelect = onPanelSelect,
                modifier = Modifier.align(Alignment.BottomEnd).padding(end = 20.dp, bottom = 14.dp),
              )
            }
          }

          if (panel != PanelTab.NONE) {
            val spacerHeight = SpacerHeight
            Box(modifier = Modifier.fillMaxSize()) {
              Column(modifier = Modifier.fillMaxSize()) {
                // Content area (takes remaining space above bottom spacer)
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                  // Any open panel other than LYRICS shows the up-next content.
                  if (panel == PanelTab.LYRICS) {
                    lyricsContent()
                  } else {
                    upNextContent()
                  }
                }
                // Bottom spacer
                Spacer(modifier = Modifier.height(spacerHeight).fillMaxWidth())
              }
              // Panel toggle anchored at the same position as the left column
              PanelToggleCapsule(
                panel = panel,
                onPanelSelect = onPanelSelect,
                modifier =
                  Modifier.align(Alignment.BottomEnd).padding(end = 20.dp, bottom = 14.dp),
              )
            }
          }
        }
      }
    }
  }
}

@Composable
private fun TopStrip(onClose: () -> Unit, onOpenMini: (() -> Unit)?) {
  val colors = DesktopThemeColors.colors
  Row(
    modifier = Modifier.fillMaxWidth().height(TopStripHeight).padding(horizontal = 14.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    // Window-state actions: Close and Mini Player.
    Row(
      modifier =
        Modifier.shadow(elevation = 8.dp, shape = CircleShape)
          .clip(CircleShape)
          .background(colors.elevated)
          .padding(3.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(1.dp),
    ) {
      // Close is always present; the mini-player button is added only when onOpenMini is supplied.
      StripButton(icon = Icons.Filled.Close, label = "Close Now Playing", onClick = onClose)
      onOpenMini?.let { openMini ->
        StripButton(
          icon = Icons.Filled.PictureInPictureAlt,
          label = "Open Mini Player",
          onClick = openMini,
        )
      }
    }
  }
}

@Composable
private fun OutputCapsule(
  onCastClick: (() -> Unit)?,
  volume: Float,
  onVolumeChange: ((Float) -> Unit)?,
  modifier: Modifier = Modifier,
) {
  val colors = DesktopThemeColors.colors
  Row(
    modifier =
      modifier.shadow(elevation = 8.dp, shape = CircleShape)
        .clip(CircleShape)
        .background(colors.elevated)
        .padding(3.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(1.dp),
  ) {
    onCastClick?.let {
      StripButton(icon = Icons.Filled.Cast, label = "Cast", onClick = it)
    }
    if (onVolumeChange != null) {
      // Expandable volume control: collapsed shows a single speaker icon;
      // tapping it opens a popup slider.
      var expanded by remember { mutableStateOf(false) }
      // Scroll-gain indicator shown while volume changes via mouse scroll.
      val scrollIndicator = rememberVolumeScrollIndicator()
      // Scrolling over the collapsed speaker changes the volume through onVolumeChange and passes
      // scrollIndicator::touch as the extra callback for those scroll changes.
      Box(modifier = Modifier.scrollAdjustsVolume(volume, onVolumeChange, scrollIndicator::touch)) {
        // The scroll indicator is composed only while the popup is closed.
        if (!expanded) {
          VolumeScrollIndicator(scrollIndicator, volume)
        }
        StripButton(
          icon = volumeIcon(volume),
          label = "Volume",
          onClick = { expanded = !expanded },
          tint = if (expanded) colors.accentEnd else colors.textPrimary,
        )
        if (expanded) {
          // Popup above the speaker with the full slider; dismissing it
          // collapses the control.
          val density = LocalDensity.current
          // IntOffset is in pixels, so -46.dp is converted through the current density to lift the
          // popup above the speaker. With focusable set, a click outside triggers onDismissRequest
          // and collapses the control.
          Popup(
            alignment = Alignment.TopStart,
            offset = IntOffset(x = 0, y = with(density) { (-46).dp.roundToPx() }),
            onDismissRequest = { expanded = false },
            properties = PopupProperties(focusable = true),
          ) {
            Row(
              modifier =
                Modifier.scrollAdjustsVolume(volume, onVolumeChange)
                  .shadow(
                    elevation = 12.dp,
                    shape = RoundedCornerShape(Dimens.RadiusLg),
                  )
                  .clip(RoundedCornerShape(Dimens.RadiusLg))
                  .background(colors.popover)
                  .border(1.dp, colors.focused, RoundedCornerShape(Dimens.RadiusLg))
                  .padding(horizontal = Spacing.ControlPadding, vertical = 10.dp),
              verticalAlignment = Alignment.CenterVertically,
              horizontalArrangement = Arrangement.spacedBy(Spacing.ControlGap),
            ) {
              Icon(
                Icons.AutoMirrored.Filled.VolumeMute,
                null,
                modifier = Modifier.size(10.dp),
                tint = colors.textTertiary,
              )
              Box(modifier = Modifier.width(160.dp), contentAlignment = Alignment.TopStart) {
                // The slider gets the volume clamped to 0..1, so its fill never goes past the
                // track. For example, a volume of 1.2 draws a full line and -0.1 draws an empty
                // one.
                CoverVolumeLine(volume.coerceIn(0f, 1f), onVolumeChange)
              }
              Icon(
                Icons.AutoMirrored.Filled.VolumeUp,
                null,
                modifier = Modifier.size(10.dp),
                tint = colors.textTertiary,
              )
            }
          }
        }
      }
    }
  }
}

@Composable
private fun StripButton(
  icon: ImageVector,
  label: String,
  onClick: () -> Unit,
  tint: Color? = null,
) {
  val colors = DesktopThemeColors.colors
  val source = remember { MutableInteractionSource() }
  val isHovered by source.collectIsHoveredAsState()
  // The same label is used for the tooltip text and the icon's content description.
  Tooltip(label) {
    Box(
      modifier =
        Modifier.size(30.dp, 24.dp)
          .clip(CircleShape)
          .background(
            if (isHovered) colors.textPrimary.copy(alpha = 0.06f) else Color.Transparent
          )
          .hoverable(source)
          .onPress(onClick),
      contentAlignment = Alignment.Center,
    ) {
      Icon(
        imageVector = icon,
        contentDescription = label,
        modifier = Modifier.size(14.dp),
        tint = tint ?: colors.textPrimary,
      )
    }
  }
}

@Composable
private fun PanelToggleCapsule(
  panel: PanelTab,
  onPanelSelect: (PanelTab) -> Unit,
  modifier: Modifier = Modifier,
) {
  val colors = DesktopThemeColors.colors
  Row(
    modifier =
      modifier.shadow(elevation = 8.dp, shape = CircleShape)
        .clip(CircleShape)
        .background(colors.elevated)
        .padding(3.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(2.dp),
  ) {
    CapsuleSegment(
      icon = Icons.Filled.ChatBubbleOutline,
      label = "Lyrics",
      selected = panel == PanelTab.LYRICS,
      onClick = { onPanelSelect(PanelTab.toggle(panel, PanelTab.LYRICS)) },
    )
    CapsuleSegment(
      icon = Icons.Filled.FormatListBulleted,
      label = "Up Next",
      selected = panel == PanelTab.UP_NEXT,
      onClick = { onPanelSelect(PanelTab.toggle(panel, PanelTab.UP_NEXT)) },
    )
  }
}

@Composable
private fun CapsuleSegment(icon: ImageVector, label: String, selected: Boolean, onClick: () -> Unit) {
  val colors = DesktopThemeColors.colors
  Tooltip(label) {
    Box(
      modifier =
        Modifier.size(28.dp, 23.dp)
          .clip(CircleShape)
          .background(if (selected) colors.accentSolid else Color.Transparent)
          .onPress(onClick),
      contentAlignment = Alignment.Center,
    ) {
      Icon(
        imageVector = icon,
        contentDescription = label,
        modifier = Modifier.size(13.dp),
        tint = if (selected) colors.onAccent else colors.textSecondary,
      )
    }
  }
}

/**
 * Thin horizontal volume line without a thumb: a 4.dp [CircleShape] track in
 * `colors.focused` with the filled part in `colors.accentSolid`. Tapping or
 * dragging sets the value from the pointer's x position.
 */
@Composable
fun CoverVolumeLine(fraction: Float, onChange: (Float) -> Unit) {
  val colors = DesktopThemeColors.colors
  // Width starts at 1 and is clamped to at least 1 on each size change. The pointer math below
  // therefore never divides by zero, even before the first layout or at zero width.
  var lineWidth by remember { mutableStateOf(1) }

  val lineModifier =
    Modifier.fillMaxWidth()
      .height(18.dp)
      .onSizeChanged { lineWidth = it.width.coerceAtLeast(1) }
      .progressSemantics(contentDescription = "Volume", progress = fraction, onProgressChanged = onChange)
      .pointerInput(Unit) {
        // A tap maps its x position to a fraction of the measured width. For example, on a 320 px
        // line a tap at x = 80 gives 0.25, and taps outside the line are clamped to 0 or 1.
        detectTapGestures(onTap = { offset -> onChange((offset.x / lineWidth).coerceIn(0f, 1f)) })
      }
      .pointerInput(Unit) {
        // Drag start and every drag update use the pointer's absolute x rather than the drag
        // delta, so the value tracks the pointer. Dragging past either end pins it at 0 or 1.
        detectDragGestures(
          onDragStart = { offset -> onChange((offset.x / lineWidth).coerceIn(0f, 1f)) },
          onDrag = { change, _ -> onChange((change.position.x / lineWidth).coerceIn(0f, 1f)) },
        )
      }

  Box(modifier = lineModifier, contentAlignment = Alignment.CenterStart) {
    // Full-width 4.dp track, drawn first so the filled part sits on top of it.
    Box(
      modifier =
        Modifier.fillMaxWidth()
          .height(4.dp)
          .clip(CircleShape)
          .background(colors.focused)
    )
    // The filled part is fraction of the track width. At 0.25 on a 160.dp line it is 40.dp wide.
    Box(
      modifier =
        Modifier.fillMaxWidth(fraction)
          .height(4.dp)
          .clip(CircleShape)
          .background(colors.accentSolid)
    )
  }
}

/**
 * Returns the cover column width for a given available width. A width of zero or less, such as
 * before real constraints exist, returns a fixed 360.dp. Otherwise the result is half the width,
 * but never below 340.dp. For example, 1000.dp gives 500.dp and 600.dp gives 340.dp, because half
 * of 600 is only 300.
 */
fun coverSizeFor(width: Dp): Dp {
  if (width <= 0.dp) {
    return 360.dp
  }
  return maxOf(340.dp, width * 0.5f)
}
