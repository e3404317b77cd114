package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.renlevo.android.model.TrackRowAccessories as AccessoryLayout
import app.renlevo.android.model.TrackRowLayout as AccessoryLayoutEngine
import app.renlevo.android.model.AccessoryKind as AccessorySlotType

/** Whether a compact badge shows its label ([AccessoryBadgeSlots]). */
val LocalLabelVisible = staticCompositionLocalOf { false }

/** Whether song rows show a quality badge (Settings: `showQualityInSongLists`). */
val LocalQualityBadgeEnabled = staticCompositionLocalOf { true }

/** Provides the resolved accessory layout to [AccessorySlot]. */
private val LocalAccessoryLayout = compositionLocalOf<AccessoryLayout?> { null }

/** Lays out accessory slots in a row, showing as many of them as fit the available width. */
@Composable
fun TrackRowAccessoryCluster(
    accessoryLayout: AccessoryLayout,
    startPadding: Dp,
    endPadding: Dp,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Reserved width scales with the font scale.
    val badgeReserveDp = AccessoryLayoutEngine.clampWidth(90.0 * LocalDensity.current.fontScale).toFloat().dp
    // Keyed on accessoryLayout, so a new input resets the state, and slots see the full input
    // until the first measure resolves it.
    val layoutState = remember(accessoryLayout) { mutableStateOf(accessoryLayout) }

    Layout(
        modifier = modifier,
        content = { CompositionLocalProvider(LocalAccessoryLayout provides layoutState.value) { content() } },
        measurePolicy = remember(startPadding, badgeReserveDp, endPadding, accessoryLayout, layoutState) {
            MeasurePolicy { measurables, constraints ->
                val startPx = startPadding.roundToPx()
                // Each slot is measured with unbounded width and the parent's max height.
                val childConstraints = Constraints(maxHeight = constraints.maxHeight)
                // Hidden slots are measured too, because every width feeds the fitting check.
                val placeables = measurables.map { it to it.measure(childConstraints) }
                // Children without an AccessorySlotType layoutId count as KEPT.
                val slotsOnly = placeables.map { (m, p) -> (m.layoutId as? AccessorySlotType ?: AccessorySlotType.KEPT) to p.width }
                // With unbounded width, no limit applies. Bounded example: maxWidth 400px, reserve
                // 90px and end 16px leave a 294px budget.
                val availableBudget = if (constraints.hasBoundedWidth)
                    (constraints.maxWidth - badgeReserveDp.roundToPx() - endPadding.roundToPx()).toDouble()
                else Double.MAX_VALUE
                val resolved = AccessoryLayoutEngine.firstFitting(accessoryLayout, availableBudget) { layout ->
                    AccessoryLayoutEngine.totalWidth(layout, slotsOnly, startPx).toDouble()
                }
                // Writing the resolved layout back recomposes the slots so hidden ones lose their
                // semantics; the inequality check keeps equal results from invalidating again.
                if (layoutState.value != resolved) layoutState.value = resolved

                val visibleMeasured = placeables.filter { resolved.isShown(it.first.layoutId as? AccessorySlotType ?: AccessorySlotType.KEPT) }
                val chosenWidth = AccessoryLayoutEngine.totalWidth(resolved, slotsOnly, startPx).coerceIn(constraints.minWidth, constraints.maxWidth)
                // With no visible slot the height is 0, then raised to minHeight.
                val maybeHeight = visibleMeasured.maxOfOrNull { it.second.height } ?: 0
                val totalHeight = maybeHeight.coerceIn(constraints.minHeight, constraints.maxHeight)
                layout(chosenWidth, totalHeight) {
                    // startPx acts as the gap between slots; the first slot sits at 0.
                    var offsetX = 0
                    visibleMeasured.forEach { (_, p) ->
                        p.placeRelative(offsetX, (totalHeight - p.height) / 2)
                        offsetX += p.width + startPx
                    }
                }
            }
        },
    )
}

/**
 * Tags a candidate accessory slot's content with its slot type and clears its semantics
 * when the active [LocalAccessoryLayout] does not show it.
 */
@Composable
fun AccessorySlot(slot: AccessorySlotType, content: @Composable () -> Unit) {
    val layout = LocalAccessoryLayout.current
    // Outside a cluster there is no layout, so the slot shows.
    val show = layout?.isShown(slot) ?: true
    // Hidden slots stay composed and measured but are never placed; only their semantics are
    // cleared.
    val slotModifier = Modifier.layoutId(slot).then(if (show) Modifier else Modifier.clearAndSetSemantics {})
    Box(modifier = slotModifier, contentAlignment = Alignment.TopStart) {
        content()
    }
}

/**
 * Renders the content in both the full and the compact badge slot; the cluster shows
 * whichever the resolved layout allows.
 */
@Composable
fun AccessoryBadgeSlots(content: @Composable () -> Unit) {
    AccessorySlot(AccessorySlotType.BADGE_FULL) { content() }
    // The compact slot renders the content with LocalLabelVisible set to true.
    AccessorySlot(AccessorySlotType.BADGE_COMPACT) {
        CompositionLocalProvider(LocalLabelVisible provides true) { content() }
    }
}
