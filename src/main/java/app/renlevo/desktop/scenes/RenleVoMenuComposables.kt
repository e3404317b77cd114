/*
 * Holds one parameterless composable lambda that emits no UI when it is invoked.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable

object RenleVoMenuComposables {
    val renleVoMenuContent: @Composable () -> Unit = {
    }
}
