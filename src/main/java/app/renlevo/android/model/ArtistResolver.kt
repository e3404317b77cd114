package app.renlevo.android.model

/** Where an artist's name leads: the artist's page, or only its name where the server holds no artist of that name. */
object ArtistResolver {
    sealed interface ArtistMatch {
        data class Open(val artist: Artist) : ArtistMatch
        data class NotOnServer(val name: String) : ArtistMatch
    }
}
