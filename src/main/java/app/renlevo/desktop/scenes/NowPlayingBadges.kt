/*
 * Two small badge composables. SleepTimerBadge shows a sleep-timer countdown that highlights on
 * hover and calls onClick when clicked. It keeps a tick timestamp that a coroutine refreshes every
 * second, and it derives the remaining time from endMs minus that tick. BadgeChip is a static
 * accent-tinted chip with an icon and a label. It can optionally replace its children's
 * accessibility semantics with a single description.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Tooltip
import kotlinx.coroutines.delay

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun SleepTimerBadge(
    endMs: Long?,
    onClick: () -> Unit,
    compact: Boolean = false
) {
    val colors = DesktopThemeColors.getColors()
    // Tick each second so the label counts down.
    var tickMs by remember(endMs) { mutableStateOf(System.currentTimeMillis()) }
    // The effect restarts when endMs changes and is cancelled when it leaves composition. endMs is
    // a fixed value inside it, so a null end time skips the loop entirely, and a non-null one
    // ticks until cancellation.
    LaunchedEffect(endMs) {
        while (endMs != null) {
            delay(1_000)
            tickMs = System.currentTimeMillis()
        }
    }
    // The hover flag is remembered inside the tooltip content, so it lives alongside the Row whose
    // pointer events update it.
    Tooltip("Sleep timer (click to cancel)") {
        var hovered by remember { mutableStateOf(false) }
        val bg = if (hovered) colors.chromeActive else Color.Transparent
        val fg = if (hovered) colors.text else colors.accentSolid
        // Null when there is no timer or the end time is now or past. For example, endMs = tick +
        // 5_000 gives 5000, while tick + 0 gives null and leaves the label blank.
        val remaining = endMs?.minus(tickMs)?.takeIf { it > 0 }
        // The two stacked paddings give compact mode 2dp horizontal and 0dp vertical in total.
        // Normal mode gets 4dp horizontal and 2dp vertical.
        Row(
            modifier =
                Modifier
                    .clip(RoundedCornerShape(3.dp))
                    .background(bg)
                    .onPointerEvent(PointerEventType.Enter) { hovered = true }
                    .onPointerEvent(PointerEventType.Exit) { hovered = false }
                    .clickable { onClick() }
                    .padding(horizontal = (if (compact) 1 else 4).dp, vertical = (if (compact) 0 else 2).dp)
                    .padding(horizontal = if (compact) 1.dp else 0.dp),
            horizontalArrangement = Arrangement.spacedBy((if (compact) 2 else 3).dp)
        ) {
            Icon(
                Icons.Default.Bedtime,
                contentDescription = null,
                modifier = Modifier.size(if (compact) 9.dp else 11.dp),
                tint = fg
            )
            // Compact mode shows only the icon.
            if (!compact) {
                // Worked example: 125_400 ms gives totalSec 125, which becomes "2:05". Minutes are
                // not capped, so 3_700_000 ms becomes "61:40". A null remaining time yields an
                // empty label.
                val label =
                    remaining?.let { ms ->
                        val totalSec = ms / 1000
                        val m = totalSec / 60
                        val s = totalSec % 60
                        "$m:${s.toString().padStart(2, '0')}"
                    } ?: ""
                Text(
                    label,
                    color = fg,
                    style =
                        AppTypography
                            .labelStyle()
                            .copy(fontSize = 9.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
                )
            }
        }
    }
}

@Composable
internal fun BadgeChip(
    icon: ImageVector,
    label: String,
    contentDescription: String? = null
) {
    val colors = DesktopThemeColors.getColors()
    val accent = colors.accentSolid
    // With a description, clearAndSetSemantics replaces the Row's merged semantics, so assistive
    // tools read only that text. Without one, the Text's label stays exposed, and the icon adds
    // nothing because its contentDescription is null.
    val accessibility =
        contentDescription?.let { description ->
            Modifier.clearAndSetSemantics { this.contentDescription = description }
        } ?: Modifier
    // Clip runs before the backgrounds so both fills follow the rounded corners. The opaque chrome
    // fill sits under the 14% accent tint, so the tint looks the same whatever is behind the chip.
    Row(
        modifier =
            Modifier
                .then(accessibility)
                .clip(RoundedCornerShape(3.dp))
                .background(colors.chrome)
                .background(accent.copy(alpha = 0.14f))
                .border(1.dp, accent.copy(alpha = 0.38f), RoundedCornerShape(3.dp))
                .padding(horizontal = 5.dp, vertical = 1.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(8.dp),
            tint = accent
        )
        // A single line keeps the chip at a fixed height even when the label is long.
        Text(
            label,
            color = accent,
            maxLines = 1,
            style =
                AppTypography.labelStyle().copy(
                    fontSize = 8.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = 10.sp
                )
        )
    }
}
