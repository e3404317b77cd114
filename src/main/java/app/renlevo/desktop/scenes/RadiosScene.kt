/*
 * Shows radio stations as either an adaptive grid of tiles or a scrolling list, ordered by
 * favorites and narrowed by a typed filter. The scene keeps three pieces of remembered state (the
 * filter text, the station being added or edited, and the station awaiting deletion) and passes
 * them to both layouts and to the dialogs drawn over them. Setting the edit target opens the
 * add/edit prompt, and setting the pending station opens the delete confirmation. Each dialog's
 * callbacks go to RadiosSceneParts. A scrollbar follows whichever scroll state belongs to the
 * layout on screen.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.StationFilter
import app.renlevo.android.model.RadioStation
import app.renlevo.android.model.RadioStationDraft
import app.renlevo.desktop.DesktopThemeColors
import app.renlevo.desktop.Dimens

private val CardWidth: Dp = 240.dp

@Composable
fun RadiosScene(
    stations: List<RadioStation>,
    isLoading: Boolean,
    errorMessage: String?,
    onStationSelected: (RadioStation) -> Unit,
    stationLabel: (RadioStation) -> String = RadioStation::name,
    artwork: (@Composable (url: String, modifier: Modifier) -> Unit)? = null,
    onRetry: (() -> Unit)? = null,
    onSubmitStation: ((String, String, String?) -> Unit)? = null,
    onSaveStation: ((RadioStation, String, String, String?) -> Unit)? = null,
    onDeleteStation: ((RadioStation) -> Unit)? = null,
    isGridView: Boolean = false,
    onViewSwitch: (Boolean) -> Unit = { },
    showSearch: Boolean = true,
    favorites: Set<String> = emptySet(),
    onStationLongPress: ((RadioStation) -> Unit)? = null,
    modifier: Modifier = Modifier,
    stationOffline: Boolean = false,
) {
    val palette = DesktopThemeColors.colors
    val filterText = remember { mutableStateOf("") }
    // Favorites are applied first through StationFilter.prioritizeStations, then the text filter
    // runs on that result. Because filterText.value is one of the keys, each keystroke recomputes
    // the visible list.
    val visibleStations = remember(stations, filterText.value, favorites) {
        filterStations(StationFilter.prioritizeStations(stations, favorites), filterText.value)
    }
    // Null means no prompt is open. A holder whose station is null opens the prompt in Add mode,
    // and a holder carrying a station opens it in Edit mode.
    val editTarget = remember { mutableStateOf<RadioStationHolder?>(null) }
    // Holds the station whose delete confirmation is showing; the grid builder receives it as
    // deleting.
    val selectedStation = remember { mutableStateOf<RadioStation?>(null) }
    // Both scroll states are remembered on every composition, so each layout keeps its own
    // position while the scene stays composed.
    val listState = rememberLazyListState()
    val gridState = rememberLazyGridState()
    // The grid is only used when there is no error and something to show.
    val useGrid = isGridView && errorMessage == null && stations.isNotEmpty() && visibleStations.isNotEmpty()
    // Take isGridView true with a filter that matches nothing: visibleStations is empty, useGrid
    // is false, and the list branch runs. Only radiosList receives isLoading, errorMessage and
    // onRetry.
    Box(modifier = modifier.fillMaxSize()) {
        // Both layouts share one header, so the filter text and edit target are the same state
        // whichever layout is shown. AddStationSlot is passed only when onSubmitStation is
        // non-null.
        val header: @Composable () -> Unit = {
            // A column, so that in the grid's header cell the notice stands under the header, as in the list.
            Column { RadiosContent(stations, onSubmitStation?.let { AddStationSlot }, isGridView, onViewSwitch, stationOffline, filterText, editTarget) }
        }
        if (useGrid) {
            // The grid uses spacingLarge at the sides, while the list uses spacingMedium. Both
            // reserve Dimens.bottomPadding at the end.
            LazyVerticalGrid(
                columns = rememberStationGridCells(GridCellMinWidth, GridCellMaxWidth),
                modifier = Modifier.fillMaxSize().background(palette.background),
                state = gridState,
                contentPadding = PaddingValues(
                    start = Dimens.spacingLarge,
                    top = Dimens.spacingLarge,
                    end = Dimens.spacingLarge,
                    bottom = Dimens.bottomPadding,
                ),
                verticalArrangement = Arrangement.spacedBy(Dimens.spacingMedium),
                horizontalArrangement = Arrangement.spacedBy(Dimens.spacingSmall),
            ) {
                stationGridItems(
                    visibleStations,
                    header,
                    stationLabel,
                    onSaveStation,
                    onDeleteStation,
                    favorites,
                    onStationLongPress,
                    onStationSelected,
                    artwork,
                    editTarget,
                    selectedStation,
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().background(palette.background),
                state = listState,
                contentPadding = PaddingValues(
                    start = Dimens.spacingMedium,
                    top = Dimens.spacingLarge,
                    end = Dimens.spacingMedium,
                    bottom = Dimens.bottomPadding,
                ),
                verticalArrangement = Arrangement.spacedBy(0.dp),
            ) {
                // The with block brings the radiosList extension from RadiosSceneParts into scope
                // on the LazyColumn's list scope.
                with(RadiosSceneParts) { radiosList(
                    header,
                    isLoading,
                    errorMessage,
                    stations,
                    visibleStations,
                    onRetry,
                    onSubmitStation,
                    filterText,
                    onStationSelected,
                    artwork,
                    onStationLongPress,
                    favorites,
                    stationLabel,
                    onDeleteStation,
                    onSaveStation,
                    editTarget,
                    selectedStation,
                ) }
            }
        }
        // This is drawn after the lazy content inside the Box, so it sits above it. Title, button
        // label and draft all depend on whether the holder carries a station: an edited station is
        // copied through RadioStationDraft.fromStation, and an addition starts from an empty
        // draft.
        editTarget.value?.let { keep ->
            val editing = keep.station
            StationPrompt(
                title = if (editing != null) "Edit Radio Station" else "Add Radio Station",
                confirmLabel = if (editing != null) "Save" else "Add",
                station = editing?.let { RadioStationDraft.fromStation(it) }
                    ?: RadioStationDraft(),
                onConfirm = { name, url, homePage ->
                    RadiosSceneParts.submitEdit(editing, onSubmitStation, onSaveStation, editTarget, name, url, homePage)
                },
                onDismiss = { RadiosSceneParts.dismissEdit(editTarget) },
            )
        }
        // The scrollbar is bound to the Box scope and to the state of the layout actually
        // composed, so switching layouts moves it to the other scroll state.
        if (useGrid) {
            AutoHideScrollbar(this, gridState)
        } else {
            AutoHideScrollbar(this, listState)
        }
        // The dialog appears only while a station is pending deletion. Its confirm and dismiss
        // paths both go through RadiosSceneParts with the same state holder.
        selectedStation.value?.let { station ->
            ConfirmDialog(
                title = "Delete \"${station.name}\"?",
                text = "This removes the station from your server for all clients.",
                confirmLabel = "Delete",
                onConfirm = { RadiosSceneParts.confirmDelete(onDeleteStation, station, selectedStation) },
                onDismiss = { RadiosSceneParts.dismiss(selectedStation) },
            )
        }
    }
}

/**
 * Used as the minimum column width for the adaptive grid. Ignoring spacing, 640dp of available
 * width fits 4 columns (640 / 150), each stretched to 160dp.
 */
private val GridCellMinWidth: Dp = 150.dp
private val GridCellMaxWidth: Dp = 200.dp

/** Columns of tiles at least [min] wide; [max] is the widest a tile grows to within its cell. */
@Composable
private fun rememberStationGridCells(min: Dp, max: Dp) = remember(min, max) { GridCells.Adaptive(min) }

/** The header over the whole row, then a tile per station ([LazyGridStationItems]): a click plays it, its menu favors, edits or deletes it. */
private fun LazyGridScope.stationGridItems(
    stations: List<RadioStation>,
    header: @Composable () -> Unit,
    stationLabel: (RadioStation) -> String,
    onSaveStation: ((RadioStation, String, String, String?) -> Unit)?,
    onDeleteStation: ((RadioStation) -> Unit)?,
    favorites: Set<String>,
    onToggleFavorite: ((RadioStation) -> Unit)?,
    onPlay: (RadioStation) -> Unit,
    artwork: (@Composable (url: String, modifier: Modifier) -> Unit)?,
    editTarget: MutableState<RadioStationHolder?>,
    deleting: MutableState<RadioStation?>,
) {
    // The header spans maxLineSpan, so it fills a whole row above the tiles. Its fixed key keeps
    // it stable as the station items change.
    item(key = "radios-header", span = { GridItemSpan(maxLineSpan) }) { header() }
    // One LazyGridStationItems instance serves every tile. The artwork function is wrapped in
    // StationArtworkSlot so it can travel as the four-argument function that the cells take.
    val cells = LazyGridStationItems(stations, stationLabel, onSaveStation, onDeleteStation, favorites, onToggleFavorite, onPlay,
        StationArtworkSlot(artwork), editTarget, deleting)
    // Each key is built from the station id. Compose requires lazy keys to be unique, so two
    // stations sharing an id cannot appear together.
    items(stations.size, key = { "station-${stations[it].id}" }) { cells.renderItem(this, it) }
}

/** Only its presence counts: the header offers Add. */
private val AddStationSlot: @Composable RowScope.() -> Unit = { }

/** Carries the tiles' artwork through the station cells, which take it as a four-argument function they only hand on. */
private class StationArtworkSlot(val artwork: (@Composable (String, Modifier) -> Unit)?) : (Any?, Any?, Any?, Any?) -> Unit {
    /**
     * Calling the slot draws nothing and returns Unit. The wrapped artwork is read back only
     * through stationArtwork.
     */
    override fun invoke(url: Any?, modifier: Any?, composer: Any?, changed: Any?) = Unit
}

/**
 * The safe cast returns null for any function that is not a StationArtworkSlot, and also when the
 * slot's own artwork is null. In both cases the tile or row is given no artwork.
 */
private fun stationArtwork(slot: Function4<*, *, *, *, *>) = (slot as? StationArtworkSlot)?.artwork

/** A station's grid tile: [onEdit] and [onDelete] open their dialogs, [onFavorite] stars it. */
@Composable
internal fun StationGridItem(
    station: RadioStation, onPlay: () -> Unit, onEdit: (() -> Unit)?, onDelete: (() -> Unit)?, label: String,
    artwork: Function4<*, *, *, *, *>, isFavorite: Boolean, onFavorite: (() -> Unit)?,
) = RadioTileWithMenu(station, onPlay, onFavorite, onEdit, label, stationArtwork(artwork), isFavorite, onDelete)

/** A station's list row, with the same actions as [StationGridItem]. */
@Composable
internal fun StationListItem(
    station: RadioStation, onPlay: () -> Unit, onEdit: (() -> Unit)?, onDelete: (() -> Unit)?, label: String,
    artwork: Function4<*, *, *, *, *>, isFavorite: Boolean, onFavorite: (() -> Unit)?,
) = RadiosScene.RadioRowWithMenu(station, onPlay, onEdit, onDelete, label, stationArtwork(artwork), isFavorite, onFavorite)
