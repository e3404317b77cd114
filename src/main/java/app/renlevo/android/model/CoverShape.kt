package app.renlevo.android.model

/** How a page's header artwork sits: a square card on the background, or filling the top. */
enum class CoverShape {
    SQUARED,
    FILLED;

    companion object {
        fun defaultValue(): CoverShape = SQUARED
    }
}
