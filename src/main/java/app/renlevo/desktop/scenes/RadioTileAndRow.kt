/*
 * Renders a radio station two ways: as a square grid tile with its name below, and as a compact
 * list row with name and stream URL. A dialog for editing a station's fields sits alongside them.
 * Tile and row each keep their own hover state, which brightens the border or background and shows
 * or strengthens a play icon; a press anywhere goes to onClick through onPress. Both show
 * caller-supplied artwork only when artName and artFn are both non-null, and otherwise fall back
 * to an antenna icon; isFav adds a star. The dialog edits a local draft and hands out only its
 * three strings through onSave.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SettingsInputAntenna
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.RadioStation
import app.renlevo.android.model.RadioStationDraft
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.LocalDesktopColors
import app.renlevo.desktop.LocalFittedArtworkSlot
import app.renlevo.desktop.LocalTransparentBackground
import app.renlevo.desktop.rememberFittedArtworkSlot
import app.renlevo.desktop.onPress

/**
 * The artwork box fills the tile width at a 1:1 ratio, so its height follows the width of the grid
 * cell. The caption below it always takes exactly two lines.
 */
@Composable
internal fun RadioTile(
    station: RadioStation,
    onClick: () -> Unit,
    artName: String? = null,
    artFn: (@Composable (String, Modifier) -> Unit)? = null,
    isFav: Boolean,
) {
    // remember keeps one interaction source across recompositions; hoverable writes hover events
    // into it and collectIsHoveredAsState reads them back as state that triggers recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val colors = LocalDesktopColors.current
    val style = MaterialTheme.typography.bodySmall

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .hoverable(interactionSource)
            .onPress(onClick),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The shape is built from the transparency flag set by this tile's caller, before the
        // artwork block below overrides that flag for its own content.
        val transparent = LocalTransparentBackground.current
        val fittedSlot = rememberFittedArtworkSlot()
        val shape = fittedSlot.createShape(10.dp, transparent)

        // Clip, background and border all use the same shape so their edges match; the border
        // alpha goes from 0.06 to 0.18 while hovered.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(shape)
                .background(colors.elevated)
                .border(1.dp, Color.White.copy(alpha = if (hovered) 0.18f else 0.06f), shape),
            contentAlignment = Alignment.Center,
        ) {
            if (artName != null && artFn != null) {
                // Inside the artwork, LocalTransparentBackground reads true and
                // LocalFittedArtworkSlot is this tile's slot, the same one that produced the box's
                // shape.
                CompositionLocalProvider(LocalTransparentBackground provides true, LocalFittedArtworkSlot provides fittedSlot) {
                    artFn(artName, Modifier.fillMaxSize())
                }
            } else {
                // Only the fallback icon gets a description; it names the station because the tile
                // has no other described element for it.
                Icon(
                    Icons.Default.SettingsInputAntenna,
                    contentDescription = "Play ${station.name}",
                    modifier = Modifier.size(40.dp),
                    tint = colors.resolvedAccentSolid,
                )
            }
            // Play overlay on hover
            if (hovered) {
                // Declared after the artwork in the Box, so it is drawn on top of it, centred by
                // the Box's contentAlignment.
                Icon(
                    Icons.Default.PlayArrow,
                    contentDescription = null,
                    modifier = Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(50))
                        .background(colors.accentSolid),
                    tint = colors.onAccent,
                )
            }
            // Star badge
            if (isFav) {
                // align(TopEnd) overrides the Box's centre alignment for this icon only; padding
                // comes before size, so the 14dp star is inset 6dp from the corner.
                Icon(
                    Icons.Default.Star,
                    contentDescription = "Favorite",
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp)
                        .size(14.dp),
                    tint = colors.accentSolid,
                )
            }
        }

        // minLines and maxLines are both 2, so a one-line name still takes two lines and tiles in
        // a grid row stay the same height; longer names end in an ellipsis.
        Text(
            text = station.name,
            color = colors.textPrimary,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            minLines = 2,
            style = style,
        )
    }
}

// ── Row ─────────────────────────────────────────────────────────────

@Composable
internal fun RadioRow(
    station: RadioStation,
    onClick: () -> Unit,
    artName: String? = null,
    artFn: (@Composable (String, Modifier) -> Unit)? = null,
    isFav: Boolean,
) {
    // Uses the same hover pattern as the tile, but hover fills the whole row with the elevated
    // colour instead of changing a border.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val colors = LocalDesktopColors.current
    val transparent = LocalTransparentBackground.current
    val fittedSlot = rememberFittedArtworkSlot()

    // hoverable and onPress come before padding, so the padded margin also reacts to hover and
    // press. The background also comes before padding, so the highlight covers the margin.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .hoverable(interactionSource)
            .onPress(onClick)
            .background(if (hovered) colors.elevated else Color.Transparent)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A fixed 24dp box keeps the text column at the same x position whether artwork or the
        // fallback icon is shown.
        Box(modifier = Modifier.size(24.dp), contentAlignment = Alignment.Center) {
            if (artName != null && artFn != null) {
                CompositionLocalProvider(LocalTransparentBackground provides true, LocalFittedArtworkSlot provides fittedSlot) {
                    // Unlike the tile, the row clips the artwork itself with a small-corner shape
                    // built from the caller's transparency flag.
                    artFn(artName, Modifier.size(24.dp).clip(fittedSlot.createShape(AppShapes.smallCorner, transparent)))
                }
            } else {
                // No description here, because the station name is shown as text right beside the
                // icon.
                Icon(
                    Icons.Default.SettingsInputAntenna,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = colors.resolvedAccentSolid,
                )
            }
        }
        // The weight fills the leftover width, which pushes the star to the end and ellipsizes
        // long names. Name and URL are cut to one line.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(
                text = station.name,
                color = colors.textPrimary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = station.streamUrl,
                style = AppTypography.captionStyle,
                color = colors.textTertiary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The star sits between the weighted text column and the play icon, so it shows only when
        // space is left after the column's weight is resolved.
        if (isFav) {
            Icon(
                Icons.Default.Star,
                contentDescription = "Favorite",
                modifier = Modifier.size(14.dp),
                tint = colors.accentSolid,
            )
        }
        // The play icon is always shown; hover only raises its alpha from 0.55 to 1.
        Icon(
            Icons.Default.PlayArrow,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = colors.accentSolid.copy(alpha = if (hovered) 1f else 0.55f),
        )
    }
}

// ── Station Edit Dialog ─────────────────────────────────────────────

@Composable
private fun StationEditDialog(
    title: String,
    confirmLabel: String,
    initial: RadioStationDraft,
    onSave: (String, String, String) -> Unit,
    onDismiss: () -> Unit,
) {
    // remember has no key, so the form is seeded from initial only when the dialog first enters
    // composition; a different initial passed later is ignored until the dialog leaves
    // composition.
    var form by remember { mutableStateOf(initial) }
    val nameFocus = remember { FocusRequester() }
    val urlFocus = remember { FocusRequester() }
    val homepageFocus = remember { FocusRequester() }
    // Only saves when the form holds valid input
    val save = {
        if (form.isValid()) {
            // Arguments go out in a fixed order: name, stream URL, homepage. save never calls
            // onDismiss, so closing the dialog after saving is left to the code behind onSave.
            onSave(form.name, form.streamUrl, form.homepageUrl)
        }
    }

    // The confirm button runs the same save lambda as the keyboard action and is disabled while
    // the draft is invalid. There is no dismiss button, so closing without saving goes through
    // onDismissRequest.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // onDone is a no-op here, so the keyboard action on the name field never submits;
                // only the URL and homepage fields call save.
                StationField(
                    label = "Name", value = form.name, placeholder = "Station name",
                    onValueChange = { form = form.copy(name = it) }, onDone = {}, focusRequester = nameFocus,
                )
                StationField(
                    label = "Stream URL", value = form.streamUrl, placeholder = "https://radio.example/stream",
                    onValueChange = { form = form.copy(streamUrl = it) }, onDone = save, focusRequester = urlFocus,
                )
                StationField(
                    label = "Homepage", value = form.homepageUrl, placeholder = "https://radio.example",
                    onValueChange = { form = form.copy(homepageUrl = it) }, onDone = save, focusRequester = homepageFocus,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = save, enabled = form.isValid()) { Text(confirmLabel) }
        },
    )
}
