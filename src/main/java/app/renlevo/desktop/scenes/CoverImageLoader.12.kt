package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renlevo.android.model.BadgeFactory
import app.renlevo.android.model.BadgeStyle
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.Tooltip
import app.renlevo.desktop.onPress

object CoverImageLoader {

    @Composable
    private fun SleepTimerBadge(
        colors: DesktopColors,
        color: Color,
        onClick: () -> Unit,
        endOfTrack: Boolean,
        remainingMillis: Long?,
        state: androidx.compose.runtime.MutableState<Long>,
    ) {
        // Chrome is painted under the 14% tint so the pill reads the same over any backdrop;
        // clipping first keeps both fills inside the circle.
        Row(
            modifier = Modifier
                .clip(CircleShape)
                .background(colors.chrome)
                .background(color.copy(alpha = 0.14f))
                .border(1.dp, color.copy(alpha = 0.35f), CircleShape)
                .onPress(onClick)
                .padding(horizontal = 5.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Bedtime, "Cancel sleep timer", modifier = Modifier.size(9.dp), tint = color)
            // With neither end-of-track nor a remaining time, no label is shown and the badge is
            // only the icon.
            val label = when {
                endOfTrack -> "End of track"
                // Shows remainingMillis less whatever readLongState returns for state, e.g. 300000
                // and 60000 format 240000 ms.
                remainingMillis != null -> formatDuration(remainingMillis - readLongState(state))
                else -> null
            }
            if (label != null) Text(label, color = color, maxLines = 1, style = AppTypography.baseStyle.copy(fontSize = 9.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace, lineHeight = 11.sp))
        }
    }

    private fun isMenuOpen(menuOpen: MutableState<Boolean>) = menuOpen.value
    private fun setMenuOpen(menuOpen: MutableState<Boolean>, open: Boolean) { menuOpen.value = open }
    private fun openMenu(menuOpen: MutableState<Boolean>) = setMenuOpen(menuOpen, true)
    private fun closeMenu(menuOpen: MutableState<Boolean>) = setMenuOpen(menuOpen, false)

    @Composable
    private fun QualityChip(
        primary: BadgeFactory.Badge,
        colors: DesktopColors,
        accentColor: Color,
        badgeStateHolder: BadgeStateHolder?,
        onClick: (() -> Unit)?,
    ) {
        // Per-chip flag; while true, QualityChipPopup also shows the AudioPathPopover.
        val menuOpen = remember { androidx.compose.runtime.mutableStateOf(false) }
        val label = BadgeFactory.prettyLabels(primary.text)
        val chipTextStyle = AppTypography.baseStyle.copy(
            fontSize = 8.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            lineHeight = 10.sp,
        )
        // Same layering as the sleep badge: opaque chrome, then the translucent accent on top.
        val chipModifier = Modifier
            .clip(RoundedCornerShape(3.dp))
            .background(colors.chrome)
            .background(accentColor.copy(alpha = 0.14f))
            .border(1.dp, accentColor.copy(alpha = 0.38f), RoundedCornerShape(3.dp))
            .padding(horizontal = 4.dp, vertical = 1.dp)

        QualityChipPopup(
            holder = badgeStateHolder,
            content = {
                QualityChipContent(content = {
                    Text(
                        label,
                        modifier = chipModifier.then(if (onClick != null) Modifier.onPress(onClick) else Modifier),
                        color = accentColor,
                        maxLines = 1,
                        style = chipTextStyle,
                    )
                })
            },
            menuOpen = menuOpen,
        )
    }

    /**
     * A present onEvent receives every pick, the current style included; without it, onDismiss
     * runs only when the pick differs, and re-picking the current style does nothing.
     */
    private fun handleAudioPathSelection(popups: FlameMarkOptions, style: BadgeStyle, currentStyle: BadgeStyle) {
        if (popups.onEvent != null) {
            popups.onEvent(style)
        } else if (style != currentStyle) {
            popups.onDismiss?.invoke()
        }
    }

    /**
     * Opening sets the shared flag that QualityChipPopup watches; the submenu has one entry per
     * BadgeStyle with only currentStyle checked.
     */
    private fun audioPathMenuItems(menuOpen: androidx.compose.runtime.MutableState<Boolean>, currentStyle: BadgeStyle, popups: FlameMarkOptions) = listOf(
        MenuEntry.Item("Audio Path") { openMenu(menuOpen) },
        MenuEntry.Submenu(
            label = "Player badge style",
            entries = BadgeStyle.entries.map { style ->
                MenuEntry.Checkable(
                    label = style.displayName,
                    isChecked = style == currentStyle,
                ) { handleAudioPathSelection(popups, style, currentStyle) }
            },
        ),
    )

    @Composable
    private fun QualityChipContent(content: @Composable () -> Unit) {
        Tooltip("Opens the Audio Path.") { content() }
    }

    @Composable
    private fun QualityChipPopup(
        holder: BadgeStateHolder?,
        content: @Composable () -> Unit,
        menuOpen: androidx.compose.runtime.MutableState<Boolean>,
    ) {
        // The chip is always composed; the popover is added beside it only while the flag is true.
        QualityChipMenuContent(content)
        if (isMenuOpen(menuOpen)) {
            // Remembered inside the branch, so it leaves composition when the menu closes and is
            // recreated on the next open.
            val onDismiss: () -> Unit = remember { { closeMenu(menuOpen) } }
            AudioPathPopover(holder = holder, onDismiss = onDismiss)
        }
    }

    @Composable
    private fun QualityChipMenuContent(content: @Composable () -> Unit) { content() }
}
