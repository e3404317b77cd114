/*
 * One candidate layout: header style, logo and header row counts, compact flag.
 */
package app.renlevo.desktop.tui

import app.renlevo.desktop.tui.WelcomeScreen.HeaderStyle

data class Choice(
    val header: HeaderStyle,
    val logoRows: Int,
    val headerRows: Int,
    val compact: Boolean,
)
