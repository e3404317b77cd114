package app.renlevo.android.model.librarydoctor

/** MusicBrainz ids as tags carry them. */
object MusicBrainzIds {
    /** The id in its plain lowercase form, or null when it is no MusicBrainz id. */
    fun normalizeMbid(s: String?): String? = TagNormalizer.normalizeMbid(s)
}
