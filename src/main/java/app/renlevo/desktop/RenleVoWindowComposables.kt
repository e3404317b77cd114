package app.renlevo.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/** Composable slots of the main app window shell. */
object RenleVoWindowComposables {

    @Composable
    fun renleVoWindowContent(
        mainWindowChrome: @Composable (Modifier, Dp?) -> Unit,
    ) {
        // A plain Modifier and a null Dp are passed, so no size is imposed here.
        mainWindowChrome(Modifier, null)
    }
}
