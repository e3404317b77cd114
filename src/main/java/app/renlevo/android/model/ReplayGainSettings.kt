package app.renlevo.android.model

/**
 * ReplayGain settings: which tag drives the level correction, a preamp on top of it, clipping
 * prevention, and the gain used for tracks that carry none ([fallbackDb]).
 */
data class ReplayGainSettings(
  val mode: GainMode = GainMode.AUTO,
  /** Applied on top of whatever tag is used. */
  val preampDb: Float = 0f,
  val preventClipping: Boolean = true,
  val fallbackDb: Float = 0f,
)
