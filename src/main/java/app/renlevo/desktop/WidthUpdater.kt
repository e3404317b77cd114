/*
 * Saves a fixed column width in settings; toInt truncates, so 120.7.dp stores 120.
 */
package app.renlevo.desktop

private class WidthUpdater(
    private val viewModel: DesktopViewModel,
    private val width: androidx.compose.ui.unit.Dp,
) {
    suspend fun runSuspend() {
        viewModel.settingsStore.update { it.copy(fixedColumnWidthDp = width.value.toInt()) }
    }
}
