package app.renlevo.android.model

/** Registry of the settings carried through a settings backup: the
 *  catalog-backed definitions, followed by the keys the catalog does not model. */
object SettingsRegistry {
    /**
     * Only the radio favorites key has an integer default here. That key is filtered out of the
     * entries built from [allKeys], so its default is read from this map rather than from an
     * entry's value type.
     */
    val integerDefaults: Map<String, Int> = mapOf("app.renlevo.radio.favoriteStationIDs" to 0x8000)

    /**
     * These category aliases are read while [definitions] is built during object initialization,
     * so they must stay declared above it. If they were declared below it, they would still be
     * null at that point despite their non-null types.
     */
    private val homeCategory = SettingsGroup.HOME
    private val appearanceCategory = SettingsGroup.APPEARANCE
    private val playbackCategory = SettingsGroup.PLAYBACK
    private val servicesCategory = SettingsGroup.SERVICES
    private val libraryCategory = SettingsGroup.LIBRARY
    private val nowPlayingCategory = SettingsGroup.NOW_PLAYING
    private val equalizerCategory = SettingsGroup.EQUALIZER
    private val downloadsCategory = SettingsGroup.DOWNLOADS
    private val carPlayCategory = SettingsGroup.CAR_PLAY
    private val sidebarCategory = SettingsGroup.SIDEBAR
    private val appleWatchCategory = SettingsGroup.APPLE_WATCH
    private val macCategory = SettingsGroup.MAC
    private val advancedCategory = SettingsGroup.ADVANCED

    /**
     * Same ordering rule as the category aliases: [allDefinitions] reads these while [definitions]
     * initializes. The valueType parameter is nullable, so moving them below would not fail;
     * entries would silently get a null value type.
     */
    private val boolType = SettingValueType.BOOL
    private val numberType = SettingValueType.NUMBER
    private val stringType = SettingValueType.STRING
    private val stringListType = SettingValueType.STRING_LIST
    private val numberListType = SettingValueType.NUMBER_LIST
    private val blobType = SettingValueType.BLOB

    /** Raw keys backed up as plain synced entries without a declared value type.
     *  The radio favorites key is listed here but left out of [definitions]. */
    private val allKeys: List<String> = listOf(
        "app.renlevo.settings.mergeSplitCompilations",
        "app.renlevo.playlists.foldersEnabled",
        "app.renlevo.playlists.folderSeparator",
        "app.renlevo.playlists.hideMixes",
        "renlevo.genres.treeEnabled",
        "renlevo.genres.treeMode",
        "renlevo.genres.treeSeparator",
        "renlevo.groupDiscographyByReleaseType",
        "app.renlevo.settings.artistLibraryOnly",
        "renlevo.settings.groupClassicalWorks",
        "renlevo.showAlbumBio",
        "renlevo.showArtistBio",
        "renlevo.mixes.generatedCovers",
        "renlevo.mixes.serverStyle",
        "renlevo.libraryDoctor.showAlbumNotes",
        "renlevo.libraryDoctor.showCoverBadges",
        "app.renlevo.settings.animateArtworkOnSwipe",
        "app.renlevo.settings.animateArtworkOnTrackChange",
        "app.renlevo.settings.nowPlayingCompilationSongCover",
        "app.renlevo.settings.qualityBadgeDownloadWord",
        "app.renlevo.settings.radioTrackArtwork",
        "app.renlevo.keepWorksTogetherWhenShuffling",
        "app.renlevo.smoothShuffle",
        "app.renlevo.settings.shuffleMixChoosesFirstSong",
        "app.renlevo.settings.popularTrackSource",
        "app.renlevo.settings.lrclibEnabled",
        "renlevo.playback.stopAtEndOfQueue",
        "renlevo.scrobble.thresholdPercent",
        "app.renlevo.radio.favoriteStationIDs",
        "renlevo.scrobble.thresholdSeconds",
        "app.renlevo.settings.prefetchAheadCount",
        "app.renlevo.settings.waveformScrubber",
        "app.renlevo.settings.nowPlayingButtons",
        "app.renlevo.settings.carPlayButtons",
        "app.renlevo.settings.macBarButtons",
        "app.renlevo.albums.filter.minimumRating",
        "app.renlevo.albums.filter.releaseType",
        "app.renlevo.library.pinnedTags",
        "app.renlevo.settings.showWhatsNewAfterUpdate",
    )

    /** Category of keys in [allKeys]; keys not listed fall back to library. */
    private val keyCategories: Map<String, SettingsGroup> = mapOf(
        // Appearance.
        "app.renlevo.settings.animateArtworkOnSwipe" to appearanceCategory,
        "app.renlevo.settings.animateArtworkOnTrackChange" to appearanceCategory,
        "app.renlevo.settings.nowPlayingCompilationSongCover" to appearanceCategory,
        "app.renlevo.settings.qualityBadgeDownloadWord" to appearanceCategory,
        "app.renlevo.settings.radioTrackArtwork" to appearanceCategory,
        // Playback.
        "app.renlevo.keepWorksTogetherWhenShuffling" to playbackCategory,
        "app.renlevo.smoothShuffle" to playbackCategory,
        "app.renlevo.settings.shuffleMixChoosesFirstSong" to playbackCategory,
        "app.renlevo.settings.popularTrackSource" to servicesCategory,
        "app.renlevo.settings.lrclibEnabled" to playbackCategory,
        "renlevo.playback.stopAtEndOfQueue" to playbackCategory,
        "renlevo.scrobble.thresholdPercent" to playbackCategory,
        "renlevo.scrobble.thresholdSeconds" to playbackCategory,
        // Downloads.
        "app.renlevo.settings.prefetchAheadCount" to downloadsCategory,
        // Now Playing.
        "app.renlevo.settings.waveformScrubber" to nowPlayingCategory,
        "app.renlevo.settings.nowPlayingButtons" to nowPlayingCategory,
        "app.renlevo.settings.macBarButtons" to nowPlayingCategory,
        // CarPlay.
        "app.renlevo.settings.carPlayButtons" to carPlayCategory,
        // Appearance.
        "app.renlevo.settings.showWhatsNewAfterUpdate" to appearanceCategory,
    )

    /**
     * Order is catalog entries, then the [allKeys] entries plus the disc-number flag, then the
     * fixed extra entries, then the CarPlay section toggles. For a home section key k, the toggle
     * id is "app.renlevo.carplay.home.show.k". This list is built once at initialization, so
     * [allKeys], [keyCategories] and the aliases above must be declared before it. The list keeps
     * duplicate ids, but [definitionsByKey] keeps only the last entry for each id, so an id
     * repeated in a later source resolves to that later entry. Entries that are only backed up, or
     * only restorable, are included as well.
     */
    val definitions: List<SettingsBackupEntry> =
        catalogDefinitions() + libraryKeyDefinitions() + allDefinitions()

    /** O(1) resolver for per-key definition lookup. */
    private val definitionsByKey: Map<String, SettingsBackupEntry> = definitions.associateBy { it.id }

    /**
     * Returns null for any id not in [definitions]. Backed-up-only and restorable-only entries are
     * returned too, so callers must check isBackedUp and isRestorable before backing up or
     * restoring a key.
     */
    fun definitionFor(id: String): SettingsBackupEntry? = definitionsByKey[id]

    /** Entry that is both backed up and restorable. */
    private fun defineSynced(id: String, category: SettingsGroup, valueType: SettingValueType?): SettingsBackupEntry =
        SettingsBackupEntry(
            id = id,
            group = category,
            definition = null,
            valueType = valueType,
            isBackedUp = true,
            isRestorable = true,
        )

    /** Entry that is backed up but not restorable. */
    private fun defineLocal(id: String, category: SettingsGroup, valueType: SettingValueType?): SettingsBackupEntry =
        SettingsBackupEntry(
            id = id,
            group = category,
            definition = null,
            valueType = valueType,
            isBackedUp = true,
            isRestorable = false,
        )

    /** Entry that is restorable but not backed up. */
    private fun defineHidden(id: String, category: SettingsGroup, valueType: SettingValueType?): SettingsBackupEntry =
        SettingsBackupEntry(
            id = id,
            group = category,
            definition = null,
            valueType = valueType,
            isBackedUp = false,
            isRestorable = true,
        )

    /** Build the catalog-backed definitions in catalog order. */
    private fun catalogDefinitions(): List<SettingsBackupEntry> =
        PreferenceDefinitions.definitions.map { def ->
            // Every catalog definition is both backed-up and restorable.
            SettingsBackupEntry(
                def.code,
                SettingsGroup.fromTab(def.group),
                def,
                null,
                isBackedUp = true,
                isRestorable = true,
            )
        }

    /** Definitions for [allKeys] except the radio favorites key, followed by
     *  the disc-number flag. */
    private fun libraryKeyDefinitions(): List<SettingsBackupEntry> =
        allKeys
            .filter { it != "app.renlevo.radio.favoriteStationIDs" }
            .map {
                // Keys absent from [keyCategories] fall back to library. Of the 38 keys left after
                // filtering, 19 have a mapped category and 19 land in library, for example
                // "renlevo.genres.treeMode". "app.renlevo.settings.popularTrackSource" maps to
                // services, not playback. The value type stays null because these are raw synced
                // entries. The disc-number flag appended after them is the only entry here with a
                // type.
                defineSynced(it, keyCategories[it] ?: libraryCategory, null)
            } +
            // Disc-number display flag.
            defineSynced("a.discNumber", appearanceCategory, boolType)

    /** Settings outside the catalog and [allKeys], followed by one toggle per
     *  CarPlay home section. */
    private fun allDefinitions(): List<SettingsBackupEntry> = listOf(
        // Playback
        defineSynced("x.scrobble", playbackCategory, boolType),
        defineSynced("x.keepAwake", playbackCategory, boolType),
        defineSynced("x.sleepTimerMinutes", playbackCategory, numberType),
        defineSynced("app.renlevo.player.autoMix", playbackCategory, boolType),
        defineSynced("app.renlevo.settings.jumpInterval", playbackCategory, numberType),
        defineSynced("app.renlevo.settings.jumpOnLockScreen", playbackCategory, boolType),
        defineSynced("app.renlevo.player.playbackSpeed", playbackCategory, numberType),
        defineSynced("app.renlevo.player.keepPitch", playbackCategory, boolType),
        defineSynced("renlevo.settings.showContinueCard", playbackCategory, boolType),
        defineSynced("renlevo.settings.pauseOtherDevicesOnHandoff", playbackCategory, boolType),
        defineSynced("renlevo.settings.allowSendToHere", playbackCategory, boolType),
        defineLocal("renlevo.pauseDuringNavigationPrompts", playbackCategory, boolType),
        defineLocal("renlevo.playback.resumeOnBluetooth", playbackCategory, boolType),

        // Now Playing
        defineSynced("x.nowPlayingDefaultPanel", nowPlayingCategory, stringType),
        defineSynced("x.openNowPlayingOnPlay", nowPlayingCategory, boolType),
        defineLocal("app.renlevo.settings.openNowPlayingOnReturn", nowPlayingCategory, boolType),

        // Library
        defineSynced("renlevo.artists.minSongCount", libraryCategory, numberType),
        defineSynced("renlevo.showMostPlayedOnArtist", libraryCategory, boolType),
        defineSynced("renlevo.showTopSongsOnArtist", libraryCategory, boolType),
        defineSynced("renlevo.showUpcomingConcertsOnArtist", libraryCategory, boolType),
        defineSynced("renlevo.markPlayedAlbums", libraryCategory, boolType),
        defineSynced("renlevo.sourceBadges.show", libraryCategory, boolType),
        defineSynced("app.renlevo.enrichment.show.sourceInShelfTitles", libraryCategory, boolType),
        defineSynced("app.renlevo.settings.recentlyReleasedUnplayedOnly", libraryCategory, boolType),
        defineSynced("renlevo.spotlight.enabled", libraryCategory, boolType),
        defineSynced("renlevo.spotlight.scope", libraryCategory, stringType),
        defineSynced("app.renlevo.libraries.alwaysShow", libraryCategory, boolType),

        // Equalizer
        defineSynced("app.renlevo.eq.enabled", equalizerCategory, boolType),
        defineSynced("app.renlevo.eq.parametric", equalizerCategory, boolType),
        defineSynced("app.renlevo.eq.preampDB", equalizerCategory, numberType),
        defineSynced("app.renlevo.eq.autoPreamp", equalizerCategory, boolType),
        defineSynced("app.renlevo.eq.gains", equalizerCategory, numberListType),
        defineSynced("app.renlevo.eq.frequencies", equalizerCategory, numberListType),
        defineSynced("app.renlevo.eq.qs", equalizerCategory, numberListType),
        defineSynced("app.renlevo.eq.types", equalizerCategory, stringListType),
        defineSynced("app.renlevo.eq.offInCarPlay", equalizerCategory, boolType),
        defineSynced("app.renlevo.eq.customPresets", equalizerCategory, blobType),

        // Downloads
        defineSynced("x.downloadQuality", downloadsCategory, stringType),
        defineSynced("x.concurrentDownloads", downloadsCategory, numberType),
        defineSynced("x.preferDownloads", downloadsCategory, boolType),
        defineSynced("x.preferDownloadsAwayOnly", downloadsCategory, boolType),
        defineSynced("x.cacheArtwork", downloadsCategory, boolType),
        defineSynced("x.cacheSizeLimitBytes", downloadsCategory, numberType),
        defineSynced("renlevo.cacheWhileStreaming", downloadsCategory, boolType),

        // CarPlay
        defineLocal("app.renlevo.settings.carPlayOpensTo", carPlayCategory, stringType),
        defineLocal("app.renlevo.settings.carPlayForcesOffline", carPlayCategory, boolType),
        defineLocal("app.renlevo.settings.carPlayNeverStartsOnConnect", carPlayCategory, boolType),
        defineLocal("app.renlevo.settings.carPlayOpensNowPlayingOnSongStart", carPlayCategory, boolType),
        defineLocal("app.renlevo.carplay.home.sectionOrder", carPlayCategory, stringListType),

        // Sidebar
        defineLocal(
            "app.renlevo.iPhone.libraryOrder",
            sidebarCategory,
            stringListType,
        ),
        defineLocal(
            "app.renlevo.iPhone.libraryHiddenRows",
            sidebarCategory,
            stringListType,
        ),
        defineLocal("app.renlevo.iPad.libraryOrder", sidebarCategory, stringListType),
        defineLocal("app.renlevo.iPad.libraryHiddenItems", sidebarCategory, stringListType),
        defineHidden("macos.sidebarLibraryOrder", sidebarCategory, stringListType),
        defineHidden("macos.sidebarHiddenLibraryItems", sidebarCategory, stringListType),
        defineHidden("renlevo.libraryDoctor.showInSidebar", sidebarCategory, boolType),
        defineHidden("macos.sidebarShowsFilterButton", sidebarCategory, boolType),

        // Apple Watch
        defineLocal("app.renlevo.watch.audioFormat", appleWatchCategory, stringType),
        defineLocal("app.renlevo.watch.showDownloadedOnly", appleWatchCategory, boolType),

        // Mac
        defineHidden("macos.frostedWindow", macCategory, boolType),
        defineHidden("macos.frostIntensity", macCategory, numberType),
        defineHidden("macos.openInMiniPlayerOnLaunch", macCategory, boolType),
        defineHidden("macos.hideMenuBarIcon", macCategory, boolType),
        defineHidden("macos.hideDownloadButton", macCategory, boolType),
        defineHidden("macos.rightPanelStyle", macCategory, stringType),
        defineHidden("renlevo.mac.textSizePercent", macCategory, numberType),
        defineHidden("shortcutOverrides", macCategory, stringType),

        // Advanced
        defineSynced("renlevo.playbackEngine", advancedCategory, stringType),
        defineSynced("renlevo.directPlayback", advancedCategory, boolType),
    ) +
        // One visibility toggle per CarPlay home section.
        PreferenceDefinitions.homeSectionKeys.map { key ->
            defineLocal("app.renlevo.carplay.home.show.$key", carPlayCategory, boolType)
        }
}
