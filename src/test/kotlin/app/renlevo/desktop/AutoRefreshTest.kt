/*
 * Runs the auto-refresh loop through AutoRefreshCollector under runTest's virtual clock. It turns
 * the setting on and off through app.settings and checks both how long the loop lives and what a
 * new SettingsStore reads from disk. The controller runs on a real Default scope, so its flag is
 * polled with Thread.sleep rather than with virtual time.
 */
package app.renlevo.desktop

import app.renlevo.desktop.data.SettingsStore
import app.renlevo.desktop.player.heldForTheRun
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class AutoRefreshTest {
    @Test
    fun autoRefreshRunsWhileItsSettingIsOnStopsWhenTurnedOffAndStaysAfterARestart() = runTest {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val app = AppController(scope).also(heldForTheRun::add)
        try {
            app.settings.update { it.copy(autoRefreshEnabled = true) }
            // update returns once the file is written: a new store reads it as the next start would.
            assertTrue(SettingsStore().settings.autoRefreshEnabled)
            // autoRefreshEnabled() follows the settings on the controller's own threads, so it is
            // awaited before the loop starts.
            while (!app.autoRefreshEnabled().value) Thread.sleep(20)
            val loop = launch { AutoRefreshCollector(app, this).emit(true) }
            // 95 s pass at once on the test scheduler; with the setting on, the loop must still be
            // running.
            advanceTimeBy(95_000)
            assertTrue(loop.isActive)
            app.settings.update { it.copy(autoRefreshEnabled = false) }
            while (app.autoRefreshEnabled().value) Thread.sleep(20)
            // After the flag goes off, 31 s of virtual time plus runCurrent let the loop see the
            // change and end.
            advanceTimeBy(31_000)
            runCurrent()
            assertTrue(loop.isCompleted)
            assertFalse(SettingsStore().settings.autoRefreshEnabled)
        } finally {
            // Playback is stopped and the scope cancelled even if an assertion failed.
            app.player.stopPlayback()
            scope.cancel()
        }
    }
}
