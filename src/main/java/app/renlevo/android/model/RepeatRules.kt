package app.renlevo.android.model

/**
 * Repeat invariants, kept pure.
 */
object RepeatRules {
  /**
   * Only OFF gives true; every other RepeatMode value gives false.
   */
  fun isRepeatOff(mode: RepeatMode): Boolean = mode == RepeatMode.OFF
}
