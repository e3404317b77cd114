/*
 * Provides the radios scene's loading placeholder as one prebuilt lambda: a spinner at least
 * stateBoxHeight tall.
 */
package app.renlevo.desktop.scenes

import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object RadiosSceneFixedContent {
    val radiosSpacerLambda: @Composable () -> Unit = { radiosSpacerContent() }

    @Composable
    private fun radiosSpacerContent() {
        LoadingSpinner(modifier = Modifier.heightIn(min = stateBoxHeight))
    }
}
