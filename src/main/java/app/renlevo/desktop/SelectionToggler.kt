package app.renlevo.desktop

import app.renlevo.desktop.scenes.HomeSection
import app.renlevo.desktop.home.isVisible
import app.renlevo.desktop.home.withToggled
import kotlinx.coroutines.CoroutineScope

/** Creates a function that toggles the visibility of [section] in home-screen settings. */
fun SelectionToggler(
    controller: AppController,
    section: HomeSection,
): suspend CoroutineScope.() -> Unit = {
    controller.settingsStore().update { it.withToggled(section, !it.isVisible(section)) }
}
