package app.renlevo.desktop.scenes

/**
 * One title of the Home screen, as the settings editor lists it.
 */
enum class HomeSection(
    /** The title shown for the section. */
    val displayTitle: String
) {
    /**
     * The hidden list in settings stores sections by enum name, so renaming a constant loses its
     * stored hidden state.
     */
    YEAR_IN_REVIEW("Year in Review"),

    HERO("Featured Banner"),

    QUICK_PLAY("Quick Play"),

    /** The playlists the listener pinned with Pin to Top. */
    PINNED_PLAYLISTS("Pinned Playlists"),

    /** The rows the listener named, filled by hand or by a rule on the playlist name. */
    CUSTOM_ROWS("My Playlist Rows"),

    PLAYLISTS("Your Playlists"),

    /** What the other people using the server are listening to. */
    NOW_PLAYING_ON_SERVER("Now Playing on This Server"),

    /** The internet radio stations the server keeps. */
    RADIO_STATIONS("Radio Stations"),

    MADE_FOR_YOU("Made for You"),

    /** Rows built by the RenleVo Mixes plugin on the server. */
    RENLEVO_MIXES("RenleVo Mixes"),

    /** Albums, artists and playlists pinned to the Home page. */
    PINNED("Pinned"),

    YOUR_LAST_FM("Your Last.fm"),

    YOUR_MIXES("Your Mixes"),

    YOUR_LISTEN_BRAINZ("Your ListenBrainz"),

    ON_THIS_DAY("On This Day"),

    /** Albums from your library released on today's date, in earlier years. */
    RELEASED_ON_THIS_DAY("Released on This Day"),

    BECAUSE_YOU_LISTENED("Because You Listened"),

    MOST_PLAYED("Most Played"),

    RECENTLY_PLAYED("Recently Played"),

    RECENTLY_ADDED("Recently Added"),

    /** Release dates from MusicBrainz, for the artists in your library. */
    NEW_RELEASES("New Releases"),

    /** ListenBrainz or Last.fm recommendations that are not on your server, and the Wishlist. */
    FRESH_FINDS("Fresh Finds"),

    RANDOM_PICKS("Random Picks"),

    /** The artists you favorited. */
    FAVORITE_ARTISTS("Favorite Artists"),

    FAVORITED("Favorited");

    /** Every section but Your Mixes can be selected. */
    val isSelectable: Boolean get() = this != YOUR_MIXES

    /** The service of a title that runs on data from one. */
    val source: SectionSource get() = when (this) {
        // Made for You stays NONE even though its description mentions Last.fm, so it never shows
        // a connect hint.
        MADE_FOR_YOU -> SectionSource.NONE // works without it, on the local play history
        YOUR_LAST_FM -> SectionSource.LAST_FM
        // Both sections need ListenBrainz, so they share one hint and one description.
        YOUR_MIXES, YOUR_LISTEN_BRAINZ -> SectionSource.LISTEN_BRAINZ
        else -> SectionSource.NONE
    }

    /**
     * The qualification, where a title has one.
     */
    val description: String? get() = when (this) {
        MADE_FOR_YOU ->
            "Uses Last.fm when connected, otherwise your local play history."
        YOUR_LAST_FM -> "Needs Last.fm connected."
        YOUR_MIXES, YOUR_LISTEN_BRAINZ -> "Needs ListenBrainz connected."
        // Sections without a case here, such as HERO or QUICK_PLAY, have no description.
        YEAR_IN_REVIEW -> "Only appears in November and December."
        RENLEVO_MIXES ->
            "Needs the free RenleVo Mixes plugin on your Navidrome server: " +
                "plugins.example/renlevo-mixes"
        NEW_RELEASES ->
            "Release dates come from MusicBrainz, for the artists in your library, " +
                "a few artists per launch."
        FRESH_FINDS ->
            "Recommendations from ListenBrainz or Last.fm that are not on your server, " +
                "and your Wishlist. Needs ListenBrainz or Last.fm connected."
        NOW_PLAYING_ON_SERVER ->
            "What other people on your server are playing right now. " +
                "Hidden while nobody else is listening."
        RADIO_STATIONS ->
            "Your server's internet radio stations. Select one to start it. " +
                "Hidden while the server has none."
        PINNED_PLAYLISTS ->
            "The playlists you pinned with Pin to Top. Hidden while none is pinned."
        PINNED -> "Albums, artists and playlists you pinned to Home, and the rows you made. " +
                "Hidden while nothing is pinned."
        CUSTOM_ROWS -> "Rows you name and fill yourself, by hand or by a rule on the playlist " +
                "name. Make them below."
        FAVORITE_ARTISTS -> "The artists you favorited. Hidden while there are none."
        RELEASED_ON_THIS_DAY ->
            "Albums from your library released on today's date in earlier years. " +
                "Needs a full release date in the tags. Hidden while none matches."
        else -> null
    }

    /** The hint to connect the service the section needs, empty when it needs none. */
    val requirementHint: String get() = when (source) {
        SectionSource.LAST_FM -> "Connect Last.fm in Settings to use this."
        SectionSource.LISTEN_BRAINZ -> "Connect ListenBrainz in Settings to use this."
        // Every NONE section, Made for You included, gets an empty hint.
        SectionSource.NONE -> ""
    }

    /** The shelf kind a stats section runs as, or null for the other sections. */
    val sortMode: ShelfKind? get() = when (this) {
        // Only these five stats sections map to a shelf kind, each to the one of the same name.
        MOST_PLAYED -> ShelfKind.MOST_PLAYED
        RECENTLY_PLAYED -> ShelfKind.RECENTLY_PLAYED
        RECENTLY_ADDED -> ShelfKind.RECENTLY_ADDED
        RANDOM_PICKS -> ShelfKind.RANDOM_PICKS
        FAVORITED -> ShelfKind.FAVORITED
        else -> null
    }

    /**
     * False only for Now Playing on This Server and Custom Rows. Every other section, the stats
     * ones included, counts as dynamic.
     */
    val isDynamic: Boolean
        get() = this != NOW_PLAYING_ON_SERVER && this != CUSTOM_ROWS

    /** The smart shelf title that also hides this section, where it has one. */
    val fixedTitle: String? get() = when (this) {
        // These strings are matched against hiddenSmartShelves, so changing one would stop an
        // entry saved under the old text from hiding the section.
        ON_THIS_DAY -> "On This Day"
        BECAUSE_YOU_LISTENED -> "Because You Listened"
        else -> null
    }
}
