/*
 * Drives the Customize Home actions through a live AppController and reads the result back from a
 * freshly made SettingsStore, which stands for a restart. Each test builds its own scope and
 * controller and adds the controller to heldForTheRun. In finally, each test stops playback and
 * cancels the scope.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.SettingsStore
import app.renlevo.desktop.player.heldForTheRun
import app.renlevo.desktop.scenes.HomeSection
import app.renlevo.desktop.scenes.isVisible
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

class HomeSectionToggleTest {
    @Test
    fun customizeHomesSwitchHidesATitleAndShowsItAgainAcrossARestart() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val app = AppController(scope).also(heldForTheRun::add)
        try {
            // The switch of a hidden-list title and of one with its own flag.
            for (section in listOf(HomeSection.QUICK_PLAY, HomeSection.MADE_FOR_YOU)) {
                val before = isVisible(app.settingsStore().settings, section)
                // Reading through a new SettingsStore shows that the toggle was written out, not
                // just held in the controller. The second toggle must bring the first value back.
                SelectionToggler(app, section)(this)
                assertEquals(!before, isVisible(SettingsStore().settings, section))
                SelectionToggler(app, section)(this)
                assertEquals(before, isVisible(SettingsStore().settings, section))
            }
        } finally {
            app.player.stopPlayback()
            scope.cancel()
        }
    }

    @Test
    fun customizeHomesMoveKeepsTheNewOrderAcrossARestart() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val app = AppController(scope).also(heldForTheRun::add)
        try {
            val order = listOf(HomeSection.QUICK_PLAY, HomeSection.MADE_FOR_YOU, HomeSection.FRESH_FINDS)
            // Moving index 0 to index 2 takes QUICK_PLAY from the front and puts it last, and the
            // order is stored as section names.
            HomeSectionMove(app, order, 0, 2).runSuspend(this)
            assertEquals(listOf("MADE_FOR_YOU", "FRESH_FINDS", "QUICK_PLAY"), SettingsStore().settings.homeSectionOrder)
        } finally {
            app.player.stopPlayback()
            scope.cancel()
        }
    }
}
