package app.renlevo.android.model

/** Which ReplayGain tag drives the correction. */
enum class GainMode(val label: String) {
  OFF("Off"),

  /** Per-track loudness — each song reaches the same level on its own. */
  TRACK("Track gain"),

  /** Per-album loudness. */
  ALBUM("Album gain"),

  AUTO("Auto"),
}
