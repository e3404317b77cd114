package app.renlevo.android.model

/** An animated image's frame delay as it is played: a delay of 10 ms or less, which many encoders write for "as fast as possible", plays at 100 ms. */
object FrameDelay {
    fun of(durationMs: Int): Int = if (durationMs <= 10) 100 else durationMs
}
