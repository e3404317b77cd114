package app.renlevo.desktop.data

import app.renlevo.android.model.BadgeStyle
import app.renlevo.android.model.CardDensity
import app.renlevo.android.model.LyricsLineColor
import app.renlevo.android.model.CoverShape
import app.renlevo.android.model.CrossfadeSettings
import app.renlevo.android.model.CustomEqualizerPreset
import app.renlevo.android.model.DetailLevel
import app.renlevo.android.model.EqualizerSettings
import app.renlevo.android.model.FocusLossMode
import app.renlevo.android.model.GestureMapper
import app.renlevo.android.model.HighlightMode
import app.renlevo.android.model.LibraryDisplaySettings
import app.renlevo.android.model.LyricsAnnotationMode
import app.renlevo.android.model.LyricsFontSize
import app.renlevo.android.model.MirrorSchedule
import app.renlevo.android.model.MyPlayCountSource
import app.renlevo.android.model.PauseFadeSettings
import app.renlevo.android.model.PlaybackPreferences
import app.renlevo.android.model.PlayerControls
import app.renlevo.android.model.ReplayGainSettings
import app.renlevo.android.model.ScrobbleBackend
import app.renlevo.android.model.ScrollSpeed
import app.renlevo.android.model.SearchIndexBuilder
import app.renlevo.android.model.SongMenuLayout
import app.renlevo.android.model.SourcePreference
import app.renlevo.android.model.StorageDefaults
import app.renlevo.android.model.QualityBadgeOptions
import app.renlevo.android.model.QualityPreferences

/**
 * The desktop app's persisted settings.
 */
data class DesktopSettings(
    // Appearance
    val appearance: ThemeMode = ThemeMode.DARK,
    /** TUI skin name. */
    val tuiTheme: String = "renlevo",

    // Stream
    val quality: QualityPreferences = QualityPreferences(),
    val playback: PlaybackPreferences = PlaybackPreferences(),

    // Display
    val library: LibraryDisplaySettings = LibraryDisplaySettings(),

    // Audio
    val crossfade: CrossfadeSettings = CrossfadeSettings(),
    val pauseFade: PauseFadeSettings = PauseFadeSettings.default,
    val replayGain: ReplayGainSettings = StorageDefaults.tuning,
    val equalizer: EqualizerSettings = StorageDefaults.playerSettings,
    val equalizerPresets: List<CustomEqualizerPreset> = emptyList(),
    val karaoke: HighlightMode = StorageDefaults.highlightMode,
    val karaokeChosen: Boolean = false,
    val lyricsSecondaryLine: LyricsAnnotationMode = LyricsAnnotationMode.OFF,

    // Appearance → Artwork. null accent = brand default.
    val accentHex: String? = null,

    val artworkFit: Boolean = false,
    val radioTrackArtwork: Boolean = true,

    // Advanced → Display
    val barButtonsRaw: String? = null,
    val waveformScrubber: Boolean = false,
    val recentlyReleasedUnplayedOnly: Boolean = false,
    val alwaysShowLibraries: Boolean = false,

    /** Albums-grid filter facets. */
    val albumsFilterMinimumRating: Int = 0,
    val albumsFilterReleaseType: String? = null,
    val albumsFilterPlayStatus: String = "all",

    // Advanced → Media buttons & headset
    val headsetMapping: GestureMapper.GestureMapping = GestureMapper.GestureMapping(),
    val jumpIntervalSeconds: Int = 0,
    val jumpLibraryIds: List<String> = emptyList(),
    // Advanced → Interruptions & output
    /** Audio output module (null = auto). */
    val audioOutputModule: String? = null,
    /** Opt-in media diagnostics channels. */
    val diagnosticChannels: Set<String> = emptySet(),
    val audioOutputDevice: String? = null,
    val interruption: FocusLossMode = FocusLossMode.DUCK,
    /** When true the player serves from downloads only. */
    val offlineOnly: Boolean = false,
    /** Downloads-manager "Group by" wire name. */
    val downloadsGrouping: String = "BY_ALBUM",

    val lastFmUsername: String? = null,

    /** Playlists promoted to the top-level sidebar navigation. */
    val pinnedPlaylistIds: List<String> = emptyList(),
    /** Tags promoted to the sidebar navigation. */
    val pinnedTags: List<String> = emptyList(),

    // Sidebar
    val sidebarOrder: List<String> = emptyList(),
    val hiddenDestinations: List<String> = emptyList(),
    val showsSidebarFilterButton: Boolean = true,
    val sidebarWidth: Int = 240,
    /** Persisted master-volume slider position. */
    val outputVolume: Float = 1f,

    // Gate for the Composers section.
    val composersAvailable: Boolean? = null,

    /** Order of the home sections. */
    val homeSectionOrder: List<String> = emptyList(),
    val hiddenHomeSections: List<String> = emptyList(),
    val showNowPlayingOnServer: Boolean = false,
    val showCustomHomeRows: Boolean = false,
    val hiddenSmartShelves: List<String> = emptyList(),
    /** The year a Year-in-Review card was dismissed for. */
    val yearInReviewDismissedYear: Int? = null,
    /** Granted Rockbox volume roots. */
    val rockboxGrantedVolumes: List<String> = emptyList(),
    /** Set once the Rockbox donation note has been shown. */
    val rockboxDonationShown: Boolean = false,
    /** Frosted translucent main window. */
    val frostedWindow: Boolean = false,
    /** Frosted-window blur intensity. */
    val frostIntensity: Float = 0.92f,
    /** Where similar-artist suggestions are sourced from. */
    val similarArtistsSource: SourcePreference = SourcePreference.BEST_AVAILABLE,

    // Quality badges
    val showQualityBadge: Boolean = true,
    val showQualityInSongLists: Boolean = true,
    val qualityBadgeStyle: BadgeStyle = BadgeStyle.DETAILED,
    val qualityLosslessDepthRate: Boolean = false,
    val qualityDownloadWord: Boolean = true,
    val showQualityOnAlbumPages: Boolean = false,
    val showQualityInAlbumGrids: Boolean = false,
    /** Show each song's own embedded art for songs on compilation albums. */
    val compilationSongCover: Boolean = false,
    /** LRCLIB lyrics opt-in. */
    val lrcLibEnabled: Boolean = false,
    val nowPlayingTimeDisplay: String = "REMAINING",
    val showListenerCounts: Boolean = true,
    val showMyPlayCount: Boolean = true,
    val myPlayCountSource: MyPlayCountSource = MyPlayCountSource.default,
    val hideEntriesNotInLibrary: Boolean = false,
    val showSourceInShelfTitles: Boolean = true,
    val showWhatsNewAfterUpdate: Boolean = true,
    /** The version the what's-new sheet was last shown for; null = never shown. */
    val whatsNewSeenVersion: String? = null,
    val showStreamingSourceBadges: Boolean = true,

    // Lyrics
    val lyricsAnimationSpeed: ScrollSpeed = ScrollSpeed.default,
    val lyricsTextSize: LyricsFontSize = LyricsFontSize.DEFAULT,
    val lyricsActiveLineColor: LyricsLineColor = LyricsLineColor.default,
    val blurDistantLyricLines: Boolean = true,
    val pinnedPlaylistsCollapsed: Boolean = false,

    // Offline library
    val offlineLibraryEnabled: Boolean = false,
    val offlineLibraryFrequency: MirrorSchedule = MirrorSchedule.DAILY,
    val offlineLibraryWifiOnly: Boolean = true,
    val offlineLibraryKeepAwake: Boolean = false,
    val offlineLibraryFloorGb: Int = 2,
    val offlineLibraryLastRunMs: Long? = null,
    val offlineLibraryStatus: String? = null,

    // Window & tray
    val openInMiniPlayerOnLaunch: Boolean = false,
    val showTrayIcon: Boolean = true,
    val startMinimizedToTray: Boolean = false,
    val quitOnWindowClose: Boolean = false,

    // Setup wizard
    val setupWizardPending: Boolean = false,
    val setupWizardCompleted: Boolean = false,
    val setupWizardSkippedInLaunch: String? = null,

    val albumTitleDisplay: DetailLevel = DetailLevel.CONCISE,
    val genreTreeMode: String = "literal",

    // Rockbox sync
    val rockboxFormat: String = "mp3",
    val rockboxBitrate: Int = 192,
    val rockboxArtSize: Int = 200,
    val rockboxOverwriteDuplicates: Boolean = false,
    val rockboxAutoSync: Boolean = false,
    val rockboxAutoSyncReadBack: Boolean = true,
    val rockboxTracksAtOnce: Int = 3,
    val rockboxFolderLayout: String = "artistAlbum",
    val rockboxFolderTemplate: String = "%albumartist%/%year% - %album%/%track% %title%",

    // Discovery
    val showTopTags: Boolean = true,
    val showSimilarArtists: Boolean = true,
    val autoMixSource: SourcePreference = SourcePreference.BEST_AVAILABLE,
    val songMenu: SongMenuLayout = SongMenuLayout.Default,
    val showSimilarAlbums: Boolean = true,
    val showSimilarTracks: Boolean = true,
    val showOnLastFmMenu: Boolean = true,
    val showMadeForYouShelf: Boolean = true,
    val showYourLastFmShelf: Boolean = true,
    val syncFavoritesWithLastFm: Boolean = false,
    val showYourListenBrainzShelf: Boolean = true,
    val showOnListenBrainzMenu: Boolean = true,
    val showYourMixesOnHome: Boolean = true,
    val syncFavoritesWithListenBrainz: Boolean = true,
    val showAllAlbumArtists: Boolean = true,
    val artistOnEveryTrack: Boolean = true,
    val genreTree: Boolean = false,
    val playlistFolders: Boolean = false,
    val playlistFolderSeparator: String = "/",
    val genreSeparator: String = " - ",
    /** UI scale in percent; null = default. */
    val uiScalePercent: Int? = null,
    val textSizePercent: Int = 100,
    val desktopSearch: Boolean = false,
    val desktopSearchScope: SearchIndexBuilder.LibraryScope = SearchIndexBuilder.LibraryScope.getDefault(),
    val markPlayedAlbums: Boolean = false,

    // -- Advanced → Artist page ----------------------------------------------
    val showTopSongsOnArtistPages: Boolean = true,
    val showMostPlayedOnArtistPages: Boolean? = null,
    val showBioOnArtistPages: Boolean = true,
    val showBioOnAlbumPages: Boolean = true,
    val groupDiscographyByReleaseType: Boolean = true,
    val artistLibraryOnly: Boolean = false,
    val popularTrackSource: ScrobbleBackend = ScrobbleBackend.default,

    // -- Advanced → Display: Artwork ------------------------------------------
    /** Queue/track-list artwork shape. */
    val artworkTreatment: CoverShape = CoverShape.default,
    /** Artist-page header artwork shape. */
    val artistPageArtworkTreatment: CoverShape = CoverShape.default,
    /** Cover look wire name. */
    val artworkLookRaw: String? = null,
    val artworkTintStrength: Double = 0.5,
    /** Bigger grid covers. */
    val largerGridArtwork: Boolean = false,
    /** Home shelf-tile density. */
    val homeTileDensity: CardDensity = CardDensity.default,

    // -- Advanced → Lyrics & karaoke ------------------------------------------
    val rightPanelStyle: LyricsLayout = LyricsLayout.FLOATING,

    // -- Advanced → Artist page: Tour -----------------------------------------
    val showUpcomingConcertsOnArtist: Boolean = true,

    /** The now-playing side panel opened by default. */
    val defaultSidePanel: PanelMode = PanelMode.NONE,
    /** The now-playing side panel last open; null = none recorded. */
    val nowPlayingLastPanel: PanelMode? = null,
    /** The queue and panel state that a server switch restores (ResetState.kt); like [edit], not written to the file, the queue being queue.json's. */
    val queue: List<String> = emptyList(),
    val originalQueue: List<String> = emptyList(),
    val shuffleEnabled: Boolean = false,
    val repeatEnabled: Boolean = false,
    val playHistory: List<String> = emptyList(),
    val showSidebar: Boolean = true,
    val showQueue: Boolean = true,
    val showNowPlaying: Boolean = true,
    val showLyrics: Boolean = true,

    // -- Advanced → Player ----------------------------------------------------
    /** Keep the parts of one work queued together. */
    val keepWorksTogether: Boolean = true,
    val smoothShuffle: Boolean = false,

    // -- Advanced → Player: Track completion ----------------------------------
    /** When an album's last track ends, continue with the next album. */
    val continueWithNextAlbum: Boolean = false,

    // -- Advanced → Player: Auto mix ------------------------------------------
    val autoMixEnabled: Boolean = false,

    // -- Advanced → General ---------------------------------------------------
    /** The genre landing page shows an artist grid. */
    val genreLandingArtists: Boolean = true,
    /** The tag-value landing page shows an artist grid. */
    val tagValueLandingArtists: Boolean = true,
    /** Tag-values sort wire name. */
    val tagValuesSort: String = "mostAlbums",
    /** Scoped-album sort wire name; null = default. */
    val scopedAlbumSort: String? = null,
    /** Songs page mode wire name; null = default. */
    val songsSort: String? = null,
    /** Show songs as a column table. */
    val songsAsTable: Boolean = false,
    /** Show radio stations as a tile grid. */
    val radiosAsGrid: Boolean = false,
    /** Genres sort wire name; null = default. */
    val genresSort: String? = null,
    /** Playlists filter/sort wire name; null = default. */
    val playlistsSort: String? = null,

    /** Per-account playlist-owner filter, keyed by account id. */
    val playlistOwnerFilters: Map<String, String> = emptyMap(),

    /** Custom home-row overrides, keyed by row key. */
    val customHomeRows: Map<String, String> = emptyMap(),

    /** Local home pins. */
    val homePins: Map<String, String> = emptyMap(),

    /** Per-entry extras for the quick-play tiles. */
    val quickPlayExtras: Map<String, String> = emptyMap(),

    /** Keyboard-shortcut overrides; empty = default bindings. */
    val shortcutOverrides: Map<String, String> = emptyMap(),

    /** Remembered music folders. */
    val knownMusicFolders: Map<String, String> = emptyMap(),

    /** Per-surface sort wire names; null = that surface's default. */
    val favoritesTrackSort: String? = null,
    val favoritesArtistSort: String? = null,
    val favoritesAlbumSort: String? = null,
    val playlistTrackSort: String? = null,

    /** The active library selection (server ids). */
    val selectedLibraryIds: List<String> = emptyList(),
    /** Saved library selections keyed by account. */
    val librarySelectionByAccount: Map<String, List<String>> = emptyMap(),
    // Scrobble and ping exclusions
    val excludePodcast: Boolean = false,
    val excludeOtherServer: Boolean = false,
    val pingExcluded: Boolean = false,
    val pingCount: Int = 0,
    val hasSeenCampusWelcome: Boolean = false,
    /** Songs-table fixed column width in dp; null = automatic. */
    val fixedColumnWidthDp: Int? = null,
    // Lyrics-flag suggestion
    val flagSuggestionEnabled: Boolean = false,
    val flagSuggestionThreshold: Float = 0.5f,
    // Written by the settings writers (ApplySourceUpdate, FoldersLayoutUpdater, ShowAlbumArtistAlbumsWriter, ...)
    val sortSource: String? = null,
    val foldersLayout: Boolean = false,
    val showAlbumArtistAlbums: Boolean = false,
    val followYearFilter: Int? = null,
    val bpmBandCentre: Int? = null,
    val progress: Float = 0f,
    val enrichmentNotifs: Boolean = false,
    val selectedItems: List<String> = emptyList(),
    val lowMemoryMode: Boolean = false,
    val autoRefreshEnabled: Boolean = false,
    // Raised or cleared by ResetSessionLambda, ResetPlaybackLambda and StateClearedWriter
    val sessionActive: Boolean = false,
    val playbackResetRequested: Boolean = false,
    val stateCleared: Boolean = false,
    /** Edit mode of the settings screen, set by [SettingsStore.setEdit]; not written to the file. */
    val edit: Boolean = false,
) {
    /** The transport bar buttons parsed from [barButtonsRaw]. */
    val barButtons: Set<PlayerControls.PlaybackControl> get() = PlayerControls.parsePlaybackControls(barButtonsRaw)

    /** The quality-badge display options. */
    val qualityBadgeSettings: QualityBadgeOptions get() = QualityBadgeOptions(qualityBadgeStyle, qualityLosslessDepthRate, qualityDownloadWord)
}
