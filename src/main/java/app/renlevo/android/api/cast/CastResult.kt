package app.renlevo.android.api.cast

/** What preparing a stream for a speaker gave: the URL and MIME type to hand it, or why it can't play. */
data class CastResult(val url: String?, val mime: String?, val error: String?)
