package app.renlevo.android.model

/** Display section for Track Info rows. */
enum class TrackInfoSection { TRACK, CREDITS, COMMENT, TAGS, FILE, IDENTIFIERS, REPLAY_GAIN, ON_THIS_DEVICE }
