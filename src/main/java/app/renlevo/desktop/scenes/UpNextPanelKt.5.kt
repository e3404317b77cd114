package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.Track
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.ArtistLink
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Spacing
import app.renlevo.desktop.drawWithDefaultContent
import app.renlevo.desktop.songTitle

private val smallSpacing = Spacing.small

@Composable
private fun QueueRow(
  horizontalPadding: Dp,
  track: Track,
  coverImage: @Composable (coverArtId: String?, modifier: Modifier) -> Unit,
  onTap: () -> Unit,
  onMoveUp: (() -> Unit)?,
  onMoveDown: (() -> Unit)?,
  onRemove: (() -> Unit)?,
  onArtistClick: ((artistId: String) -> Unit)?,
  isSmartShuffle: Boolean = false,
) {
  val colors = DesktopThemeColors.colors
  // Remembered so the hover state survives recomposition.
  val interaction = remember { MutableInteractionSource() }
  val hovered by interaction.collectIsHoveredAsState()
  val modifier = Modifier.fillMaxWidth()
    .clip(RoundedCornerShape(AppShapes.small))
    .background(if (hovered) colors.focused else Color.Transparent)
    .hoverable(interaction)
    .semantics(mergeDescendants = true) {
      // Accessibility activation runs onTap on a single action, while the pointer needs a double
      // tap. Returning true reports the action as handled.
      onClick {
        onTap()
        true
      }
    }
    // The row reacts to a double tap, not to a single one
    .pointerInput(onTap) { detectTapGestures(onDoubleTap = { onTap() }) }
    .padding(horizontal = horizontalPadding, vertical = 6.dp)
  Row(
    modifier,
    horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    coverImage(
      track.coverArtId,
      Modifier.size(coverSize).drawWithDefaultContent()
        .clip(RoundedCornerShape(AppShapes.small))
        .background(colors.inputBackground),
    )
    // Takes the width left over, so the trailing icons keep their size and long titles are
    // ellipsized.
    Column(Modifier.weight(1f)) {
      Text(
        songTitle(track.title, colors.textPrimary, AppTypography.body.fontSize),
        color = colors.textPrimary,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = AppTypography.body,
      )
      track.artist?.let { artist ->
        val artistId = track.artistId
        // The artist becomes a link only when both the callback and an artist id exist. Otherwise
        // it is plain text.
        if (onArtistClick != null && artistId != null) {
          ArtistLink(artist, AppTypography.caption, colors.textSecondary, onClick = { onArtistClick(artistId) })
        } else {
          Text(
            artist,
            color = colors.textSecondary,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = AppTypography.caption,
          )
        }
      }
    }
    if (isSmartShuffle) {
      SmartShuffleIndicator(colors.resolvedAccentSolid)
    }
    // Counts the non-null move and remove callbacks (0 to 3). The spacer widths below use it so
    // the unhovered row reserves the same room the buttons take on hover. With all three set, that
    // is 3 × 24dp plus 2 × Spacing.small.
    val actionCount = listOfNotNull(onMoveUp, onMoveDown, onRemove).size
    // Smart-shuffle rows keep remove visible without hover. Other rows show their buttons only
    // while hovered.
    if (!hovered && isSmartShuffle && onRemove != null) {
      // Keeps the remove button in the same place it has while hovered
      if (actionCount > 1) {
        // Fills the room of the buttons left of remove. With three actions, this is 2 × 24dp plus
        // one Spacing.small. With two, it is 24dp and no gap.
        Spacer(Modifier.width(24.dp * (actionCount - 1) + Spacing.small * (actionCount - 2).coerceAtLeast(0)))
      }
      rowIcon(Icons.Filled.Close, "Remove from Queue", onRemove)
    } else if (hovered) {
      onMoveUp?.let {
        rowIcon(Icons.Filled.KeyboardArrowUp, "Move up", it)
      }
      onMoveDown?.let {
        rowIcon(Icons.Filled.KeyboardArrowDown, "Move down", it)
      }
      onRemove?.let {
        rowIcon(Icons.Filled.Close, "Remove from queue", it, colors.destructive)
      }
    } else if (actionCount > 0) {
      // Reserves the room of the hidden action buttons
      Spacer(Modifier.width(24.dp * actionCount + Spacing.small * (actionCount - 1)))
    }
  }
}
