package app.renlevo.desktop.scenes

/** How the player's numbers read on screen. */
object DisplayFormatter {
    val instance: DisplayFormatter get() = this

    /** A listener count as the bar's chip shows it, short (1.2K); only Last.fm counts listeners, so [source] adds no word. */
    fun format(count: Long, source: app.renlevo.android.model.MyPlayCountSource): String = app.renlevo.android.api.enrich.LastFmClient.formatCount(count)

    /** [ms] as minutes and seconds, 65000 as 1:05. */
    fun formatMillis(ms: Long): String {
        val s = ms / 1000
        return "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
    }

    /** The loudness bucket of a 0..1 volume: silent, then thirds. */
    internal fun volumeLevel(level: Float): VolumeLevel = when {
        level <= 0f -> VolumeLevel.MUTED
        level < 1f / 3 -> VolumeLevel.LOW
        level < 2f / 3 -> VolumeLevel.MEDIUM
        else -> VolumeLevel.HIGH
    }

    /** Where [x] falls along a [width]-pixel track, from 0 to 1; 0 on a track with no width. */
    fun ratioOf(x: Float, width: Int): Float = if (width <= 0) 0f else (x / width).coerceIn(0f, 1f)

    /** How much of [whole] milliseconds [part] covers, from 0 to 1; 0 with no whole (the bar's buffered band). */
    fun ratioOf(part: Long, whole: Long): Float = if (whole <= 0L) 0f else (part.toFloat() / whole).coerceIn(0f, 1f)
}
