/*
 * Draws a playback speed panel and a popup that hosts it. PlaybackSpeedPanel holds no state of its
 * own: it draws from a PlaybackSpeedSetting and reports each edit as a new setting through
 * onSpeedChange, so the caller owns storage. PlaybackSpeedPopover reads a SettingEntry from
 * LocalPlaybackSpeedState, shows the panel only for the PlayerLayout that matches the entry's
 * mode, and routes the panel's edits to entry.write. Nothing appears unless a non-null entry is
 * provided higher in the composition.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import app.renlevo.android.model.PlaybackSpeedSetting
import app.renlevo.android.model.PlaybackSpeedUtil
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors

/**
 * Fixed width, so the panel keeps the same size whatever the readout or subtitle text.
 */
private val PanelWidth: Dp = 300.dp

/** The playback speed state the popover shows, or null when none is open. */
val LocalPlaybackSpeedState: ProvidableCompositionLocal<SettingEntry?> = staticCompositionLocalOf<SettingEntry?> { null }

/**
 * Playback speed panel: the current speed readout, a speed slider, a
 * "Keep pitch" switch and a reset button. Every change goes to [onSpeedChange].
 */
@Composable
fun PlaybackSpeedPanel(
    speedSetting: PlaybackSpeedSetting,
    onSpeedChange: (PlaybackSpeedSetting) -> Unit,
    subtitle: String? = null,
) {
    // Theme colours are read once here and shared by every Text below.
    val colors = DesktopThemeColors.value
    Column(
        modifier = Modifier.width(PanelWidth).padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            text = "Playback Speed",
            color = colors.textSecondary,
            style = AppTypography.Typography.title(),
        )
        // The semantics block gives screen readers a fixed label plus the current speed as state,
        // instead of just the bare number.
        Text(
            text = speedSetting.formattedSpeed,
            modifier = Modifier.semantics {
                contentDescription = "Playback Speed"
                stateDescription = speedSetting.formattedSpeed
            },
            color = colors.textPrimary,
            style = TextStyle(
                fontSize = 44.sp,
                fontWeight = FontWeight.SemiBold,
                fontFeatureSettings = "tnum", // tabular digits keep the readout's width steady
            ),
        )
        // When no subtitle is given, the row is left out entirely, so the 16.dp spacing doesn't
        // leave a blank gap.
        if (subtitle != null) {
            Text(
                text = subtitle,
                color = colors.textTertiary,
                style = AppTypography.Typography.caption(),
                textAlign = TextAlign.Center,
            )
        }
        // Slider from 0.5x to 2.0x with the range ends labelled below it.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // No steps are set, so the slider moves continuously across the range. Each drag event
            // goes through withSpeed, and the callback fires only when that returns a different
            // object: the !== test compares references, not values.
            Slider(
                value = speedSetting.speed.toFloat(),
                onValueChange = { raw ->
                    val next = speedSetting.withSpeed(raw.toDouble())
                    if (next !== speedSetting) onSpeedChange(next)
                },
                modifier = Modifier.fillMaxWidth().semantics {
                    contentDescription = "Playback Speed"
                    stateDescription = speedSetting.formattedSpeed
                },
                valueRange = 0.5f..2.0f,
                colors = sliderColors(),
            )
            // The Spacer's weight pushes the two labels to opposite ends, lining them up under the
            // slider's ends.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) {
                // Labels go through PlaybackSpeedUtil.formatSpeed with the same bounds as
                // valueRange; change both together.
                Text(
                    text = PlaybackSpeedUtil.formatSpeed(0.5),
                    color = colors.textTertiary,
                    style = AppTypography.Typography.caption(),
                )
                Spacer(Modifier.weight(1f))
                Text(
                    text = PlaybackSpeedUtil.formatSpeed(2.0),
                    color = colors.textTertiary,
                    style = AppTypography.Typography.caption(),
                )
            }
        }
        // Unlike the slider, this handler has no identity check and always reports the result of
        // withKeepPitch.
        SwitchRow(
            title = "Keep pitch",
            description = null,
            checked = speedSetting.keepPitch,
            onCheckedChange = { next ->
                onSpeedChange(speedSetting.withKeepPitch(next))
            },
        )
        // The button stays disabled while the setting already reports isNormalSpeed, so reset is
        // offered only after a change.
        RenleVoButton(
            text = "Reset",
            variant = ButtonVariant.SECONDARY,
            onClick = {
                onSpeedChange(speedSetting.resetSpeed())
            },
            enabled = !speedSetting.isNormalSpeed,
        )
    }
}

/**
 * Shows [PlaybackSpeedPanel] in a popup while the current playback speed
 * state belongs to [layout].
 */
@Composable
fun PlaybackSpeedPopover(layout: PlayerLayout) {
    // With no entry in the composition local, nothing is drawn.
    val entry = LocalPlaybackSpeedState.current ?: return
    // Each layout can place its own popover; only the one whose layout equals entry.mode renders.
    if (entry.mode != layout) return
    val colors = DesktopThemeColors.value
    // Dismissal calls entry.setMode(null); if that clears mode, the check above stops drawing on
    // the next composition. focusable lets the popup take input focus.
    Popup(
        popupPositionProvider = AnchoredPopupPositionProvider,
        onDismissRequest = { entry.setMode(null) },
        properties = PopupProperties(
            focusable = true,
        ),
    ) {
        val shape = RoundedCornerShape(AppShapes.cornerRadius())
        // The same shape feeds shadow, clip and border so their corners match. The shadow comes
        // before the clip so it is drawn outside the clipped area.
        Box(
            modifier = Modifier
                .shadow(12.dp, shape)
                .clip(shape)
                .background(colors.chrome)
                .border(1.dp, colors.focused, shape),
            contentAlignment = Alignment.TopStart,
        ) {
            // note is invoked on every recomposition here, so its current text is passed as the
            // subtitle each time.
            PlaybackSpeedPanel(entry.setting.value, entry.write, entry.note.invoke())
        }
    }
}
