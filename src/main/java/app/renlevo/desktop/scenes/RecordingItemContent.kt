/*
 * Builds one row of a lazy list from a position in the recordings list. The row is the recording
 * plus a select action that joins both callbacks, both passed to showWorkRecordingRow, followed by
 * a faint divider.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.renlevo.android.model.WorkRecording
import app.renlevo.desktop.DesktopColors

internal class RecordingItemContent(
    private val items: List<WorkRecording>,
    private val onBeforeSelect: () -> Unit,
    private val onSelect: (String) -> Unit,
    private val colors: DesktopColors,
) {
    @Composable
    fun LazyItemScope.renderItem(index: Int) {
        // The index must be within items, or the lookup throws.
        val recording = items[index]
        // Keyed on both callbacks and the recording, so recomposition reuses the same action until
        // one of them changes.
        val selectAction = remember(onBeforeSelect, onSelect, recording) {
            RecordingSelectAction(
                onBeforeSelect = onBeforeSelect,
                onSelect = onSelect,
                recording = recording,
            )
        }
        showWorkRecordingRow(recording, selectAction)
        // Full-width 1.dp divider in the tertiary text colour at 25% alpha.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(colors.textTertiary.copy(alpha = 0.25f)),
        )
    }
}
