/*
 * A no-argument function object that runs onBeforeSelect first, then passes the recording's
 * albumId to onSelect.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.WorkRecording

internal class RecordingSelectAction(
    private val onBeforeSelect: () -> Unit,
    private val onSelect: (String) -> Unit,
    private val recording: WorkRecording,
) : () -> Unit {
    override fun invoke() {
        onBeforeSelect()
        onSelect(recording.albumId)
    }
}
