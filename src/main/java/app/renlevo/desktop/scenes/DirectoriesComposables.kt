package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Composable lambdas used by the directories scene.
internal object DirectoriesComposables {

    /**
     * Draws nothing. The String and the Modifier are both ignored.
     */
    val emptyLambda: @Composable (String, Modifier) -> Unit = { _, _ -> }
}
