package app.renlevo.desktop.scenes

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.PointerMatcher
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.onClick
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.platform.testTag
import app.renlevo.android.api.MixPlaylist
import app.renlevo.android.model.ScheduleHelper
import app.renlevo.desktop.DesktopColors

/**
 * One lazy-list row: a button tile when compact, otherwise a hover card with cover and labels.
 */
class RadioListItemContent(
    private val items: List<MixPlaylist>,
    private val query: String,
    private val compact: Boolean,
    private val onArtistClick: (String) -> Unit,
    private val onSecondary: ((String) -> Unit)?,
    private val onPress: ((String) -> Unit)?,
    private val uiStrings: ScheduleHelper.UiStrings,
    private val showArtwork: Boolean,
    private val coverResolver: ((String) -> String)?,
    private val coverTag: String,
    private val colors: DesktopColors,
) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        // The index must lie within items, or this throws.
        val station = items[i]
        // Keyed on station, query and uiStrings, so a change to any of them rebuilds the
        // caption.
        val caption = remember(station, query, uiStrings) {
            station.resolveText(query, uiStrings, TasteMatchSuffix)
        }

        // A null caption becomes an empty string in the tile, while the card receives it as null.
        if (compact) {
            // Compact layout: a button tile with the hover lift modifier.
            MixButtonTile(
                spec = station.button,
                title = station.buttonTitle,
                subtitle = caption ?: "",
                modifier = Modifier.hoverRowLift().testTag(station.tag.text),
                onClick = remember(onArtistClick, station) { ArtistIdSelectHandler(onArtistClick, station) },
            )
        } else {
            // The tile width and the square cover size both follow the
            // current tile size.
            val w = Modifier.width(homeSmallSide(BaseCoverSide))
            val side = homeSmallSide(BaseCoverSide)
            // Handlers are remembered per callback and station so the card keeps the same instance
            // across recompositions; a null onSecondary or onPress stays null rather than being
            // wrapped.
            // A secondary click runs onSecondary; onPress is the play button that hovering shows.
            val secondary = onSecondary?.let { remember(it, station) { ArtistIdTapHandler(it, station) } }
            HoverLiftCard(
                modifier = secondary?.let { w.onClick(matcher = PointerMatcher.mouse(PointerButton.Secondary), onClick = it) } ?: w,
                onClick = remember(onArtistClick, station) { ArtistIdSelectHandler(onArtistClick, station) },
                onPlay = onPress?.let { remember(it, station) { ArtistIdPressHandler(it, station) } },
                contentModifier = Modifier.size(side),
                boxContent = { MixCardCover(station, !showArtwork, coverResolver, coverTag).invoke(this) },
                columnContent = { MixCardLabels(station, colors, caption).invoke(this) },
            )
        }
    }
}
