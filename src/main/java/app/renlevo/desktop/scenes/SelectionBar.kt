package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.ArrowCircleDown
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.Tooltip
import app.renlevo.desktop.onPress
import app.renlevo.desktop.scenes.SearchActions.Action
import app.renlevo.desktop.scenes.SearchActions.ActionKind

// The select-mode affordances for a song list: a Select toggle, the gutter check, and the
// multi-select action bar.

/**
 * The "Select" toggle that switches a view into multi-select mode. A caption-style label (not a
 * button) whose text reads off [SearchActions.toggleLabel]; dimmed and inert when not [enabled].
 */
@Composable
fun SelectToggleButton(selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val colors = DesktopThemeColors.current()
    Tooltip("Choose several songs at once.") {
        // When disabled no press handler is attached, so the 0.4 alpha is the only visible sign of
        // it.
        Text(
            text = SearchActions.toggleLabel(selected),
            color = colors.textSecondary,
            style = AppTypography.Typography.caption(),
            modifier = Modifier
                .alpha(if (enabled) 1f else 0.4f)
                .then(if (enabled) Modifier.onPress(onClick) else Modifier)
                .padding(horizontal = Dimens.Spacing.spacingTiny(), vertical = Dimens.Spacing.spacingTiny()),
        )
    }
}

/** The circle-check gutter marker drawn at a leading edge while selecting (`selected` filled). */
@Composable
fun SelectionCheck(selected: Boolean) {
    val colors = DesktopThemeColors.current()
    Icon(
        if (selected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
        contentDescription = if (selected) "Selected" else "Not selected",
        modifier = Modifier.padding(end = Dimens.Spacing.spacingSmall()).size(18.dp),
        tint = if (selected) colors.accentSolid else colors.textTertiary,
    )
}

/**
 * Keeps the shared player bar tucked while [selecting], and releases it when this leaves the
 * composition.
 */
@Composable
fun StandsTheBarDownWhileSelecting(selecting: Boolean) {
    // Runs on first composition and again on every change of selecting, so turning selection off
    // also untucks the bar.
    LaunchedEffect(selecting) {
        OfferVisibilityState.instance.setTucked(selecting)
    }
    // LaunchedEffect only runs when the key changes, so leaving the composition while still
    // selecting would leave the bar tucked; this release on dispose always untucks it.
    DisposableEffect(Unit) {
        onDispose { OfferVisibilityState.instance.setTucked(false) }
    }
}

/**
 * The reserved bottom-bar height for a select-mode view: the expanded bar's when [selecting],
 * the collapsed one's otherwise.
 */
fun selectionBarHeight(selecting: Boolean): Dp =
    if (selecting) Dimens.Spacing.barExpanded() else Dimens.Spacing.barCollapsed()

/**
 * The multi-select action row: the selection count followed by a horizontally scrolling strip of
 * action capsules. [compact] switches to the elevated background; [onRate], when given, turns the
 * Rate action into a star menu; [onRemove], when given, adds a red-tinted Remove action.
 */
@Composable
fun MultiSelectActionBar(
    selectedCount: Int,
    totalCount: Int,
    onSelectAll: () -> Unit,
    onPlay: (() -> Unit)?,
    onQueue: () -> Unit,
    onPlaylist: () -> Unit,
    onDownload: () -> Unit,
    onRockbox: (() -> Unit)?,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
    onRate: ((Int) -> Unit)? = null,
    onRemove: (() -> Unit)? = null,
) {
    val colors = DesktopThemeColors.current()
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(if (compact) colors.elevated else colors.chrome),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
            // A 1 dp rule in the focused colour separates the bar from the content above.
            Box(Modifier.fillMaxWidth().height(1.dp).background(colors.focused))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = Dimens.Spacing.spacingMedium(),
                        vertical = Dimens.Spacing.spacingSmall(),
                    ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.spacingTight()),
            ) {
                // One unwrapped line so a long count never pushes the action strip onto a second
                // row.
                Text(
                    SearchActions.selectionLabel(selectedCount),
                    color = colors.textSecondary,
                    style = AppTypography.Typography.label().copy(fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
                    maxLines = 1,
                    softWrap = false,
                )
                // The weighted box takes whatever width the count label leaves, right-aligns the
                // strip when it fits and lets it scroll sideways when it does not.
                Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(Dimens.Spacing.spacingTight()),
                    ) {
                        // The has flags come from whether each optional handler is non-null, so
                        // the strip is built from the handlers actually supplied.
                        SearchActions.actionsFor(
                            selectedCount, totalCount,
                            showPlay = onPlay != null, showRockbox = onRockbox != null,
                            showRate = onRate != null, showRemove = onRemove != null,
                        ).forEach { action ->
                            // Missing optional handlers fall back to a no-op; Rate is handled by its menu.
                            val click: () -> Unit = when (action.kind) {
                                ActionKind.SELECT_ALL -> onSelectAll
                                ActionKind.PLAY -> onPlay ?: {}
                                ActionKind.QUEUE -> onQueue
                                ActionKind.PLAYLIST -> onPlaylist
                                // Rate never acts on a direct press; its rating comes from the
                                // menu entries.
                                ActionKind.RATE -> { {} }
                                ActionKind.DOWNLOAD -> onDownload
                                ActionKind.ROCKBOX -> onRockbox ?: {}
                                ActionKind.REMOVE -> onRemove ?: {}
                            }
                            val tip = action.help
                            // The tooltip is shown only when the action carries help text.
                            Tooltip(tip, tip != null) {
                                // A Rate capsule opens the star menu only when both a handler
                                // exists and the action is enabled; otherwise it falls through to
                                // a plain capsule whose click is the no-op above.
                                if (action.kind == ActionKind.RATE && onRate != null && action.enabled) {
                                    // Keyed on onRate so a new handler rebuilds the entries; the
                                    // items are wrapped in a lambda and built only when the menu
                                    // asks for them.
                                    val ratingItems = remember(onRate) { { buildRatingItems(onRate) } }
                                    // onClick is null so the capsule itself adds no press handler
                                    // and the press reaches the menu.
                                    RenleVoMenu.CapsuleButton(items = ratingItems) { BarCapsule(action, onClick = null) }
                                } else {
                                    BarCapsule(action, click)
                                }
                            }
                        }
                    }
                }
            }
        }
}

/**
 * The star-rating menu entries, highest first, followed by a divider and "Clear rating", which
 * rates 0.
 */
fun buildRatingItems(onRate: (Int) -> Unit): List<MenuEntry> = buildList {
    // Counts down so the menu reads 5, 4, 3, 2, 1 Stars; only 1 takes the singular label.
    for (stars in 5 downTo 1) {
        add(MenuEntry.Item(if (stars == 1) "1 Star" else "$stars Stars") { onRate(stars) })
    }
    add(MenuEntry.Divider)
    // Clearing passes 0 to the same callback, so onRate must accept 0 as well as 1 to 5.
    add(MenuEntry.Item("Clear rating") { onRate(0) })
}

/** Background alpha of the red-tinted Remove capsule. */
private const val DESTRUCTIVE_TINT_ALPHA = 0.18f

/**
 * One action capsule: an optional leading icon and the action's label. Clickable only when the
 * action is enabled and [onClick] is given.
 */
@Composable
private fun BarCapsule(action: Action, onClick: (() -> Unit)?) {
    val colors = DesktopThemeColors.current()
    val icon = when (action.kind) {
        ActionKind.SELECT_ALL -> null
        ActionKind.PLAY -> Icons.Filled.PlayArrow
        ActionKind.QUEUE -> Icons.AutoMirrored.Filled.PlaylistAdd
        ActionKind.PLAYLIST -> Icons.AutoMirrored.Filled.QueueMusic
        ActionKind.RATE -> Icons.Filled.StarBorder
        ActionKind.DOWNLOAD -> Icons.Filled.ArrowCircleDown
        ActionKind.ROCKBOX -> Icons.Filled.Storage
        ActionKind.REMOVE -> Icons.Filled.RemoveCircleOutline
    }
    // Every kind not listed, from Queue to Rockbox, gets the accent at 0.18 alpha with accent
    // text.
    val (bg, fg) = when (action.kind) {
        ActionKind.SELECT_ALL -> colors.elevated to colors.textPrimary
        ActionKind.PLAY -> colors.accentSolid to colors.onAccent
        // Remove wears the destructive colour so it stands apart from the other actions.
        ActionKind.REMOVE -> colors.destructive.copy(alpha = DESTRUCTIVE_TINT_ALPHA) to colors.destructive
        else -> colors.accentSolid.copy(alpha = 0.18f) to colors.accentSolid
    }
    // Disabled actions are drawn at 0.4 alpha and never take a press, even when a click is given.
    Row(
        modifier = Modifier
            .alpha(if (action.enabled) 1f else 0.4f)
            .clip(CircleShape)
            .background(bg)
            .then(if (action.enabled && onClick != null) Modifier.onPress(onClick) else Modifier)
            .padding(horizontal = if (icon == null) 10.dp else 12.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // The icon has no description because the label text beside it already names the action.
        if (icon != null) Icon(icon, contentDescription = null, modifier = Modifier.size(13.dp), tint = fg)
        Text(
            action.label,
            color = fg,
            style = AppTypography.Typography.label().copy(fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
            maxLines = 1,
        )
    }
}
