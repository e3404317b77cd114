package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

// Removes the item from the stored selection if present, otherwise adds it.
internal fun toggleItemAction(vm: DesktopViewModel, item: String): suspend CoroutineScope.() -> Unit = {
    vm.settingsStore().update { settings ->
        settings.copy(
            selectedItems = if (settings.selectedItems.contains(item)) {
                // List minus drops only the first equal entry.
                settings.selectedItems - item
            } else {
                // The new item goes at the end; the contains check above keeps it from being added
                // twice.
                settings.selectedItems + item
            },
        )
    }
}
