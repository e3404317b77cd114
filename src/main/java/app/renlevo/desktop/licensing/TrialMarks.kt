/*
 * Holds the trial start day and the highest day seen, each null when not recorded.
 */
package app.renlevo.desktop.licensing

data class TrialMarks(
  val trialStartedEpochDay: Long? = null,
  val highestSeenEpochDay: Long? = null,
)
