package app.renlevo.desktop.scenes

/** An entry of the now-playing bar's More menu. */
data class BarAction(val label: String, val onClick: () -> Unit)
