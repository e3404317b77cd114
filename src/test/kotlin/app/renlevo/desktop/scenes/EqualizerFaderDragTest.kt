package app.renlevo.desktop.scenes

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.renlevo.desktop.RenleVoDesktopTheme
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Settings' equalizer faders, dragged as the window draws them (`DragGestureLoop`). */
class EqualizerFaderDragTest {
    @Test
    fun draggingAFaderUpRaisesItsGainAndASidewaysSwipeMovesItsFrequency() {
        val gains = mutableListOf<Pair<Int, Float>>()
        val frequencies = mutableListOf<Pair<Int, Float>>()
        for (parametric in listOf(false, true)) {
            val scene = ImageComposeScene(800, 300) {
                RenleVoDesktopTheme {
                    EqualizerBandRow(List(10) { 0f }, List(10) { 1000f }, List(10) { 1.41f }, parametric, true, 0, {},
                        onGainChange = { band, gain -> gains += band to gain }, onFrequencyChange = { band, hz -> frequencies += band to hz })
                }
            }
            scene.render()
            val fader = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
                .filter { it.config.getOrNull(SemanticsProperties.StateDescription) == "+0 dB" }[3].boundsInRoot.center
            var time = 0L
            fun send(type: PointerEventType, at: Offset, pressed: Boolean = true) {
                time += 16
                scene.sendPointerEvent(type, at, buttons = PointerButtons(isPrimaryPressed = pressed), timeMillis = time, button = PointerButton.Primary)
                scene.render()
            }
            val end = fader + if (parametric) Offset(45f, 0f) else Offset(0f, -40f)
            send(PointerEventType.Press, fader)
            send(PointerEventType.Move, fader + if (parametric) Offset(5f, 0f) else Offset(0f, -5f))
            send(PointerEventType.Move, end)
            send(PointerEventType.Release, end, pressed = false)
            scene.close()
        }
        // 40 dp above the middle of the 140 dp fader (8 dp margins): 12 - 22/124 × 24 ≈ +7.7 dB.
        assertEquals(3 to 7.7f, gains.last())
        // 40 dp sideways is an octave: 1000 Hz becomes 2000 Hz, not a value clamped into ±12.
        assertTrue(3 to 2000f in frequencies, "$frequencies")
    }
}
