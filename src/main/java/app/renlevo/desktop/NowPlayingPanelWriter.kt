/*
 * Records which now-playing panel tab was last shown, storing it in settings as the mode
 * PanelModeMapper gives for that tab.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.DesktopSettings
import app.renlevo.desktop.data.PanelModeMapper
import app.renlevo.desktop.scenes.PanelTab
import kotlinx.coroutines.CoroutineScope

class NowPlayingPanelWriter(val viewModel: DesktopViewModel, val tab: PanelTab) {
    /**
     * Copies the settings, changing only nowPlayingLastPanel.
     */
    internal fun applyItem(tab: PanelTab, it: DesktopSettings): DesktopSettings{ return it.copy(nowPlayingLastPanel = PanelModeMapper.modeFor(tab)) }
    suspend fun execute(scope: CoroutineScope) {
        viewModel.settingsStore.update { applyItem(tab, it) }
    }
}
