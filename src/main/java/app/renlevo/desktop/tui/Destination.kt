package app.renlevo.desktop.tui

import app.renlevo.android.model.Album
import app.renlevo.android.model.Artist
import app.renlevo.android.model.Genre
import app.renlevo.android.model.Playlist

/**
 * The places the Terminal UI can navigate to.
 */
sealed interface Destination {
    /** Stable identity of this destination. */
    val key: String

    /** Header title shown for this destination. */
    val label: String

    /** The LISTENING view. */
    data object Listening : Destination {
        override val key get() = "listening"
        override val label get() = "LISTENING"
    }

    /** Now Playing - the active item. */
    data object NowPlaying : Destination {
        override val key get() = "nowplaying"
        override val label get() = "NOW PLAYING"
    }

    /** A drilled-in album. */
    data class AlbumDetail(val album: Album) : Destination {
        /**
         * Keyed by id rather than name, so two albums sharing a name stay separate pages while
         * showing the same title.
         */
        override val key get() = "album:${album.id}"
        override val label get() = album.name
    }

    /** Guess The Year — a quiz game. */
    data object Game : Destination {
        override val key get() = "game"
        override val label get() = "GUESS THE YEAR"
    }

    /** App Theme picker. */
    data object ThemePicker : Destination {
        override val key get() = "theme"
        override val label get() = "THEME"
    }

    /** Results of a free-text search for [query]. */
    data class SearchResults(val query: String) : Destination {
        /**
         * The raw query is the identity: each distinct query is its own page, and an empty query
         * gives "search:".
         */
        override val key get() = "search:$query"
        override val label get() = "Search: $query"
    }

    /** Activity view. */
    data object Activity : Destination {
        override val key get() = "activity"
        override val label get() = "ACTIVITY"
    }

    /** A single home shelf, opened as its own list. */
    data class ShelfList(val shelf: HomeCategory) : Destination {
        /**
         * The key uses shelf.name while the title uses shelf.label, so changing a label leaves the
         * key as it is.
         */
        override val key get() = "shelf:${shelf.name}"
        override val label get() = shelf.label
    }

    /** One of the browse views. [order] only matters for the Albums list
     *  (sorting it) — other views ignore it. */
    data class Screen(
        val screen: Tab,
        val order: AlbumSort = AlbumSort.ALPHABETICAL,
    ) : Destination {
        // Albums in different orders are different pages — so the order is part
        // of their identity.
        override val key get() = if (screen == Tab.ALBUMS) "screen:${screen.name}:${order.name}" else "screen:${screen.name}"
        /**
         * Only Albums shows the order in its title. Other tabs share one key whatever their order,
         * though the data class equality still compares it.
         */
        override val label get() = if (screen == Tab.ALBUMS) "${screen.label} - ${order.label}" else screen.label
    }

    /** A drilled-in playlist. */
    data class PlaylistDetail(val playlist: Playlist) : Destination {
        override val key get() = "playlist:${playlist.id}"
        override val label get() = playlist.name
    }

    /** A drilled-in artist. */
    data class ArtistDetail(val artist: Artist) : Destination {
        override val key get() = "artist:${artist.id}"
        override val label get() = artist.name
    }

    /** A drilled-in genre. */
    data class GenreDetail(val genre: Genre) : Destination {
        /**
         * Keyed by name, so genres with the same name share one key.
         */
        override val key get() = "genre:${genre.name}"
        override val label get() = genre.name
    }
}
