/*
 * Builds the scrolling station list for the desktop radios scene, along with the small handlers
 * that open and close its edit and delete flows. radiosList puts a header first, followed by
 * either one state message or the station rows. Row actions only store a station in the caller's
 * editing or deleting state. Later, submitEdit, dismissEdit, confirmDelete and dismiss set that
 * state back to null and run the matching add, update or delete callback. A null callback removes
 * its row action or menu entry, and a null onAdd changes the empty-list wording.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.SettingsInputAntenna
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.RadioStation
import app.renlevo.desktop.DesktopColors
import app.renlevo.desktop.onPress

/**
 * Keeps no fields of its own; every piece of mutable state these functions change is passed in by
 * the caller.
 */
object RadiosSceneParts {
    /**
     * One scrolling list for the whole scene: the header is the first item,
     * then the error, loading, empty or no-match message, or the stations.
     */
    internal fun LazyListScope.radiosList(
        header: @Composable () -> Unit,
        loading: Boolean,
        error: String?,
        radios: List<RadioStation>,
        browsing: List<RadioStation>,
        onRetry: (() -> Unit)?,
        onAdd: ((name: String, url: String, homepageUrl: String?) -> Unit)?,
        searchQuery: MutableState<String>,
        onPlay: (RadioStation) -> Unit,
        tileContent: (@Composable (String, Modifier) -> Unit)?,
        onToggleFavorite: ((RadioStation) -> Unit)?,
        favoriteIds: Set<String>,
        label: (RadioStation) -> String,
        onDelete: ((RadioStation) -> Unit)?,
        onUpdate: ((RadioStation, name: String, url: String, homepageUrl: String?) -> Unit)?,
        editing: MutableState<RadioStationHolder?>,
        deleting: MutableState<RadioStation?>,
    ) {
        // A fixed key lets the lazy list keep the header as the same item when the items below it
        // change.
        item(key = "radios-header") {
            header()
        }
        when {
            error != null -> stateItem("radios-error") {
                StateBox(
                    Icons.Filled.CloudOff,
                    "Couldn't load radios",
                    error,
                    stateBoxStyle,
                    if (onRetry != null) "Try again" else null,
                    onRetry,
                )
            }
            // The spinner appears only while nothing is loaded; a reload with three stations
            // already present falls through and keeps showing them.
            loading && radios.isEmpty() -> stateItem("radios-loading") {
                CircularProgressIndicator()
            }
            radios.isEmpty() -> stateItem("radios-empty") {
                StateBox(
                    Icons.Filled.SettingsInputAntenna,
                    "No radios",
                    if (onAdd != null) {
                        "Click + to add your first station."
                    } else {
                        "Radio stations are added by an administrator on your server. Once one exists, it appears here."
                    },
                    stateBoxStyle,
                )
            }
            // Reached when stations exist but none are in browsing, for example 5 radios and a
            // search that leaves 0.
            browsing.isEmpty() -> stateItem("radios-no-matches") {
                StateBox(
                    Icons.Filled.SettingsInputAntenna,
                    "No matches",
                    "No stations match \"${searchQuery.value.trim()}\".",
                    stateBoxStyle,
                )
            }
            else ->
                items(
                    browsing,
                    key = { station -> "station-${station.id}" },
                ) { station ->
                    RadiosScene.RadioRowWithMenu(
                        station,
                        { onPlay(station) },
                        onFavorite = onToggleFavorite?.let { toggle -> { toggle(station) } },
                        onEdit = onUpdate?.let { { editing.value = RadioStationHolder(station) } },
                        subtitle = label(station),
                        icon = tileContent,
                        isSelected = station.id in favoriteIds,
                        onDelete = onDelete?.let { { deleting.value = station } },
                    )
                }
        }
    }

    /** Closes the station sheet, then creates a new station or updates the edited one. */
    internal fun submitEdit(
        /** The station to edit, or null to create a new one. */
        station: RadioStation?,
        onAdd: ((name: String, url: String, homepageUrl: String?) -> Unit)?,
        onUpdate: ((RadioStation, name: String, url: String, homepageUrl: String?) -> Unit)?,
        editing: MutableState<RadioStationHolder?>,
        name: String,
        url: String,
        homepageUrl: String?,
    ) {
        // The state is cleared before the callback, so it is already null even if the callback
        // throws. With a null station and a null onAdd, this call only clears the state.
        editing.value = null
        when (station) {
            null -> onAdd?.invoke(name, url, homepageUrl)
            else -> onUpdate?.invoke(station, name, url, homepageUrl)
        }
    }

    internal fun dismissEdit(editing: MutableState<RadioStationHolder?>) {
        editing.value = null
    }

    internal fun confirmDelete(
        onDelete: ((RadioStation) -> Unit)?,
        station: RadioStation,
        deleting: MutableState<RadioStation?>,
    ) {
        // As in submitEdit, the dialog state is cleared first and the deletion callback runs after
        // it. A null onDelete just clears the state.
        deleting.value = null
        onDelete?.invoke(station)
    }

    internal fun dismiss(
        state: MutableState<RadioStation?>,
    ) {
        // Works for any nullable station state, including the deleting state that confirmDelete
        // also clears.
        state.value = null
    }

    // Accepts the flag and ignores it.
    private fun ignoreFlag(flag: Boolean) {
    }

    @Composable
    internal fun AddRadioButton(
        onClick: () -> Unit,
        col: DesktopColors,
    ) {
        // The 30 dp press area is larger than the 18 dp icon centred inside it, which makes the
        // button easier to hit.
        Box(
            Modifier.size(30.dp).onPress(onClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Filled.Add,
                "Add radio station",
                Modifier.size(18.dp),
                tint = col.resolvedAccentSolid
            )
        }
    }

    internal fun clearSearch(
        onSearch: (String) -> Unit,
    ) {
        // Passes an empty query to onSearch rather than clearing any state directly.
        onSearch("")
    }

    /** Favorite/edit/delete; only the actions that have a callback get a row. */
    internal fun radioMenuItems(
        onFavorite: (() -> Unit)?,
        onEdit: (() -> Unit)?,
        onDelete: (() -> Unit)?,
        isFavorite: Boolean,
    ): List<ContextMenuItem> = buildList {
        // Entries are added in a fixed order: favorite, edit, delete. When all three callbacks are
        // null the list is empty. The label follows isFavorite, for example "Unfavorite" when it
        // is true.
        if (onFavorite != null) {
            add(ContextMenuItem(if (isFavorite) "Unfavorite" else "Favorite") { onFavorite() })
        }
        if (onEdit != null) {
            add(ContextMenuItem("Edit") { onEdit() })
        }
        if (onDelete != null) {
            add(ContextMenuItem("Delete") { onDelete() })
        }
    }

    @Composable
    private fun RadioRowContent(
        station: RadioStation,
        onClick: () -> Unit,
        label: String,
        tileContent: @Composable (String, Modifier) -> Unit,
        enabled: Boolean,
    ) {
        // Forwards all of its arguments unchanged, including enabled.
        RadioRow(station, onClick, label, tileContent, enabled)
    }

    private fun forwardUnlessSet(
        alreadySet: Boolean,
        onValue: (Boolean) -> Unit,
        value: Boolean,
    ) {
        // onValue is called only when alreadySet is false: (false, true) calls onValue(true),
        // while (true, true) calls nothing.
        if (alreadySet) return
        onValue(value)
    }
}
