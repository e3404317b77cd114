/*
 * Suspends, checking every 50 ms, until Mpris reports itself exported.
 */
package app.renlevo.desktop

import app.renlevo.desktop.system.Mpris

import kotlinx.coroutines.delay

class MprisExportWaiter {
    suspend fun runSuspend() {
        while (!Mpris.exported) delay(50)
    }
}
