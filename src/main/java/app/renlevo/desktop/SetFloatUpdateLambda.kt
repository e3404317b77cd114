/*
 * Returns a suspend block that stores the value as the flag suggestion threshold, keeping other
 * settings.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

internal fun setFloatAction(vm: DesktopViewModel, value: Float): suspend CoroutineScope.() -> Unit = {
    vm.settingsStore().update { settings -> settings.copy(flagSuggestionThreshold = value) }
}
