/*
 * Stores the given value as the enrichmentNotifs setting and copies the other settings unchanged.
 */
package app.renlevo.desktop

suspend fun stateFlagUpdate(viewModel: DesktopViewModel, flag: Boolean) {
    viewModel.settingsStore().update { it.copy(enrichmentNotifs = flag) }
}
