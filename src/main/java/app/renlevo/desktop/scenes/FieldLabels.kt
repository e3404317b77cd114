package app.renlevo.desktop.scenes

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The labels of the Time Machine's two date fields. */
object FieldLabels {
    fun startLabel(): @Composable () -> Unit = { Text("Start (yyyy-mm-dd)") }
    fun endLabel(): @Composable () -> Unit = { Text("End (yyyy-mm-dd)") }
}
