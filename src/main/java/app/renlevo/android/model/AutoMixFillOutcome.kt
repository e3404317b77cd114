package app.renlevo.android.model

/**
 * One complete fill result: its verdict together with the tracks it produced.
 */
data class AutoMixFillOutcome(val verdict: FillState, val tracks: List<Track>)
