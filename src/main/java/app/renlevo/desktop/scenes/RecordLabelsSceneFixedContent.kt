/*
 * Supplies the record labels scene's two fixed lazy-list item bodies. Each is a stored lambda that
 * calls a private renderer, and each renderer draws a RecordLabelsMessage with the domain icon, a
 * title and a body text.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Domain
import androidx.compose.runtime.Composable

// Hoisted content lambdas for RecordLabelsScene.
internal object RecordLabelsSceneFixedContent {
    /**
     * As object properties, these lambdas are created once, and every read returns the same
     * instance.
     */
    val downloadsEmptyContent: @Composable (LazyItemScope) -> Unit = { it.renderDownloadsEmpty() }
    val emptyLabelsContent: @Composable (LazyItemScope) -> Unit = { it.renderEmptyLabels() }
}

@Composable
private fun LazyItemScope.renderDownloadsEmpty() {
    RecordLabelsMessage(
        Icons.Filled.Domain,
        "No record labels in your downloads",
        "Downloaded music does not carry the record label. Labels show here online, or in Offline Mode once your library is synced.",
    )
}

@Composable
private fun LazyItemScope.renderEmptyLabels() {
    RecordLabelsMessage(
        Icons.Filled.Domain,
        "No record labels",
        "Your server did not report a record label on any album. Some servers leave the label out when they list albums, so this list can be empty even when your files are tagged.",
    )
}
