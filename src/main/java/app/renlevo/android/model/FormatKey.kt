package app.renlevo.android.model

/** A stored format key: [prefix] is the format name (or "raw"), [suffix] the bitrate, e.g. "opus" + "320". */
data class FormatKey(val prefix: String?, val suffix: String?)
