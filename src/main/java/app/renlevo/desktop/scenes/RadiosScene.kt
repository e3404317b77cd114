package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.MultiLineText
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
    onAddClick: (() -> Unit)? = null,
    onSubmitStation: ((String, String, String) -> Unit)? = null,
    onSaveStation: ((RadioStation, String, String, String) -> Unit)? = null,
    onDeleteStation: ((RadioStation) -> Unit)? = null,
    isGridView: Boolean = false,
    onViewSwitch: (Boolean) -> Unit = { },
    showSearch: Boolean = true,
    favorites: Set<String> = emptySet(),
    onStationLongPress: ((RadioStation) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val palette = DesktopThemeColors.colors
    val filterText = remember { mutableStateOf("") }
    // Recomputed only when the stations, the filter text or the favorites change. Favorites are
    // moved to the front first, and the search then runs on that order.
    val visibleStations = remember(stations, filterText.value, favorites) {
        runStationSearch(MultiLineText.prioritizeStations(stations, favorites), filterText.value)
    }
    // A null value means no dialog is open. A holder whose station is null opens the "Add" form,
    // and one with a station opens the "Edit" form.
    val editTarget = remember { mutableStateOf<RadioStationHolder?>(null) }
    val selectedStation = remember { mutableStateOf<RadioStation?>(null) }
    // Both states are always remembered, so each layout keeps its scroll position when the view is
    // switched.
    val listState = rememberLazyListState()
    val gridState = rememberLazyGridState()
    // The grid is only used when there is no error and something to show.
    val useGrid = isGridView && errorMessage == null && stations.isNotEmpty() && visibleStations.isNotEmpty()
    // The dialogs and the scrollbar come after the list or grid in this Box, so they are drawn on
    // top of it.
    Box(modifier = modifier.fillMaxSize()) {
        // Both layouts take the header as an item, so it scrolls with the stations instead of
        // staying fixed.
        val header: @Composable () -> Unit = {
            RadiosHeader(stations, onSubmitStation, isGridView, onViewSwitch, showSearch, filterText, editTarget)
        }
        if (useGrid) {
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
            // This path also covers the error, loading and empty cases, because useGrid is false
            // whenever any of them applies.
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
                stationListItems(
                    errorMessage,
                    isLoading,
                    stations,
                    visibleStations,
                    header,
                    onAddClick,
                    onSubmitStation,
                    filterText,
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
        }
        editTarget.value?.let { keep ->
            val editing = keep.station
            stationPrompt(
                title = if (editing != null) "Edit Radio Station" else "Add Radio Station",
                confirmLabel = if (editing != null) "Save" else "Add",
                initial = editing?.let { RadioStationDraft.fromStation(it) }
                    ?: RadioStationDraft(),
                onSubmit = { name, url, homePage ->
                    dispatchStationEdit(editing, onSubmitStation, onSaveStation, editTarget, name, url, homePage)
                },
                onDismiss = { dismissEditDialog(editTarget) },
            )
        }
        // This must follow the same useGrid decision as the content above, so the scrollbar is
        // tied to the state of the container actually shown.
        if (useGrid) {
            ScrollbarOverlay(gridState)
        } else {
            ScrollbarOverlay(listState)
        }
        // A non-null station opens the delete confirmation, and the deletion only runs when it is
        // confirmed.
        selectedStation.value?.let { station ->
            ConfirmPrompt(
                title = "Delete \"${station.name}\"?",
                message = "This removes the station from your server for all clients.",
                confirmLabel = "Delete",
                onConfirm = { confirmRadioSelection(onDeleteStation, station, selectedStation) },
                onDismiss = { dismissRadioDialog(selectedStation) },
            )
        }
    }
}
