/*
 * Builds the Quick Play section: a header and a horizontally scrolling row of cards. QuickPlayRow
 * lays out four fixed mode cards and then one card per extra. Every card goes through
 * QuickPlayCardWithMenu, which draws QuickPlayCardBody directly when it has no menu entries, or
 * wraps it in a RenleVoMenu capsule button when it does. The menu entries are built from the
 * caller's optional callbacks, and QuickPlayCardBody keeps its own hover state for the scale and
 * border effects.
 */
package app.renlevo.desktop.scenes

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.SettingsInputAntenna
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.renlevo.android.model.QuickPlayExtra
import app.renlevo.android.model.QuickPlayLabels
import app.renlevo.android.model.QuickPlayMode

import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.onPress

/** Quick Play: the four fixed mode cards followed by the user's extras, in a horizontally scrolling row. */
@Composable
fun QuickPlayRow(
    onModeSelected: (PlayMode) -> Unit,
    /** Extra cards shown after the fixed ones. Empty = only the four fixed cards. */
    extras: List<QuickPlayExtra> = emptyList(),
    /** Called when an extra card is clicked. */
    onExtraClick: (QuickPlayExtra) -> Unit = {},
    /** When set, every card gets a menu offering "Edit Quick Play…". */
    onEdit: (() -> Unit)? = null,
    /** Called from an extra card's "Remove from Quick Play" menu entry. */
    onRemoveExtra: (QuickPlayExtra) -> Unit = {},
    /** Random Album Radio's start or stop, in the Random Album card's menu. */
    randomAlbumRadio: MenuEntry? = null,
) {
    // Null when onEdit is absent, which makes the fixed cards plain. The same list is shared by
    // the Shuffle, Favorites and Random Artist cards.
    val editEntries = onEdit?.let { listOf(MenuEntry.Item("Edit Quick Play\u2026", onClick = it)) }
    // horizontalScroll lets the cards run past the window width. The scroll state is remembered,
    // so the scroll position survives recomposition.
    Row(
        modifier = Modifier
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = Dimens.horizontalPadding)
            .padding(vertical = Dimens.verticalPadding),
        horizontalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
    ) {
        // The fixed cards always appear in this order. Each one takes its label from a
        // QuickPlayMode and reports the matching PlayMode value to onModeSelected.
        QuickPlayCard(
            QuickPlayMode.SHUFFLE_MIX,
            Icons.Filled.Shuffle,
            editEntries,
        ) { onModeSelected(PlayMode.SHUFFLE_MIX) }
        // The radio entry goes first when present. With both set the menu is [radio, Edit], with
        // only the radio it is [radio], with only onEdit it is [Edit], and with neither it is
        // null, giving a plain card.
        QuickPlayCard(
            QuickPlayMode.RANDOM_ALBUM,
            Icons.Filled.Layers,
            randomAlbumRadio?.let { listOf(it) + editEntries.orEmpty() } ?: editEntries,
        ) { onModeSelected(PlayMode.RANDOM_ALBUM) }
        QuickPlayCard(
            QuickPlayMode.FAVORITES,
            Icons.Filled.Favorite,
            editEntries,
        ) { onModeSelected(PlayMode.FAVORITES) }
        QuickPlayCard(
            QuickPlayMode.RANDOM_ARTIST,
            Icons.Filled.Mic,
            editEntries,
        ) { onModeSelected(PlayMode.RANDOM_ARTIST) }
        // Extras keep their list order, and an empty list adds nothing. Each iteration's lambdas
        // capture that iteration's extra, so Remove and click act on the right item even when
        // names repeat.
        for (extra in extras) {
            QuickPlayCardWithMenu(
                extra.name,
                QuickPlayLabels.describe(extra.kind),
                kindIcon(extra.kind),
                if (onEdit == null) {
                    null
                } else {
                    listOf(
                        MenuEntry.Item("Edit Quick Play\u2026", onClick = onEdit),
                        MenuEntry.Item("Remove from Quick Play", onClick = { onRemoveExtra(extra) }),
                    )
                },
            ) { onExtraClick(extra) }
        }
    }
}

/** Section header: the title, wrapped in an edit menu when editable. */
@Composable
fun QuickPlayHeader(onEdit: (() -> Unit)?) {
    // The title is held as a lambda so the same Text can be drawn either bare or as the content of
    // the capsule button.
    val title: @Composable () -> Unit = { Text("Quick Play") }
    if (onEdit == null) {
        title()
    } else {
        RenleVoMenu.CapsuleButton(
            items = {
                listOf(MenuEntry.Item("Edit Quick Play\u2026", onClick = onEdit))
            },
        ) { title() }
    }
}

/** Icon shown for an extra of the given kind. */
fun kindIcon(kind: QuickPlayExtra.Kind): ImageVector {
    // Checks the kind against three values in turn. Any other kind falls through to the microphone
    // icon.
    if (kind == QuickPlayExtra.Kind.GENRE) {
        return Icons.Filled.LibraryMusic
    }
    if (kind == QuickPlayExtra.Kind.RADIO_STATION) {
        return Icons.Filled.SettingsInputAntenna
    }
    if (kind == QuickPlayExtra.Kind.PLAYLIST) {
        return Icons.AutoMirrored.Filled.QueueMusic
    }
    return Icons.Filled.Mic
}

/**
 * Fixed cards use the mode's own title and subtitle, then follow the same path as extras.
 */
@Composable
private fun QuickPlayCard(
    mode: QuickPlayMode,
    icon: ImageVector,
    menu: List<MenuEntry>?,
    onClick: () -> Unit,
) {
    QuickPlayCardWithMenu(mode.title, mode.subtitle, icon, menu, onClick)
}

/** Plain card when there are no menu entries, otherwise the card wrapped in a menu. */
@Composable
private fun QuickPlayCardWithMenu(
    title: String,
    subtitle: String,
    icon: ImageVector,
    menu: List<MenuEntry>?,
    onClick: () -> Unit,
) {
    // Only null gives a plain card. An empty non-null list still goes through the capsule button.
    if (menu == null) {
        QuickPlayCardBody(title, subtitle, icon, onClick)
    } else {
        RenleVoMenu.CapsuleButton(
            items = { menu },
        ) { QuickPlayCardBody(title, subtitle, icon, onClick) }
    }
}

/**
 * Draws a card of fixed 220dp width: an accent icon tile beside a title and subtitle, with hover
 * feedback.
 */
@Composable
private fun QuickPlayCardBody(
    title: String,
    subtitle: String,
    icon: ImageVector,
    onClick: () -> Unit,
) {
    val colors = DesktopThemeColors.current
    // The remembered source ties hoverable, which writes hover events, to collectIsHoveredAsState,
    // which reads them back as state.
    val interactions = remember { MutableInteractionSource() }
    val hovered by interactions.collectIsHoveredAsState()
    // Animates from 1 to 1.02 over 140ms, so a 220dp card draws about 224.4dp wide. The scale
    // modifier does not change layout size, so neighbouring cards do not move.
    val scale by animateFloatAsState(targetValue = if (hovered) 1.02f else 1f, animationSpec = tween(durationMillis = 140))
    // Border tint contrasts with the theme: white on dark, black on light.
    val contrast = if (colors.isDark) Color.White else Color.Black
    // Scale is applied before clip, background and border so all three grow together. Hover and
    // press come before padding, so the whole card, including its 12dp inset, responds. The border
    // alpha jumps between 0.08 and 0.18 without animating.
    Row(
        modifier = Modifier
            .width(220.dp)
            .scale(scale)
            .clip(RoundedCornerShape(AppShapes.cardCorner))
            .background(colors.elevated)
            .border(
                width = 1.dp,
                color = contrast.copy(alpha = if (hovered) 0.18f else 0.08f),
                shape = RoundedCornerShape(AppShapes.cardCorner),
            )
            .hoverable(interactions)
            .onPress(onClick)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 40dp tile sits behind an 18dp icon, with the accent colour at 18% alpha as its
        // background.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(AppShapes.iconCorner))
                .background(colors.accentSolid.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center,
        ) {
            // contentDescription is null because the title text beside the icon carries the
            // meaning.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = colors.resolvedAccentSolid,
            )
        }
        // Both lines are capped at one line with an ellipsis, so long extra names cannot stretch
        // the fixed-width card.
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = title,
                color = colors.textPrimary,
                style = AppTypography.titleStyle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = subtitle,
                color = colors.textSecondary,
                style = AppTypography.subtitleStyle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
