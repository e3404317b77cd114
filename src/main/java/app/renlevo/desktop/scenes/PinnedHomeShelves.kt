/*
 * Renders pinned home items as titled horizontal rows, one per row name found by HomePinUtils,
 * with each pin shown as a clickable tile that has artwork and an unpin context menu.
 * PinnedHomeShelves gets the distinct row names, filters the pins for each row, and hands each
 * row's pins to populateShelves. populateShelves adds one lazy item per pin, keyed by its id, and
 * each item draws a PinnedTile. The tile opens or unpins the pin it was built for by passing that
 * pin back to the caller's callbacks.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.Image
import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renlevo.android.model.HomePin
import app.renlevo.android.model.HomePinUtils
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.onPress

/**
 * Horizontal shelves of pinned items, one row per pin group. A group with an
 * empty name is shown under the "Pinned" heading.
 */
@Composable
fun PinnedHomeShelves(
    pins: List<HomePin>,
    coverArt: ((String) -> String)?,
    onPinSelected: (HomePin) -> Unit,
    onPinRemoved: (HomePin) -> Unit
) {
    // With no pins nothing is emitted at all, not even an empty column, so callers need no
    // separate empty check.
    if (pins.isEmpty()) return
    val colors = DesktopThemeColors.colors
    // Each name returned here becomes one heading plus one LazyRow, in the order distinctRows
    // returns them.
    val groupedRows = HomePinUtils.distinctRows(pins)
    Column(verticalArrangement = Arrangement.spacedBy(Dimens.spacingMd)) {
        for (row in groupedRows) {
            val rowPins = HomePinUtils.pinsInRow(pins, row)
            // A row name whose filtered pin list is empty is skipped, so no heading is ever drawn
            // without tiles under it.
            if (rowPins.isEmpty()) continue
            Column(verticalArrangement = Arrangement.spacedBy(Dimens.spacingSm)) {
                // An empty row name takes the PINNED section's display title; any other name, such
                // as "Favorites", is shown as it is.
                Text(
                    text = row.ifEmpty { HomeSection.PINNED.displayTitle },
                    style = AppTypography.labelLarge,
                    color = colors.textPrimary,
                    modifier = Modifier.padding(horizontal = Dimens.spacingMd)
                )
                LazyRow(
                    contentPadding = PaddingValues(horizontal = Dimens.spacingMd),
                    horizontalArrangement = Arrangement.spacedBy(Dimens.spacingSm)
                ) {
                    // The LazyRow's own receiver is passed as scope, because lazy items can only
                    // be registered inside that list's scope.
                    populateShelves(
                        pins = rowPins,
                        coverArt = coverArt,
                        onPinSelected = onPinSelected,
                        onPinRemoved = onPinRemoved,
                        scope = this
                    )
                }
            }
        }
    }
}

@Composable
private fun PinnedTile(
    pin: HomePin,
    coverArt: ((String) -> String)?,
    onOpen: () -> Unit,
    onUnpin: () -> Unit
) {
    val colors = DesktopThemeColors.colors
    // coverArtId is used when present, otherwise itemId. If coverArt is null, loadCoverImage
    // receives null. A null artwork result leads to the music-note fallback below.
    val artwork = loadCoverImage(coverArt?.invoke(pin.coverArtId ?: pin.itemId))
    // takeIf yields null for ARTIST pins, so the elvis picks CircleShape for them; every other
    // kind gets an 8dp rounded square.
    val shape: Shape = RoundedCornerShape(8.dp).takeIf { pin.kind != HomePin.Kind.ARTIST } ?: CircleShape
    // The right-click menu covers the whole tile, artwork and text alike.
    ContextMenuArea(
        items = { buildUnpinMenu(onUnpin) }
    ) {
        Column(
            modifier = Modifier
                .width(150.dp)
                .pointerHoverIcon(PointerIcon.Hand)
                .onPress(onOpen),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The 150dp square matches the column width. Clipping before background makes both the
            // fill and the image follow the chosen shape.
            Box(
                modifier = Modifier
                    .size(150.dp)
                    .clip(shape)
                    .background(colors.elevated),
                contentAlignment = Alignment.Center
            ) {
                if (artwork != null) {
                    Image(
                        bitmap = artwork,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Icon(
                        imageVector = Icons.Filled.MusicNote,
                        contentDescription = null,
                        tint = colors.textTertiary
                    )
                }
            }
            Text(
                text = pin.name,
                color = colors.textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The subtitle line appears only when subtitle is non-null, so tiles in one row can
            // differ in height.
            pin.subtitle?.let { subtitle ->
                Text(
                    text = subtitle,
                    color = colors.textSecondary,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/**
 * The menu holds a single entry, and it calls the tile's onUnpin.
 */
private fun buildUnpinMenu(onUnpin: () -> Unit): List<ContextMenuItem> = listOf(
    ContextMenuItem(label = "Unpin from Home") { onUnpin() }
)

/**
 * Keys must be unique within one LazyRow. Two pins sharing an id in the same row would produce
 * duplicate keys, which Compose lazy lists reject.
 */
private fun pinKey(pin: HomePin): Any = pin.id

private fun populateShelves(
    pins: List<HomePin>,
    coverArt: ((String) -> String)?,
    onPinSelected: (HomePin) -> Unit,
    onPinRemoved: (HomePin) -> Unit,
    scope: LazyListScope
) {
    // Each item lambda captures its own pin, so a tile's open and unpin actions always report that
    // tile's pin.
    scope.items(
        items = pins,
        key = { pin: HomePin -> pinKey(pin) }
    ) { pin ->
        PinnedTile(pin, coverArt, onOpen = { onPinSelected(pin) }, onUnpin = { onPinRemoved(pin) })
    }
}
