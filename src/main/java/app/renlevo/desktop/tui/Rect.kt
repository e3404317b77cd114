package app.renlevo.desktop.tui

data class Rect(val x: Int, val y: Int, val width: Int, val height: Int) {
    /**
     * Prints as "Rect(x=..., y=..., width=..., height=...)".
     */
    override fun toString(): String = "Rect(x=$x, y=$y, width=$width, height=$height)"
}
