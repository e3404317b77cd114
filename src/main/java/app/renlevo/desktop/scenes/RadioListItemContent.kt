package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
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
    private val onArtistClick: (MixPlaylist) -> Unit,
    private val onSecondary: ((MixPlaylist) -> Unit)?,
    private val onPress: ((MixPlaylist) -> Unit)?,
    private val uiStrings: ScheduleHelper.UiStrings,
    private val showArtwork: Boolean,
    private val coverResolver: (MixPlaylist) -> Any?,
    private val coverTag: String,
    private val colors: DesktopColors,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // The index must lie within items, or this throws.
        val station = items[i]
        // Keyed on station and query only, so a change to uiStrings alone keeps the cached
        // caption.
        val caption = remember(station, query) {
            station.resolveText(query, uiStrings, TasteMatchSuffix)
        }

        // A null caption becomes an empty string in the tile, while the card receives it as null.
        if (compact) {
            // Compact layout: a button tile with the hover lift modifier.
            app.renlevo.desktop.scenes.mixButtonTile(
                button = station.button,
                title = station.buttonTitle,
                caption = caption ?: "",
                extraModifier = app.renlevo.desktop.scenes.hoverRowLift(Modifier),
                testTag = station.tag.value,
                onClick = remember(onArtistClick, station) { app.renlevo.desktop.scenes.ArtistIdClickHandler(onArtistClick, station) },
            )
        } else {
            // The tile width and the square cover size both follow the
            // current tile size.
            val w = Modifier.width(HomeTileSizing.homeSmallSide(tileSize))
            val side = HomeTileSizing.homeSmallSide(tileSize)
            // Handlers are remembered per callback and station so the card keeps the same instance
            // across recompositions; a null onSecondary or onPress stays null rather than being
            // wrapped.
            HoverLiftCard(
                modifier = w,
                onClick = remember(onArtistClick, station) { app.renlevo.desktop.scenes.ArtistIdSelectHandler(onArtistClick, station) },
                onSecondary = onSecondary?.let { remember(it, station) { app.renlevo.desktop.scenes.ArtistIdTapHandler(it, station) } },
                onPress = onPress?.let { remember(it, station) { app.renlevo.desktop.scenes.ArtistIdPressHandler(it, station) } },
                coverModifier = Modifier.size(side),
                cover = MixCardCover(station, showArtwork, coverResolver, coverTag),
                labels = MixCardLabels(station, colors, caption),
            )
        }
    }
}
