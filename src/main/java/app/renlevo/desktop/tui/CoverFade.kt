package app.renlevo.desktop.tui

/**
 * The swipe between two covers in the track panel: the old cover slides out and the new one
 * slides in, towards the side the track change went.
 */
object CoverFade {

    /** Which way the covers travel: NEXT moves them left, PREVIOUS right. */
    enum class FadeCurve { NEXT, PREVIOUS }

    /** How long one swipe lasts. */
    const val DURATION_MS = 320L

    /** True while a swipe started at [start] is still under way at [now]. */
    fun isRunning(start: Long?, now: Long): Boolean = start != null && now - start in 0 until DURATION_MS

    /** How far the swipe has come, 0 at the start and 1 at the end, eased out. */
    fun progress(start: Long, now: Long): Float {
        val t = ((now - start).toFloat() / DURATION_MS).coerceIn(0f, 1f)
        return 1f - (1f - t) * (1f - t)
    }

    /** Column offset of the cover leaving, [width] columns wide. */
    fun outgoingOffset(progress: Float, width: Int, curve: FadeCurve): Int {
        val shift = (progress * width).toInt()
        return if (curve == FadeCurve.NEXT) -shift else shift
    }

    /** Column offset of the cover arriving, [width] columns wide. */
    fun incomingOffset(progress: Float, width: Int, curve: FadeCurve): Int {
        val rest = ((1f - progress) * width).toInt()
        return if (curve == FadeCurve.NEXT) rest else -rest
    }
}
