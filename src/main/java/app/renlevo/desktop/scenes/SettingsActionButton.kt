package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** A settings row's button (Listen Together's rows): the Listen Together overlay's button. */
@Composable
fun SettingsActionButton(text: String, onClick: () -> Unit) = LtButton(text, onClick = onClick)

/** The hint under a settings row's buttons. */
@Composable
fun SettingsHint(text: String, color: Color) = Caption(text, color)
