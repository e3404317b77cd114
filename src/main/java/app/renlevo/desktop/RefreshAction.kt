/*
 * Returns a suspend block that asks the view model to refresh when run.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

internal fun refreshAction(vm: DesktopViewModel): suspend CoroutineScope.() -> Unit = {
    vm.refresh()
}
