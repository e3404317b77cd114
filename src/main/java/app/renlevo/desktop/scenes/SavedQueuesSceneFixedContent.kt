/*
 * Supplies the saved queues scene's single fixed lazy-list item body as a stored lambda that draws
 * SavedQueuesEmptyState through a private LazyItemScope extension.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Hoisted item content lambda for SavedQueuesScene.
internal object SavedQueuesSceneFixedContent {
    val savedQueuesContent: @Composable (LazyItemScope) -> Unit = { it.renderSavedQueues() }
}

@Composable
private fun LazyItemScope.renderSavedQueues() {
    SavedQueuesEmptyState()
}
