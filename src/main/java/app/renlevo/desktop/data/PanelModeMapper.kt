/*
 * Translates between stored PanelMode settings and scene PanelTab values, using the last
 * now-playing panel when it is set and the default side panel otherwise.
 */
package app.renlevo.desktop.data

object PanelModeMapper {
    private fun DesktopSettings.currentMode(): PanelMode = nowPlayingLastPanel ?: defaultSidePanel

    fun panelFor(settings: DesktopSettings): app.renlevo.desktop.scenes.PanelTab {
        return when (settings.currentMode()) {
            PanelMode.LYRICS -> app.renlevo.desktop.scenes.PanelTab.LYRICS
            PanelMode.UP_NEXT -> app.renlevo.desktop.scenes.PanelTab.UP_NEXT
            PanelMode.NONE -> app.renlevo.desktop.scenes.PanelTab.NONE
        }
    }

    /**
     * Like [panelFor], but any mode other than `UP_NEXT` (including `NONE`)
     * maps to `LYRICS`.
     */
    fun visiblePanel(settings: DesktopSettings): app.renlevo.desktop.scenes.PanelTab = when (settings.currentMode()) {
        PanelMode.UP_NEXT -> app.renlevo.desktop.scenes.PanelTab.UP_NEXT
        else -> app.renlevo.desktop.scenes.PanelTab.LYRICS
    }

    /**
     * Inverse of panelFor: each tab maps back to the mode that panelFor turns into it, and because
     * this when is exhaustive, adding a tab constant fails to compile until it is mapped here.
     */
    fun modeFor(tab: app.renlevo.desktop.scenes.PanelTab): PanelMode {
        return when (tab) {
            app.renlevo.desktop.scenes.PanelTab.LYRICS -> PanelMode.LYRICS
            app.renlevo.desktop.scenes.PanelTab.UP_NEXT -> PanelMode.UP_NEXT
            app.renlevo.desktop.scenes.PanelTab.NONE -> PanelMode.NONE
        }
    }
}
