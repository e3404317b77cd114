package app.renlevo.android.model

/** Joins the credited artist names with ` • `. */
fun List<ArtistCredit>.joinedArtistNames(): String =
    joinToString(" • ") { it.name }

private fun formatWithTextFormatter(text: String?): String = TextFormatter.format(text)

/** Whether the track is a radio entry, identified by the `radio:` id prefix. */
fun isRadioTrack(track: Track): Boolean = track.id.startsWith("radio:")

/**
 * Public entry point; null is forwarded unchanged to TextFormatter.format, which decides the
 * result.
 */
fun formatText(text: String?): String = formatWithTextFormatter(text)
