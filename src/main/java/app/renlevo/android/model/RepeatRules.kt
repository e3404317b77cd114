package app.renlevo.android.model

/**
 * Repeat invariants, kept pure.
 */
object RepeatRules {
  /**
   * Only OFF gives true; every other RepeatMode2 value gives false.
   */
  fun isRepeatOff(mode: RepeatMode2): Boolean = mode == RepeatMode2.OFF
}
