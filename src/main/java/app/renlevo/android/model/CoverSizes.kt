package app.renlevo.android.model

/** The cover sizes the app asks the server for. */
object CoverSizes {
    /** The size covers are shown at: twice as many pixels on a high-density screen; null for the server's original when [original]. */
    fun preferredSize(highDensity: Boolean, original: Boolean): Int? = when {
        original -> null
        highDensity -> 600
        else -> 300
    }
}
