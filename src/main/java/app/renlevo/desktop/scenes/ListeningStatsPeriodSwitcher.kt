/*
 * Draws a labelled segmented control for picking a statistics period. The caller owns the
 * selection: a press only calls onChange, so the highlight moves only when the caller passes a new
 * selected value back in. Chips appear in the declaration order of TimeRange.entries.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.renlevo.desktop.AppShapes
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens
import app.renlevo.desktop.onPress

/** Period switcher: one chip per statistics filter; pressing a chip reports that filter to [onChange]. */
@Composable
internal fun PeriodSwitcher(selected: TimeRange, onChange: (TimeRange) -> Unit) {
	val colors = DesktopThemeColors.colors
	Row(
		horizontalArrangement = Arrangement.spacedBy(Dimens.smSpacing),
		verticalAlignment = Alignment.CenterVertically,
	) {
		Text("Period", style = AppTypography.label, color = colors.textPrimary)
		// IntrinsicSize.Max together with weight(1f) on every chip sizes the track so each chip is
		// as wide as the widest label, then caps the whole track at 420dp. Past that cap the chips
		// narrow equally.
		Row(
			modifier =
				Modifier
					.width(IntrinsicSize.Max)
					.widthIn(max = 420.dp)
					.clip(RoundedCornerShape(AppShapes.extraLarge))
					.background(colors.inputBackground)
					.border(1.dp, colors.focused, RoundedCornerShape(AppShapes.extraLarge))
					.padding(2.dp),
			horizontalArrangement = Arrangement.spacedBy(2.dp),
			verticalAlignment = Alignment.Top,
		) {
			TimeRange.entries.forEach { option ->
				val isSelected = option == selected
				Box(
					modifier =
						Modifier
							.weight(1f)
							.clip(RoundedCornerShape(AppShapes.pill))
							.background(
								if (isSelected) {
									colors.accentSolid
								} else {
									// Unselected chips stay transparent so the track's input
									// background shows through them.
									Color.Transparent
								},
							).onPress { onChange(option) }
							.padding(horizontal = Dimens.lgSpacing, vertical = 5.dp),
					contentAlignment = Alignment.Center,
				) {
					// A single line keeps every chip the same height when the 420dp cap squeezes a
					// long title.
					Text(
						text = option.title,
						color = if (isSelected) colors.onAccent else colors.textSecondary,
						maxLines = 1,
						style = AppTypography.caption,
					)
				}
			}
		}
	}
}
