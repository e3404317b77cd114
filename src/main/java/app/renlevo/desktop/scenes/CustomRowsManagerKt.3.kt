package app.renlevo.desktop.scenes

import androidx.compose.runtime.MutableState
import app.renlevo.android.model.CustomHomeRow
import app.renlevo.android.model.CustomHomeRowUtils
import app.renlevo.android.model.Playlist

private fun getOption(optionState: MutableState<PlaylistMode>): PlaylistMode = optionState.value

/**
 * Writing value on a Compose MutableState notifies composables that read it, so the editor redraws
 * with the new mode.
 */
private fun setOption(optionState: MutableState<PlaylistMode>, mode: PlaylistMode) { optionState.value = mode }

private fun getTitle(titleState: MutableState<String>): String = titleState.value

private fun setTitle(titleState: MutableState<String>, title: String) { titleState.value = title }

private fun getTags(tabsState: MutableState<List<String>>): List<String> = tabsState.value

private fun setTags(tabsState: MutableState<List<String>>, tabs: List<String>) { tabsState.value = tabs }

private fun getOwner(ownerState: MutableState<CustomHomeRow.Owner>): CustomHomeRow.Owner = ownerState.value

private fun setOwner(ownerState: MutableState<CustomHomeRow.Owner>, owner: CustomHomeRow.Owner) { ownerState.value = owner }

private fun getEnabled(enabledState: MutableState<Boolean>): Boolean = enabledState.value

private fun setEnabled(enabledState: MutableState<Boolean>, enabled: Boolean) { enabledState.value = enabled }

private fun getOrder(orderState: MutableState<CustomHomeRow.Order>): CustomHomeRow.Order = orderState.value

private fun setOrder(orderState: MutableState<CustomHomeRow.Order>, order: CustomHomeRow.Order) { orderState.value = order }

/**
 * The row is handed on unchanged, and saving is left to the caller.
 */
private fun invokeRowCallback(onSave: (CustomHomeRow) -> Unit, row: CustomHomeRow) { onSave(row) }

private fun applyTitle(inputState: MutableState<String>, titleInput: String) { inputState.value = titleInput }

private fun modeLabel(mode: PlaylistMode) = mode.label

private fun updateOption(optionState: MutableState<PlaylistMode>, mode: PlaylistMode) { optionState.value = mode }

/**
 * Every order other than SHUFFLE is labelled "In order", so any Order value added later will also
 * show that label.
 */
private fun orderLabel(order: CustomHomeRow.Order) = if (order == CustomHomeRow.Order.SHUFFLE) "Shuffle" else "In order"

private fun updateOrder(orderState: MutableState<CustomHomeRow.Order>, order: CustomHomeRow.Order) { orderState.value = order }

private fun commitTitle(titleState: MutableState<String>, title: String) { titleState.value = title }

private fun updateEnabled(enabledState: MutableState<Boolean>, enabled: Boolean) { enabledState.value = enabled }

/**
 * The owner comes before the state here, the reverse of the other setters, so callers must keep
 * that argument order.
 */
private fun assignOwner(owner: CustomHomeRow.Owner, ownerState: MutableState<CustomHomeRow.Owner>) { ownerState.value = owner }

/** Toggles the playlist's id in the selected id list. */
private fun addPlaylist(playlist: Playlist, collectionState: MutableState<List<String>>) { collectionState.value = CustomHomeRowUtils.instance.toggleItem(collectionState.value, playlist.id) }

/**
 * The row is passed to onDelete as given, and the caller decides what deletion means.
 */
private fun invokeWithRow(onDelete: (CustomHomeRow) -> Unit, row: CustomHomeRow) { onDelete(row) }
