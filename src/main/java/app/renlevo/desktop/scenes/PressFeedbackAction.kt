/*
 * Answers a press on one band by passing this band's fixed index to the tap callback.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

private class PressFeedbackAction(
    private val index: Int,
    private val onBandTap: State<(Int) -> Unit>,
) {
    suspend fun pressAt(
        scope: PressGestureScope,
        offset: Offset,
    ) {
        // The callback is read from State when the press happens, so the newest lambda runs.
        onBandTap.value(index)
    }
}
