package app.renlevo.android.model

object MusicBrainzLinks {
    enum class MusicBrainzEntityType(
        val path: String,
    ) {
        RELEASE("release"),
        ARTIST("artist"),
        RECORDING("recording"),
        RELEASE_GROUP("release-group"),
        ;
    }

    private val uuidPattern = Regex(
        "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$",
    )

    /** Builds a MusicBrainz page link for a UUID-shaped id, or null when the id is blank or malformed. */
    fun url(type: MusicBrainzEntityType, value: String?): String? {
        val trimmed = value?.trim().orEmpty()
        if (trimmed.isEmpty() || !uuidPattern.matches(trimmed)) return null
        // Lowercased so one id typed in either case gives the same link, since the pattern accepts
        // both cases.
        return "https://musicbrainz.org/${type.path}/${trimmed.lowercase()}"
    }
}
