/*
 * Returns a suspend block that stores whether flag suggestions are enabled, leaving other settings
 * unchanged.
 */
package app.renlevo.desktop

import kotlinx.coroutines.CoroutineScope

internal fun setFlagAction(vm: DesktopViewModel, enabled: Boolean): suspend CoroutineScope.() -> Unit = {
    vm.settingsStore().update { settings -> settings.copy(flagSuggestionEnabled = enabled) }
}
