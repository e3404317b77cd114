package app.renlevo.desktop.tui

data class Rect2(val x: Int, val y: Int, val width: Int, val height: Int) {
    /**
     * Prints as "Rect(...)" instead of the data class default "Rect2(...)".
     */
    override fun toString(): String = "Rect(x=$x, y=$y, width=$width, height=$height)"
}
