/*
 * Returns a suspend block that empties the stored selected items when run.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

internal fun clearSelectionAction(vm: DesktopViewModel): suspend CoroutineScope.() -> Unit = {
    vm.settingsStore().update { settings -> settings.copy(selectedItems = emptyList()) }
}
