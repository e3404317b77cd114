/*
 * Pins CrossfadeTiming's numbers: a 3 s setting fades over 1.6 s, and 10 s fades over 2.1 s within
 * 3.1 s in total. The delay adds a 100 ms lead that scales with speed, 150 ms at 1.5×, and a
 * negative start counts as 0.
 */
package app.renlevo.desktop.player

import app.renlevo.android.model.CrossfadeTiming
import kotlin.test.Test
import kotlin.test.assertEquals

/** The timing the crossfade controller arms its second deck by. */
class CrossfadeTimingTest {
    @Test
    fun theFadeWindowIsCappedAndTheDeckLeadsByASpeedScaledStep() {
        assertEquals(1_600L, CrossfadeTiming.computeFadeMs(3f))
        assertEquals(2_100L, CrossfadeTiming.computeFadeMs(10f))
        assertEquals(3_100L, CrossfadeTiming.computeTotalMs(10f))
        assertEquals(5_100L, CrossfadeTiming.computeDelayMs(5_000L, 1.0))
        assertEquals(5_150L, CrossfadeTiming.computeDelayMs(5_000L, 1.5))
        assertEquals(100L, CrossfadeTiming.computeDelayMs(-20L, 1.0))
    }
}
