/*
 * Keeps two shared composable lambdas for the up-next queue: a large Save button and the queue
 * content, which is rendered as a lazy list item.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SaveAlt
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

object UpNextPanelSingletons {

    val saveButtonLambda: @Composable () -> Unit = @Composable {
                iconTextButton(icon = Icons.Filled.SaveAlt, text = "Save", onClick = {}, tooltip = "Save the queue as a playlist, or keep its order and place to come back to.", modifier = Modifier.fillMaxWidth(), fillWidth = false, large = true)
            }

    /**
     * The LazyItemScope argument is unused, and upNextPanel is called without it.
     */
    val queueContentLambda: @Composable (LazyItemScope) -> Unit = @Composable { upNextPanel() }
}
