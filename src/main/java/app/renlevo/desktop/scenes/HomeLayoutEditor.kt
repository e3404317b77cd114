/*
 * Full-screen editor for the Home screen's section list. Each selectable section appears in the
 * caller's order with a visibility toggle, up/down buttons and a drag handle. Every change is
 * reported through a callback and nothing is stored here. HomeLayoutEditor derives the displayed
 * list from `order`, and every index it passes to onMove is a position in that derived list. Drag
 * progress is kept in local Compose state and turned into a single onMove call when the drag ends.
 * SectionRow draws one row and EditorRowIcon draws its small clickable glyphs; the density
 * control, reset chip and playlist-rows manager appear only when their callbacks are supplied.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.AltRoute
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.DragIndicator
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.EventRepeat
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FilterNone
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.LibraryAdd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.SettingsInputAntenna
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.TravelExplore
import androidx.compose.material.icons.filled.ViewAgenda
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.Waves
import androidx.compose.material.icons.filled.Whatshot
import androidx.compose.material.icons.outlined.PushPin as OutlinedPushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.CardDensity
import app.renlevo.android.model.CustomHomeRow
import app.renlevo.android.model.HiddenReason
import app.renlevo.android.model.Playlist
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.onPress
import app.renlevo.desktop.PrimaryButton
import kotlin.math.roundToInt

/**
 * Hosts the editor. Indices given to onMove are positions in the filtered, reordered list built
 * below, not in `order`. A null onDensityChange, onReset or onCustomRowsChanged hides the control
 * that would call it.
 */
@Composable
fun HomeLayoutEditor(
    order: List<HomeSection>,
    hidden: Set<HomeSection>,
    onToggle: (HomeSection) -> Unit,
    onMove: (Int, Int) -> Unit,
    onDone: () -> Unit,
    lastfmConnected: Boolean = true,
    listenbrainzConnected: Boolean = true,
    onReset: (() -> Unit)? = null,
    density: CardDensity = CardDensity.default,
    onDensityChange: ((CardDensity) -> Unit)? = null,
    hiddenReason: HiddenReason? = null,
    customRows: List<CustomHomeRow> = emptyList(),
    playlists: List<Playlist> = emptyList(),
    ownerName: String? = null,
    onCustomRowsChanged: ((List<CustomHomeRow>) -> Unit)? = null
) {
    val colors = DesktopThemeColors.getColors()
    // Opens the CustomRowsManager overlay drawn at the end of the outer Box. It is set by the
    // CUSTOM_ROWS row's action link and cleared by the manager's onClose.
    var manageRowsVisible by remember { mutableStateOf(false) }
    // Keyed on `order` alone, so it is rebuilt only when the caller hands in a new order after an
    // onMove; changes to `hidden` never reorder or filter it.
    val orderedMovable = remember(order) { HomeShelfHelper.orderShelves(order).filter { it.isSelectable } }

    // A section backed by an external service is disabled while that service is not connected;
    // NONE sections are always enabled.
    fun isSourceEnabled(section: HomeSection): Boolean {
        return when (section.source) {
            SectionSource.NONE -> true
            SectionSource.LAST_FM -> lastfmConnected
            SectionSource.LISTEN_BRAINZ -> listenbrainzConnected
        }
    }

    // Drag state: the held row's index, how far it has moved, and the height of one row.
    var draggingIndex by remember { mutableStateOf<Int?>(null) }
    var dragOffset by remember { mutableStateOf(0f) }
    // Taken from the first row only and used as the stride for every row. It stays 0 until that
    // row is measured, and drag reordering does nothing while it is 0.
    var rowHeight by remember { mutableStateOf(0) }

    // Dimmed scrim over the whole window; pressing it calls onDone, the same as the Done button.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.5f))
                .onPress(onDone),
        contentAlignment = Alignment.Center,
    ) {
        // The outer padding acts as a margin around the panel. Shadow is applied before clip so
        // the clip does not cut the shadow off. The last padding spaces the content inside the
        // border.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(
                        horizontal = Dimens.horizontalPadding,
                        vertical = Dimens.verticalPadding,
                    )
                    .shadow(24.dp, RoundedCornerShape(AppShapes.card))
                    .clip(RoundedCornerShape(AppShapes.card))
                    .background(colors.chrome)
                    .border(width = 1.dp, color = colors.border, shape = RoundedCornerShape(AppShapes.card))
                    .onPress {}
                    .padding(Dimens.gap),
            verticalArrangement = Arrangement.spacedBy(Dimens.columnGap),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Customize Home",
                    color = colors.textPrimary,
                    style = AppTypography.tabLabel,
                )
                // Weighted spacer pushes the Done button to the right edge.
                Spacer(modifier = Modifier.weight(1f))
                PrimaryButton("Done", onClick = onDone)
            }

            // Tile density.
            if (onDensityChange != null) {
                // Segmented choice over every CardDensity entry, with an explanation that takes
                // the remaining width.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Dimens.gap),
                ) {
                    SegmentedControl(
                        selected = density,
                        options = CardDensity.entries,
                        label = { labelFor(it) },
                        onSelect = onDensityChange,
                    )
                    Text(
                        text = "Compact draws smaller tiles, so more of Home fits on screen. " +
                            "The featured banner stays large.",
                        color = colors.textTertiary,
                        style = AppTypography.secondary,
                        modifier = Modifier.weight(1f),
                    )
                }
            }

            // Only this list scrolls; weight(1f) keeps the header, density row and footer fixed
            // while the list takes the leftover height.
            Column(
                verticalArrangement = Arrangement.Top,
                modifier =
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
            ) {
                orderedMovable.forEachIndexed { index, section ->
                    val disabled = !isSourceEnabled(section)
                    val visible = section !in hidden
                    // A disabled section shows its requirementHint in place of its description.
                    val caption = when {
                        disabled -> section.requirementHint
                        else -> section.description
                    }
                    // Only the BECAUSE_YOU_LISTENED row can carry the hidden-reason message, and
                    // only while it is enabled and switched on. A null hiddenReason adds nothing.
                    val sectionSubtitle = when {
                        !disabled && visible &&
                            section == HomeSection.BECAUSE_YOU_LISTENED ->
                            hiddenReason?.hiddenMessage
                        else -> null
                    }
                    // Only surface the manager when the caller can actually save.
                    val action = if (
                        section == HomeSection.CUSTOM_ROWS && visible && onCustomRowsChanged != null
                    ) {
                        "Edit My Playlist Rows" to { manageRowsVisible = true }
                    } else {
                        // Without an action, SectionRow draws no link line for this row.
                        null
                    }
                    // The first row gets no up button and the last row gets no down button;
                    // SectionRow puts a blank slot there instead. With five rows, row 2 calls
                    // onMove(2, 1) and onMove(2, 3).
                    val moveUp: (() -> Unit)? =
                        if (index > 0) ({ onMove(index, index - 1) }) else null
                    val moveDown: (() -> Unit)? =
                        if (index < orderedMovable.lastIndex) ({ onMove(index, index + 1) }) else null
                    // Rows are laid out in orderedMovable order, and `index` here is the value
                    // onMove receives.
                    SectionRow(
                        modifier =
                            // Lift the dragged row above its neighbours and let it follow the pointer.
                            Modifier
                                .zIndex(if (draggingIndex == index) 1f else 0f)
                                .graphicsLayer {
                                    // The offset is applied at draw time only, so neighbours keep
                                    // their layout positions during the drag. The row lands in its
                                    // new slot once the caller reorders `order`.
                                    if (draggingIndex == index) translationY = dragOffset
                                }
                                .onSizeChanged { size ->
                                    if (index == 0) rowHeight = size.height
                                },
                        icon = sectionIcon(section),
                        title = section.displayTitle,
                        subtitle = caption,
                        hiddenReason = sectionSubtitle,
                        action = action,
                        enabled = !disabled,
                        visible = visible,
                        onToggle = { onToggle(section) },
                        onMoveUp = moveUp,
                        onMoveDown = moveDown,
                        dragHandleModifier =
                            Modifier.pointerInput(index, orderedMovable.size) {
                                // pointerInput is keyed on index and list size, so the gesture
                                // handler restarts with the row's current index after a move.
                                // Without that key, onDragEnd would use the index captured when
                                // the row was first composed.
                                detectDragGestures(
                                    onDragStart = {
                                        draggingIndex = index
                                        dragOffset = 0f
                                    },
                                    onDrag = { change, dragAmount ->
                                        change.consume()
                                        dragOffset += dragAmount.y
                                    },
                                    onDragEnd = {
                                        val stride = rowHeight
                                        if (stride > 0) {
                                            // Rounds to whole rows, so the drag must pass half a
                                            // row to count. With rowHeight 60 px, an offset of
                                            // -130 gives -2.17, which rounds to -2 and moves row 4
                                            // to 2. An offset of 25 gives 0 and no move.
                                            val steps = (dragOffset / stride).roundToInt()
                                            // Clamps overshoot at either end. Dragging row 1 up by
                                            // five rows gives -4, which is clamped to 0.
                                            val target = (index + steps)
                                                .coerceIn(0, orderedMovable.size - 1)
                                            // One onMove per drag, with the full jump, rather than
                                            // one call per row crossed. The state reset after it
                                            // drops the translation whichever branch ran.
                                            if (target != index) onMove(index, target)
                                        }
                                        draggingIndex = null
                                        dragOffset = 0f
                                    },
                                    onDragCancel = {
                                        draggingIndex = null
                                        dragOffset = 0f
                                    },
                                )
                            },
                    )
                }
            }

            // Closing hint and reset share one line.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weighted so the hint wraps and leaves room for the reset chip.
                Text(
                    text = "Drag to reorder. Switch off anything you do not want on Home. " +
                        "A section with nothing in it stays hidden either way.",
                    color = colors.textTertiary,
                    style = AppTypography.secondary,
                    modifier = Modifier.weight(1f),
                )
                // Shown only once something differs from Home's defaults.
                if (onReset != null &&
                    (HomeSection.entries.any { (it !in hidden) != it.isDynamic } ||
                        orderedMovable != HomeSection.entries.filter { it.isSelectable })
                ) {
                    // The condition above shows the chip when any section's shown state differs
                    // from its isDynamic flag, or when the selectable sections are not in
                    // HomeSection declaration order. The visibility check scans every entry,
                    // including unselectable ones; the order check covers selectable ones only.
                    Spacer(modifier = Modifier.width(Dimens.gap))
                    // Reset chip; onReset is non-null inside this branch, so it is passed straight
                    // to onPress.
                    Box(
                        modifier =
                            Modifier
                                .clip(RoundedCornerShape(AppShapes.chip))
                                .background(colors.border)
                                .onPress(onReset)
                                .padding(horizontal = Dimens.gap, vertical = 10.dp),
                    ) {
                        Text(
                            text = "Reset to Default",
                            color = colors.textPrimary,
                            style = AppTypography.button,
                        )
                    }
                }
            }
        }

        // Drawn after the panel in the same Box, so the manager sits above it. It also requires
        // onCustomRowsChanged, which is the callback that saves its edits.
        if (manageRowsVisible && onCustomRowsChanged != null) {
            CustomRowsManager(
                rows = customRows,
                playlists = playlists,
                selectedId = ownerName,
                onRowsChange = onCustomRowsChanged,
                onClose = { manageRowsVisible = false },
            )
        }
    }
}

/** A glyph per section. */
private fun sectionIcon(section: HomeSection): ImageVector =
    when (section) {
        // The when has no else branch, so a new HomeSection constant will not compile until it is
        // given an icon here. PINNED uses the outlined pin to set it apart from PINNED_PLAYLISTS.
        HomeSection.HERO -> Icons.Filled.FilterNone
        HomeSection.QUICK_PLAY -> Icons.Filled.Bolt
        HomeSection.PINNED_PLAYLISTS -> Icons.Filled.PushPin
        HomeSection.CUSTOM_ROWS -> Icons.Filled.ViewAgenda
        HomeSection.PLAYLISTS -> Icons.AutoMirrored.Filled.QueueMusic
        HomeSection.NOW_PLAYING_ON_SERVER -> Icons.Filled.People
        HomeSection.RADIO_STATIONS -> Icons.Filled.SettingsInputAntenna
        HomeSection.MADE_FOR_YOU -> Icons.Filled.AutoAwesome
        HomeSection.RENLEVO_MIXES -> Icons.Filled.GraphicEq
        HomeSection.PINNED -> Icons.Outlined.OutlinedPushPin
        HomeSection.YOUR_LAST_FM -> Icons.Filled.BarChart
        HomeSection.YOUR_MIXES -> Icons.Filled.Shuffle
        HomeSection.YOUR_LISTEN_BRAINZ -> Icons.Filled.Waves
        HomeSection.ON_THIS_DAY -> Icons.Filled.CalendarMonth
        HomeSection.RELEASED_ON_THIS_DAY -> Icons.Filled.EventRepeat
        HomeSection.BECAUSE_YOU_LISTENED -> Icons.AutoMirrored.Filled.AltRoute
        HomeSection.MOST_PLAYED -> Icons.Filled.Whatshot
        HomeSection.RECENTLY_PLAYED -> Icons.Filled.History
        HomeSection.RECENTLY_ADDED -> Icons.Filled.LibraryAdd
        HomeSection.NEW_RELEASES -> Icons.Filled.EventAvailable
        HomeSection.FRESH_FINDS -> Icons.Filled.TravelExplore
        HomeSection.RANDOM_PICKS -> Icons.Filled.Casino
        HomeSection.FAVORITE_ARTISTS -> Icons.Filled.Mic
        HomeSection.FAVORITED -> Icons.Filled.Favorite
        HomeSection.YEAR_IN_REVIEW -> Icons.Filled.CardGiftcard
    }

/**
 * Draws one editor row: drag handle, section glyph, title with optional reason, caption and action
 * link, then the move buttons and the visibility toggle. `enabled` greys the row and stops the
 * toggle, but the move buttons and drag still work.
 */
@Composable
private fun SectionRow(
    icon: ImageVector,
    title: String,
    visible: Boolean,
    onToggle: () -> Unit,
    subtitle: String? = null,
    hiddenReason: String? = null,
    action: Pair<String, () -> Unit>? = null,
    enabled: Boolean = true,
    onMoveUp: (() -> Unit)? = null,
    onMoveDown: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    dragHandleModifier: Modifier? = null,
) {
    val colors = DesktopThemeColors.getColors()
    // The caller's modifier comes first, so its zIndex, translation and size callback cover the
    // whole row. The measured height used as the drag stride therefore includes the 6 dp vertical
    // padding.
    Row(
        modifier = modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(Dimens.rowSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The slot is 24 dp even without a handle, which keeps the glyphs aligned. The drag input
        // is attached to this Box only, so a drag can start only from the handle.
        Box(
            modifier = (dragHandleModifier ?: Modifier).size(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            if (dragHandleModifier != null) {
                Icon(
                    imageVector = Icons.Filled.DragIndicator,
                    contentDescription = "Drag to reorder",
                    tint = colors.textTertiary,
                    modifier = Modifier.size(16.dp),
                )
            }
        }
        // Fixed-width slot for the section glyph.
        Box(modifier = Modifier.width(26.dp), contentAlignment = Alignment.Center) {
            // The glyph colour follows visibility alone and ignores `enabled`.
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = when {
                    visible -> colors.accent
                    else -> colors.textTertiary
                },
                modifier = Modifier.size(18.dp),
            )
        }
        Column(modifier = Modifier.weight(1f)) {
            // A disabled row is greyed whether or not it is switched on, because the `enabled`
            // check comes first.
            Text(
                text = title,
                color =
                    when {
                        !enabled -> colors.textTertiary
                        visible -> colors.textPrimary
                        else -> colors.textSecondary
                    },
                style = AppTypography.bodyMd,
            )
            // Why a section is not on Home goes above the description.
            if (hiddenReason != null) {
                Text(
                    text = hiddenReason,
                    color = colors.textTertiary,
                    style = AppTypography.secondary,
                )
            }
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    color = colors.textTertiary,
                    style = AppTypography.secondary,
                )
            }
            // Rendered as accent-coloured text that runs the paired lambda when pressed.
            if (action != null) {
                Text(
                    text = action.first,
                    color = colors.accent,
                    style = AppTypography.secondary.copy(fontWeight = FontWeight.SemiBold),
                    modifier = Modifier.onPress(action.second),
                )
            }
        }
        // Move buttons, or an empty slot of the same size at either end of the list.
        if (onMoveUp != null) {
            EditorRowIcon(Icons.Filled.KeyboardArrowUp, "Move up", onMoveUp)
        } else {
            // A blank box the size of the button keeps the toggle column aligned on the first and
            // last rows.
            Box(modifier = Modifier.size(24.dp))
        }
        if (onMoveDown != null) {
            EditorRowIcon(Icons.Filled.KeyboardArrowDown, "Move down", onMoveDown)
        } else {
            Box(modifier = Modifier.size(24.dp))
        }
        // The description names what a click will do. A disabled row still shows the toggle, faded
        // to 40% alpha, but pressing it does nothing.
        EditorRowIcon(
            icon = if (visible) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
            description = if (visible) "Hide ${title}" else "Show ${title}",
            onClick = { if (enabled) onToggle() },
            tint =
                when {
                    !enabled -> colors.textTertiary.copy(alpha = 0.4f)
                    visible -> colors.accent
                    else -> colors.textTertiary
                },
        )
    }
}

/**
 * 24 dp pressable square with a 16 dp glyph. A null tint falls back to the secondary text colour.
 */
@Composable
private fun EditorRowIcon(
    icon: ImageVector,
    description: String,
    onClick: () -> Unit,
    tint: androidx.compose.ui.graphics.Color? = null,
) {
    val colors = DesktopThemeColors.getColors()
    Box(
        modifier =
            Modifier
                .size(24.dp)
                .clip(RoundedCornerShape(AppShapes.icon))
                .onPress(onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = description,
            tint = tint ?: colors.textSecondary,
            modifier = Modifier.size(16.dp),
        )
    }
}
