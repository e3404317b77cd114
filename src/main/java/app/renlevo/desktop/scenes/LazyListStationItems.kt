/*
 * Renders one lazy-list row per index: renderItem fetches the station, its label and its selected
 * flag, and builds the no-argument handlers passed to StationListItem. Play and queue handlers
 * write the station into the shared holderState or stationState, so the enclosing screen learns of
 * the choice by observing those states. Play, queue and action handlers exist only when their
 * matching constructor parameter is non-null; otherwise StationListItem gets null for them.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.renlevo.android.model.RadioStation

class LazyListStationItems(
    private val stations: List<RadioStation>,
    private val labelOf: (RadioStation) -> String,
    private val playWrapper: Function4<*, *, *, *, *>?,
    private val queueWrapper: ((RadioStation) -> Unit)?,
    private val selectedIds: Set<Any>,
    private val actionCallback: ((RadioStation) -> Unit)?,
    private val tapCallback: (RadioStation) -> Unit,
    private val contentSlot: Function4<*, *, *, *, *>,
    private val holderState: MutableState<RadioStationHolder?>,
    private val stationState: MutableState<RadioStation?>
) {
    // Callbacks are remembered per station so recomposition keeps their identity.
    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
        val station = stations[index]
        val label = labelOf(station)
        val onPlay: (() -> Unit)? = if (playWrapper != null) remember(station) { StationWrapperSelectorCopy(station, holderState) } else null
        val onQueue: (() -> Unit)? = if (queueWrapper != null) remember(station) { StationSelectorCopy(station, stationState) } else null
        // Selection compares station.id against selectedIds, so it follows the id rather than the
        // RadioStation instance.
        val selected = selectedIds.contains(station.id)
        val onAction: (() -> Unit)? = if (actionCallback != null) remember(actionCallback, station) { StationCallbackRunnerAlt(actionCallback, station) } else null
        val onTap: () -> Unit = remember(tapCallback, station) { StationCallbackRunnerAlt2(tapCallback, station) }

        StationListItem(
            station,
            onTap,
            onPlay,
            onQueue,
            label,
            contentSlot,
            selected,
            onAction
        )
    }
}
