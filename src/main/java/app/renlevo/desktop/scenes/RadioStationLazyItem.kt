/*
 * Draws the radio station card for one index of a lazy list. The list, colours, click callback and
 * optional cover URL mapper are fixed at construction, and renderItem is called with each index
 * the list shows. The card's side comes from BaseCoverSide through homeCoverSide.
 * StationArtworkContent fills the cover box, with the station name and display host below it.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.renlevo.android.model.RadioStation
import app.renlevo.android.model.RadioStationUtils
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopColors

/** The side a station's cover has on Home before the tile size scales it. */
internal val BaseCoverSide = 160.dp

/** Lazy list item content for a radio station card in the radio stations shelf. */
class RadioStationLazyItem(
    private val stations: List<RadioStation>,
    private val colors: DesktopColors,
    private val onStationSelected: (RadioStation) -> Unit,
    private val coverUrl: ((String) -> String)?,
) { // the item lambda

    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
        // The index must be within stations; an out-of-range index makes the list lookup throw
        // IndexOutOfBoundsException.
        val station = stations[index]
        // Keyed on both callback and station, so the same click action is kept across
        // recompositions and is rebuilt only when either one changes.
        val onClick = remember(onStationSelected, station) { StationClickAction(onStationSelected, station) }
        // Width and cover size both use homeCoverSide(BaseCoverSide), so the card is as wide as
        // its square cover. Both text lines are cut to one line with an ellipsis.
        HoverLiftCard(
            modifier = Modifier.width(homeCoverSide(BaseCoverSide)),
            contentModifier = Modifier.size(homeCoverSide(BaseCoverSide)),
            backgroundColor = colors.elevated,
            onClick = onClick,
            boxContent = {
                StationArtworkContent(
                    station,
                    colors,
                    coverUrl,
                ).invoke(this)
            },
            columnContent = {
                Text(
                    text = station.name,
                    style = homeTitleStyle(AppTypography.cardTitle),
                    color = colors.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = RadioStationUtils.displayHost(station),
                    style = homeSubtitleStyle(AppTypography.cardSubtitle),
                    color = colors.textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            },
        )
    }
}
