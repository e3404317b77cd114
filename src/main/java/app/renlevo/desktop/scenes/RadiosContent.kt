/*
 * Builds the radios scene's header area and fills a lazy grid with that header followed by one
 * tile per station. Search text and the filter live in MutableState holders owned by the caller,
 * and are read and written only through the small accessor functions here. RadiosContent shows the
 * header, then adds the no-network notice when the store reports that outcome. radiosGridContent
 * always puts the header item first, then the stations in list order, and each station tile passes
 * its own station to the play, favorite, edit and delete callbacks.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.RadioStation
import app.renlevo.android.model.RadioStationStore
import app.renlevo.desktop.AppTypography
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens

// The no-network notice, the search and filter state helpers,
// the radios header content and the grid population for the radios scene.

@Composable
fun RadioNoNetworkNotice(modifier: Modifier = Modifier) {
    // Colors are read on each composition: textSecondary tints the icon and detail line, and
    // textPrimary colors the title.
    val colors = DesktopThemeColors.getColors()
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(Dimens.spacingSmall),
    ) {
        // A null contentDescription marks the icon as decorative, so accessibility services skip
        // it and rely on the two text lines beside it.
        androidx.compose.material3.Icon(
            imageVector = Icons.Filled.WifiOff,
            contentDescription = null,
            tint = colors.textSecondary,
            modifier = Modifier.size(18.dp),
        )
        // The Row puts spacingSmall between the icon and this column, and the column puts 2.dp
        // between the title and detail lines.
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = "No internet connection",
                color = colors.textPrimary,
                style = AppTypography.titleMedium,
            )
            Text(
                text = "Saved radio stations need a network to play.",
                color = colors.textSecondary,
                style = AppTypography.bodyMedium,
            )
        }
    }
}

// Callback that ignores the toggled value.
private fun noOpToggle(enabled: Boolean) {
}

// Plain read/write accessors over the scene's state holders.
private fun MutableState<String>.readSearchText(): String = this.value

/**
 * Assigning value notifies every composable that read this state, so they recompose with the new
 * text.
 */
private fun MutableState<String>.writeSearchText(value: String) { this.value = value }

private fun MutableState<RadioStationHolder?>.readFilter(): RadioStationHolder? = this.value

/**
 * Unlike clearFilter, this writer accepts null and stores it as is.
 */
private fun MutableState<RadioStationHolder?>.writeFilter(value: RadioStationHolder?) { this.value = value }

private fun MutableState<RadioStation?>.readSelectedStation(): RadioStation? = this.value

private fun MutableState<RadioStation?>.writeSelectedStation(station: RadioStation?) {
    this.value = station
}

/**
 * The remembered onQueryChange in RadiosContent calls this, so header edits land in the caller's
 * searchText holder.
 */
private fun onSearchChanged(searchText: MutableState<String>, value: String) {
    searchText.writeSearchText(value)
}

// Resets the filter to an empty holder rather than to null.
private fun clearFilter(filter: MutableState<RadioStationHolder?>) {
    // The stored value is a non-null holder wrapping null, so code that tests the state for null
    // sees a value here.
    filter.writeFilter(RadioStationHolder(null))
}

@Composable
internal fun RadiosContent(
    stations: List<RadioStation>,
    trailingContent: (@Composable RowScope.() -> Unit)?,
    isPlaying: Boolean,
    onTogglePlay: (Boolean) -> Unit,
    stationOffline: Boolean,
    searchText: MutableState<String>,
    filterHolder: MutableState<RadioStationHolder?>,
) {
    // Reading value during composition subscribes RadiosContent to the search text, so each write
    // through onQueryChange recomposes it.
    val query = searchText.readSearchText()
    val onQueryChange = remember { { value: String -> onSearchChanged(searchText, value) } }
    // Empty list gives false and any non-empty list gives true; for example, 0 stations gives
    // false and 3 gives true.
    val hasStations = stations.isNotEmpty()
    // The clear-filter action is only offered when trailing content is present.
    val onClearFilter = if (trailingContent != null) {
        remember { { clearFilter(filterHolder) } }
    } else {
        null
    }
    RadiosHeader(query, onQueryChange, hasStations, onClearFilter, isPlaying, onTogglePlay)
    // The outcome depends only on the station count and the offline flag, and only NO_NETWORK adds
    // anything below the header.
    val outcome = RadioStationStore.outcomeFor(stations.size, stationOffline)
    if (outcome == RadioStationStore.LoadOutcome.NO_NETWORK) {
        // The notice gets spacingLarge on both sides and spacingSmall below, on top of the full
        // width that it fills inside.
        RadioNoNetworkNotice(
            modifier = Modifier
                .padding(horizontal = Dimens.spacingLarge)
                .padding(bottom = Dimens.spacingSmall),
        )
    }
}

// Full-width header item followed by one grid item per station, keyed by station id.
private fun LazyGridScope.radiosGridContent(
    stations: List<RadioStation>,
    header: @Composable () -> Unit,
    onPlayStation: (RadioStation) -> Unit,
    stationArtwork: @Composable (RadioStation, Modifier) -> Unit,
    onToggleFavorite: (RadioStation) -> Unit,
    favoriteIds: Set<String>,
    onEditStation: (RadioStation) -> Unit,
    onDeleteStation: (RadioStation) -> Unit,
    stationMenu: @Composable (RadioStation, Modifier) -> Unit,
    selectedStation: MutableState<RadioStation?>,
    filterHolder: MutableState<RadioStationHolder?>,
) {
    // maxLineSpan makes the header fill a whole row at any column count; with 3 columns, for
    // example, its span is 3. The fixed key keeps its identity stable across updates.
    item(key = "radios-header", span = { GridItemSpan(maxLineSpan) }) {
        header()
    }
    // A station with id 42 gets the key station-42. The prefix keeps station keys apart from the
    // header key, and ids must be unique because a lazy grid rejects duplicate keys.
    items(stations, key = { station -> "station-${station.id}" }) { station ->
        RadioStationGridItem(
            station,
            onPlayStation,
            stationArtwork,
            onToggleFavorite,
            favoriteIds,
            onEditStation,
            onDeleteStation,
            stationMenu,
            selectedStation,
            filterHolder,
        )
    }
}

/** A station's tile in [radiosGridContent]: a click plays it, its menu favors, edits or deletes it. */
@Composable
private fun RadioStationGridItem(
    station: RadioStation,
    onPlayStation: (RadioStation) -> Unit,
    stationArtwork: @Composable (RadioStation, Modifier) -> Unit,
    onToggleFavorite: (RadioStation) -> Unit,
    favoriteIds: Set<String>,
    onEditStation: (RadioStation) -> Unit,
    onDeleteStation: (RadioStation) -> Unit,
    stationMenu: @Composable (RadioStation, Modifier) -> Unit,
    selectedStation: MutableState<RadioStation?>,
    filterHolder: MutableState<RadioStationHolder?>,
) = RadioTileWithMenu(station, { onPlayStation(station) }, { onToggleFavorite(station) }, { onEditStation(station) }, station.name,
    { _, modifier -> stationArtwork(station, modifier) }, station.id in favoriteIds, { onDeleteStation(station) })
