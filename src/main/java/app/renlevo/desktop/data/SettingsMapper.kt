/*
 * Converts settings in both directions between the typed DesktopSettings model and the flat
 * SettingsDto. toDto reads each nested group (quality, playback, library, crossfade, pause fade,
 * replay gain and equalizer) through a local alias. It writes enums as their names or their own
 * tokens, and leaves some keys null when they hold a neutral value. toSettings builds one fresh
 * DesktopSettings as the source of fallbacks, decodes every key with a `?:` fallback, a parser or
 * a clamp, and passes the assembled instance to SettingsNormalizer.normalize. findEnum matches the
 * `.name` strings toDto writes, and CardDensity.token and homeTileDensityFromToken form a matched
 * pair, so renaming an enum constant changes which stored names decode.
 */
package app.renlevo.desktop.data

import app.renlevo.android.model.AccentPalette
import app.renlevo.android.model.AlbumListFilter
import app.renlevo.android.model.ArtworkPosition
import app.renlevo.android.model.Bitrate
import app.renlevo.android.model.BadgeStyle
import app.renlevo.android.model.CrossfadeSettings
import app.renlevo.android.model.DurationPresets
import app.renlevo.android.model.EqualizerFilterType
import app.renlevo.android.model.EqualizerSettings
import app.renlevo.android.model.FilterKind
import app.renlevo.android.model.FocusLossMode
import app.renlevo.android.model.GainMode
import app.renlevo.android.model.GestureMapper
import app.renlevo.android.model.HighlightMode
import app.renlevo.android.model.CardDensity
import app.renlevo.android.model.LibraryDisplaySettings
import app.renlevo.android.model.LyricsAnnotationMode
import app.renlevo.android.model.MirrorSchedule
import app.renlevo.android.model.PlaybackPreferences
import app.renlevo.android.model.PlaybackSpeedUtil
import app.renlevo.android.model.PauseFadeSettings
import app.renlevo.android.model.NullableBooleans
import app.renlevo.android.model.SearchIndexBuilder
import app.renlevo.android.model.ReplayGainSettings
import app.renlevo.android.model.DisplayText
import app.renlevo.android.model.StorageDefaults
import app.renlevo.android.model.StopCountResolver
import app.renlevo.android.model.VisibilityMode
import app.renlevo.desktop.ShortcutBindings
import java.util.Locale

/** [DesktopSettings] → wire DTO. */
fun DesktopSettings.toDto(): SettingsDto {
    // Quality preferences are written as enum names, and the optional remote bitrate is written as
    // null when unset. On decode, findEnum matches each name. The three required bitrates fall
    // back to the default instance, but the remote one keeps findEnum's null, so an unrecognised
    // remote name reads back as no remote preference. `transcodeOnStream` is written only from
    // this group. toSettings feeds that one key to both the quality group and the playback group,
    // so after a round trip both groups hold the same value.
    val quality = quality
    // Most playback values are written raw but reshaped on decode. The scrobble percent goes
    // through DurationPresets.clampPercent, the scrobble seconds are snapped with snapToPreset,
    // and speed and pitch pass through PlaybackSpeedUtil helpers that receive the wire value
    // directly instead of a `?:` default. The decoded value is therefore whatever those helpers
    // return, not necessarily the value written here. songPathStops goes through
    // StopCountResolver.stopsFor on both the write and the read side, so whatever stopsFor
    // produces must also be valid input to stopsFor.
    val playback = playback
    // Library display flags are copied one to one. Only two values are encoded: the now-playing
    // layout as its enum name, matched back by findEnum, and albumVersionDisplay as its
    // storedValue, read back with VisibilityMode.fromStoredValue and falling back to the default
    // when the key is absent. Cache size and concurrent downloads are clamped with the
    // StorageDefaults helpers when written and again when read. On read, the possibly null wire
    // value goes straight to the clamp helper with no `?:` fallback, so that helper alone decides
    // what a missing key becomes.
    val library = library
    // Crossfade seconds are encoded with CrossfadeSettings.encodeSeconds and decoded with
    // CrossfadeSettings.sanitizeSeconds, which receives the raw nullable value. The two must stay
    // inverse for every value the UI can set; otherwise the seconds change on each save and load
    // cycle. The enabled flag is copied as it is and falls back to the default instance only when
    // absent.
    val crossfade = crossfade
    // Pause fade is the one grouped setting with no reshaping in either direction. The enabled
    // flag and the duration are written as they are, and on decode only an absent key is replaced
    // by the default instance's value. Any stored duration, including 0, reaches DesktopSettings
    // unchanged until SettingsNormalizer.normalize runs on the finished instance.
    val pauseFade = pauseFade
    // The replay gain mode is written as its enum name and matched back with findEnum. The preamp
    // is written unclamped but coerced into -15..15 dB on decode, so a stored 20f reads back as
    // 15f and -18f as -15f. preventClipping and fallbackDb only fall back when absent, and
    // fallbackDb has no range check, so any stored value is kept.
    val replayGain = replayGain
    // The equalizer is mostly copied through, with filter types written as their tokens and
    // rebuilt by EqualizerFilterType.fromTokens. On decode, the custom band gains, the frequencies
    // and the Q list are each kept only when they hold exactly 10 entries, and each list is
    // checked on its own. A 9-entry frequency list is therefore replaced by the default
    // frequencies while a valid 10-entry gain list in the same DTO is kept. The equalizer preamp
    // is clamped to -12..12 dB, so 14f reads back as 12f. Saved presets (equalizerPresets) sit
    // outside this group and are copied whole.
    val eq = equalizer
    // A headset gesture is written only when it differs from its default:
    // `GestureMapper.NEXT` for a double press and `GestureMapper.FAVORITE` for a
    // triple press. Otherwise it is written as null. `toSettings` passes those same two actions to
    // `GestureAction.fromRaw` as fallbacks, so if either default changes here, it must change
    // there too.
    val headset = headsetMapping
    // Each value becomes a string or plain type here. Enums use `.name` unless the member has its
    // own token (`raw`, `storedValue`, `wire`, `label`, `key`, `rawValue`, `token()`), and
    // toSettings must read each key back with the matching parser. Some keys are written as null
    // for a neutral value: karaokeMode for AUTO unless karaokeChosen is set, a minimum album
    // rating of 0, play status "all", and empty diagnostic channels or song-menu lists. On decode,
    // karaokeChosen becomes true only when the key is exactly "AUTO", so the flag survives a round
    // trip only with that mode.
    return SettingsDto(
        appearance = appearance.name,
        tuiTheme = tuiTheme,
        qualityUnmetered = quality.unmetered.name,
        qualityMetered = quality.metered.name,
        qualityDownloads = quality.downloads.name,
        qualityRemote = quality.remote?.name,
        transcodeOnStream = quality.transcodeOnStream,
        keepLossyAsIs = quality.keepLossyAsIs,
        gapless = playback.gapless,
        scrobble = playback.scrobble,
        scrobbleThresholdPercent = playback.scrobbleThresholdPercent,
        scrobbleThresholdSeconds = playback.scrobbleThresholdSeconds,
        stopAtEndOfQueue = playback.stopAtEndOfQueue,
        tapPlaysOneSongOnly = playback.tapPlaysOneSongOnly,
        shuffleMixChoosesFirstSong = playback.shuffleMixChoosesFirstSong,
        songPathStops = StopCountResolver.stopsFor(playback.songPathStops),
        playbackSpeed = playback.playbackSpeed,
        keepPitch = playback.keepPitch,
        openNowPlayingOnPlay = playback.openNowPlayingOnPlay,
        keepAwake = playback.keepAwake,
        preferDownloads = playback.preferDownloads,
        preferDownloadsAwayFromHome = playback.preferDownloadsAwayFromHome,
        downloadedOnlyBrowsing = playback.downloadedOnlyBrowsing,
        favouritesOnlyBrowsing = playback.favouritesOnlyBrowsing,
        showContinueCard = playback.showContinueCard,
        handoffPause = playback.handoffPause,
        allowSendToHere = playback.allowSendToHere,
        rememberPlaylistPosition = playback.rememberPlaylistPosition,
        directPlayback = playback.directPlayback,
        sleepTimerMinutes = playback.sleepTimerMinutes,
        keepStreamedSongs = playback.keepStreamedSongs,
        showRatingOnRow = library.showRatingOnRow,
        showPlayCounts = library.showPlayCounts,
        hideMixesInPlaylists = library.hideMixesInPlaylists,
        swipeCoverToChangeTrack = library.swipeCoverToChangeTrack,
        animateArtworkOnSwipe = library.animateArtworkOnSwipe,
        animateArtworkOnChange = library.animateArtworkOnChange,
        showTrackPosition = library.showTrackPosition,
        nowPlayingLayout = library.nowPlayingLayout.name,
        showRowFavoriteButton = library.showRowFavoriteButton,
        compactPlaylistRows = library.compactPlaylistRows,
        showComposers = library.showComposers,
        groupClassicalWorks = library.groupClassicalWorks,
        showDiscNumber = library.showDiscNumber,
        albumVersionDisplay = library.albumVersionDisplay.storedValue,
        dimTitleVersion = library.dimTitleVersion,
        hideDownloadButton = library.hideDownloadButton,
        cacheArtwork = library.cacheArtwork,
        cacheSizeLimitBytes = StorageDefaults.clampDownloadCache(library.cacheSizeLimitBytes),
        concurrentDownloads = StorageDefaults.clampConcurrentDownloads(library.concurrentDownloads),
        crossfadeEnabled = crossfade.enabled,
        crossfadeSeconds = CrossfadeSettings.encodeSeconds(crossfade.seconds),
        pauseFadeEnabled = pauseFade.isEnabled,
        pauseFadeDurationSeconds = pauseFade.durationSeconds,
        replayGainMode = replayGain.mode.name,
        replayGainPreampDb = replayGain.preampDb,
        replayGainPreventClipping = replayGain.preventClipping,
        replayGainFallbackDb = replayGain.fallbackDb,
        equalizerEnabled = eq.enabled,
        equalizerPreset = eq.preset.name,
        equalizerCustomBandsDb = eq.customBandsDb,
        equalizerParametric = eq.parametric,
        equalizerFrequencies = eq.frequencies,
        equalizerQs = eq.qs,
        equalizerPreampDb = eq.preampDb,
        equalizerTypes = eq.types.map { it.token },
        equalizerAutoPreamp = eq.autoPreamp,
        equalizerPresets = equalizerPresets,
        karaokeMode = karaoke.takeIf { it != HighlightMode.AUTO || karaokeChosen }?.name,
        lyricsSecondaryLine = lyricsSecondaryLine.name,
        accentHex = accentHex,
        artworkFit = artworkFit,
        radioTrackArtwork = radioTrackArtwork,
        barButtons = barButtonsRaw,
        waveformScrubber = waveformScrubber,
        recentlyReleasedUnplayedOnly = recentlyReleasedUnplayedOnly,
        alwaysShowLibraries = alwaysShowLibraries,
        albumsFilterMinimumRating = albumsFilterMinimumRating.takeIf { it != 0 },
        albumsFilterReleaseType = albumsFilterReleaseType,
        albumsFilterPlayStatus = albumsFilterPlayStatus.takeIf { it != "all" },
        headsetDoublePress = headset.doubleTap.takeIf { it != GestureMapper.NEXT }?.raw,
        headsetTriplePress = headset.tripleTap.takeIf { it != GestureMapper.FAVORITE }?.raw,
        audioOutputModule = audioOutputModule,
        audioOutputDevice = audioOutputDevice,
        diagnosticChannels = diagnosticChannels.toList().takeIf { it.isNotEmpty() },
        interruptionBehaviour = interruption.name,
        offlineOnly = offlineOnly,
        lastFmUsername = lastFmUsername,
        pinnedPlaylistIds = pinnedPlaylistIds,
        pinnedTags = pinnedTags,
        sidebarOrder = sidebarOrder,
        hiddenDestinations = hiddenDestinations,
        showsSidebarFilterButton = showsSidebarFilterButton,
        sidebarWidth = sidebarWidth,
        outputVolume = outputVolume,
        composersAvailable = composersAvailable,
        homeSectionOrder = homeSectionOrder,
        hiddenHomeSections = hiddenHomeSections,
        showNowPlayingOnServer = showNowPlayingOnServer,
        showCustomHomeRows = showCustomHomeRows,
        hiddenSmartShelves = hiddenSmartShelves,
        yearInReviewDismissedYear = yearInReviewDismissedYear,
        rockboxGrantedVolumes = rockboxGrantedVolumes,
        rockboxDonationShown = rockboxDonationShown,
        frostedWindow = frostedWindow,
        frostIntensity = frostIntensity,
        similarArtistsSource = similarArtistsSource.name,
        showListenerCounts = showListenerCounts,
        showMyPlayCount = showMyPlayCount,
        myPlayCountSource = myPlayCountSource.wire,
        hideEntriesNotInLibrary = hideEntriesNotInLibrary,
        showSourceInShelfTitles = showSourceInShelfTitles,
        showWhatsNewAfterUpdate = showWhatsNewAfterUpdate,
        whatsNewSeenVersion = whatsNewSeenVersion,
        showStreamingSourceBadges = showStreamingSourceBadges,
        lyricsAnimationSpeed = lyricsAnimationSpeed.name,
        lyricsTextSize = lyricsTextSize.raw,
        lyricsActiveLineColor = lyricsActiveLineColor.label,
        blurDistantLyricLines = blurDistantLyricLines,
        showQualityBadge = showQualityBadge,
        showQualityInSongLists = showQualityInSongLists,
        qualityBadgeStyle = qualityBadgeStyle.raw,
        qualityLosslessDepthRate = qualityLosslessDepthRate,
        qualityDownloadWord = qualityDownloadWord,
        showQualityOnAlbumPages = showQualityOnAlbumPages,
        showQualityInAlbumGrids = showQualityInAlbumGrids,
        compilationSongCover = compilationSongCover,
        lrcLibEnabled = lrcLibEnabled,
        nowPlayingTimeDisplay = nowPlayingTimeDisplay,
        pinnedPlaylistsCollapsed = pinnedPlaylistsCollapsed,
        offlineLibraryEnabled = offlineLibraryEnabled,
        offlineLibraryFrequency = offlineLibraryFrequency.key,
        offlineLibraryWifiOnly = offlineLibraryWifiOnly,
        offlineLibraryKeepAwake = offlineLibraryKeepAwake,
        offlineLibraryFloorGb = offlineLibraryFloorGb,
        offlineLibraryLastRunMs = offlineLibraryLastRunMs,
        offlineLibraryStatus = offlineLibraryStatus,
        openInMiniPlayerOnLaunch = openInMiniPlayerOnLaunch,
        showTrayIcon = showTrayIcon,
        startMinimizedToTray = startMinimizedToTray,
        quitOnWindowClose = quitOnWindowClose,
        jumpIntervalSeconds = jumpIntervalSeconds,
        jumpLibraryIds = jumpLibraryIds,
        setupWizardPending = setupWizardPending,
        setupWizardCompleted = setupWizardCompleted,
        albumTitleDisplay = albumTitleDisplay.name,
        genreTreeMode = genreTreeMode,
        rockboxFormat = rockboxFormat,
        rockboxBitrate = rockboxBitrate,
        rockboxArtSize = rockboxArtSize,
        rockboxOverwriteDuplicates = rockboxOverwriteDuplicates,
        rockboxAutoSync = rockboxAutoSync,
        rockboxAutoSyncReadBack = rockboxAutoSyncReadBack,
        rockboxTracksAtOnce = rockboxTracksAtOnce,
        rockboxFolderLayout = rockboxFolderLayout,
        rockboxFolderTemplate = rockboxFolderTemplate,
        showTopTags = showTopTags,
        showSimilarArtists = showSimilarArtists,
        autoMixSource = autoMixSource.name,
        songMenuOrder = songMenu.order.takeIf { it.isNotEmpty() },
        songMenuHidden = songMenu.hidden.takeIf { it.isNotEmpty() },
        showSimilarAlbums = showSimilarAlbums,
        showSimilarTracks = showSimilarTracks,
        showOnLastFmMenu = showOnLastFmMenu,
        showMadeForYouShelf = showMadeForYouShelf,
        showYourLastFmShelf = showYourLastFmShelf,
        syncFavoritesWithLastFm = syncFavoritesWithLastFm,
        showYourListenBrainzShelf = showYourListenBrainzShelf,
        showOnListenBrainzMenu = showOnListenBrainzMenu,
        showYourMixesOnHome = showYourMixesOnHome,
        syncFavoritesWithListenBrainz = syncFavoritesWithListenBrainz,
        showAllAlbumArtists = showAllAlbumArtists,
        artistOnEveryTrack = artistOnEveryTrack,
        genreTree = genreTree,
        playlistFolders = playlistFolders,
        playlistFolderSeparator = playlistFolderSeparator,
        genreSeparator = genreSeparator,
        uiScalePercent = uiScalePercent,
        textSizePercent = textSizePercent,
        desktopSearch = desktopSearch,
        desktopSearchScope = desktopSearchScope.name,
        markPlayedAlbums = markPlayedAlbums,
        showTopSongsOnArtistPages = showTopSongsOnArtistPages,
        showMostPlayedOnArtistPages = showMostPlayedOnArtistPages,
        showBioOnArtistPages = showBioOnArtistPages,
        showBioOnAlbumPages = showBioOnAlbumPages,
        groupDiscographyByReleaseType = groupDiscographyByReleaseType,
        artistLibraryOnly = artistLibraryOnly,
        popularTrackSource = popularTrackSource.rawValue,
        artworkTreatment = artworkTreatment.raw,
        artistPageArtworkTreatment = artistPageArtworkTreatment.raw,
        artworkLook = artworkLookRaw,
        artworkTintStrength = artworkTintStrength,
        largerGridArtwork = largerGridArtwork,
        homeTileDensity = homeTileDensity.token(),
        rightPanelStyle = rightPanelStyle.storedValue,
        showUpcomingConcertsOnArtist = showUpcomingConcertsOnArtist,
        defaultSidePanel = defaultSidePanel.name,
        nowPlayingLastPanel = nowPlayingLastPanel?.name,
        keepWorksTogether = keepWorksTogether,
        smoothShuffle = smoothShuffle,
        continueWithNextAlbum = continueWithNextAlbum,
        autoMixEnabled = autoMixEnabled,
        genreLandingArtists = genreLandingArtists,
        tagValueLandingArtists = tagValueLandingArtists,
        tagValuesSort = tagValuesSort,
        scopedAlbumSort = scopedAlbumSort,
        songsSort = songsSort,
        songsAsTable = songsAsTable,
        radiosAsGrid = radiosAsGrid,
        genresSort = genresSort,
        playlistsSort = playlistsSort,
        playlistOwnerFilters = playlistOwnerFilters,
        customHomeRows = customHomeRows,
        homePins = homePins,
        quickPlayExtras = quickPlayExtras,
        shortcutOverrides = shortcutOverrides,
        knownMusicFolders = knownMusicFolders,
        favoritesTrackSort = favoritesTrackSort,
        favoritesArtistSort = favoritesArtistSort,
        favoritesAlbumSort = favoritesAlbumSort,
        playlistTrackSort = playlistTrackSort,
        selectedLibraryIds = selectedLibraryIds,
        librarySelectionByAccount = librarySelectionByAccount,
        excludePodcast = excludePodcast,
        excludeOtherServer = excludeOtherServer,
        pingExcluded = pingExcluded,
        pingCount = pingCount,
        hasSeenCampusWelcome = hasSeenCampusWelcome,
        fixedColumnWidthDp = fixedColumnWidthDp,
        flagSuggestionEnabled = flagSuggestionEnabled,
        flagSuggestionThreshold = flagSuggestionThreshold,
        sortSource = sortSource,
        foldersLayout = foldersLayout,
        showAlbumArtistAlbums = showAlbumArtistAlbums,
        followYearFilter = followYearFilter,
        bpmBandCentre = bpmBandCentre,
        progress = progress,
        enrichmentNotifs = enrichmentNotifs,
        selectedItems = selectedItems,
        lowMemoryMode = lowMemoryMode,
        autoRefreshEnabled = autoRefreshEnabled,
        sessionActive = sessionActive,
        playbackResetRequested = playbackResetRequested,
        stateCleared = stateCleared,
    )
}

/**
 * Looks up an enum constant by its exact `name`, which is how toDto writes enums. It returns null
 * for a null name or for any name no constant has. Matching is case-sensitive, so a name that
 * differs only in letter case also yields null. The caller decides the fallback: most add `?:`
 * with the default instance's value, while the remote quality and nowPlayingLastPanel keep the
 * null. Renaming a constant makes every name already written under the old spelling decode to that
 * fallback.
 */
private inline fun <reified E : Enum<E>> findEnum(name: String?): E? =
    enumValues<E>().firstOrNull { it.name == name }

/**
 * Wire DTO → typed [DesktopSettings]. Most absent or unknown values fall back to the value of a fresh
 * [DesktopSettings]; the result is passed through [SettingsNormalizer.normalize].
 */
fun SettingsDto.toSettings(): DesktopSettings {
    // One fresh `DesktopSettings` supplies every fallback for a single decode, so all absent
    // fields come from the same default instance. The fallback rule is not uniform. Most fields
    // use `?:` against this instance. Some go through a parser or clamp that has its own default:
    // speed, pitch, crossfade seconds, badge style, similar-artists and auto-mix sources,
    // popular-track source, artwork treatments, song menu and home-tile density. A few
    // stay null when absent or blank instead of falling back: remote quality, accent colour, bar
    // buttons, release-type filter, audio output module and device, Last.fm username and the last
    // side panel.
    val default = DesktopSettings()
    // The aliases here cover only the nested groups. Top-level fields read `default` directly,
    // except showWhatsNewAfterUpdate (true when absent), showSourceInShelfTitles
    // (DisplayText.booleanOrTrue) and showStreamingSourceBadges (NullableBooleans.orFalse), whose
    // fallbacks are fixed here or in those helpers rather than taken from the default instance.
    // For quality, each Bitrate falls back on its own. An unknown metered name resets only the
    // metered bitrate, while unmetered and downloads keep their decoded values.
    val defaultQuality = default.quality
    // Supplies the fallbacks for the plain playback booleans and numbers, including
    // sleepTimerMinutes, which is taken as stored, with no range check, when present. The scrobble
    // thresholds take this alias's value before clamping or snapping, so an absent percent is
    // clamped starting from the default's percent. Speed, pitch and song-path stops never read
    // this alias, because their helpers pick their own defaults.
    val defaultPlayback = default.playback
    // Supplies the fallbacks for the library flags, the now-playing layout and
    // albumVersionDisplay. The cache limit and the concurrent-download count never read this
    // alias. For a missing key they take whatever the StorageDefaults clamp helpers return for
    // null.
    val defaultLibrary = default.library
    // Only the enabled flag reads this alias. The seconds come from
    // CrossfadeSettings.sanitizeSeconds, so an absent seconds key takes defaultCrossfade.seconds
    // only if the sanitiser happens to return that value.
    val defaultCrossfade = default.crossfade
    // Both pause-fade fields fall back here, and only when their key is absent. Unlike replay gain
    // and the equalizer preamp, there is no clamp, so a present duration is used exactly as
    // stored.
    val defaultPauseFade = default.pauseFade
    // Supplies the replay gain fallbacks. The mode falls back here both when absent and when its
    // name is unknown to findEnum. The preamp default is passed through the same -15..15 clamp as
    // a stored value, so a default outside that range would also be cut back.
    val defaultReplayGain = default.replayGain
    // Supplies the equalizer fallbacks. Enabled, parametric and autoPreamp fall back when absent.
    // The preset also falls back when its name is unknown, and the three band lists fall back when
    // absent or not exactly 10 entries long. Filter types never read this alias:
    // EqualizerFilterType.fromTokens alone decides them, including for a null token list.
    val defaultEq = default.equalizer
    // Every field is decoded and the whole instance is built before SettingsNormalizer.normalize
    // sees it, so whatever that pass does works on values that are already clamped. Other
    // per-field rules in this block: rockboxTracksAtOnce is clamped to 1..4 (9 becomes 4, 0
    // becomes 1), outputVolume to 0..1 (1.4f becomes 1.0f), and albumsFilterMinimumRating to
    // -1..5. A blank tuiTheme or an empty folder or genre separator falls back to the default. An
    // absent artistPageArtworkTreatment is parsed from the artworkTreatment key. Diagnostic
    // channels become a set, which drops duplicates. uiScalePercent, sortSource, followYearFilter,
    // bpmBandCentre and whatsNewSeenVersion are copied with no fallback.
    return SettingsNormalizer.normalize(
        DesktopSettings(
            appearance = findEnum<ThemeMode>(appearance) ?: default.appearance,
            tuiTheme = tuiTheme?.takeIf { it.isNotBlank() } ?: default.tuiTheme,
            quality = app.renlevo.android.model.QualityPreferences(
                unmetered = findEnum<Bitrate>(qualityUnmetered) ?: defaultQuality.unmetered,
                metered = findEnum<Bitrate>(qualityMetered) ?: defaultQuality.metered,
                downloads = findEnum<Bitrate>(qualityDownloads) ?: defaultQuality.downloads,
                remote = findEnum<Bitrate>(qualityRemote),
                transcodeOnStream = transcodeOnStream ?: defaultQuality.transcodeOnStream,
                keepLossyAsIs = keepLossyAsIs ?: defaultQuality.keepLossyAsIs,
            ),
            playback = PlaybackPreferences(
                gapless = gapless ?: defaultPlayback.gapless,
                scrobble = scrobble ?: defaultPlayback.scrobble,
                scrobbleThresholdPercent = DurationPresets.clampPercent(scrobbleThresholdPercent ?: defaultPlayback.scrobbleThresholdPercent),
                scrobbleThresholdSeconds = DurationPresets.snapToPreset(scrobbleThresholdSeconds ?: defaultPlayback.scrobbleThresholdSeconds),
                stopAtEndOfQueue = stopAtEndOfQueue ?: defaultPlayback.stopAtEndOfQueue,
                tapPlaysOneSongOnly = tapPlaysOneSongOnly ?: defaultPlayback.tapPlaysOneSongOnly,
                shuffleMixChoosesFirstSong = shuffleMixChoosesFirstSong ?: defaultPlayback.shuffleMixChoosesFirstSong,
                songPathStops = StopCountResolver.stopsFor(songPathStops),
                playbackSpeed = PlaybackSpeedUtil.sanitizeSpeedOrDefault(playbackSpeed),
                keepPitch = PlaybackSpeedUtil.keepPitchOrDefault(keepPitch),
                openNowPlayingOnPlay = openNowPlayingOnPlay ?: defaultPlayback.openNowPlayingOnPlay,
                keepAwake = keepAwake ?: defaultPlayback.keepAwake,
                preferDownloads = preferDownloads ?: defaultPlayback.preferDownloads,
                preferDownloadsAwayFromHome = preferDownloadsAwayFromHome ?: defaultPlayback.preferDownloadsAwayFromHome,
                downloadedOnlyBrowsing = downloadedOnlyBrowsing ?: defaultPlayback.downloadedOnlyBrowsing,
                favouritesOnlyBrowsing = favouritesOnlyBrowsing ?: defaultPlayback.favouritesOnlyBrowsing,
                showContinueCard = showContinueCard ?: defaultPlayback.showContinueCard,
                handoffPause = handoffPause ?: defaultPlayback.handoffPause,
                allowSendToHere = allowSendToHere ?: defaultPlayback.allowSendToHere,
                rememberPlaylistPosition = rememberPlaylistPosition ?: defaultPlayback.rememberPlaylistPosition,
                // Read from the same wire key as the stream-quality transcode flag.
                transcodeOnStream = transcodeOnStream ?: defaultPlayback.transcodeOnStream,
                directPlayback = directPlayback ?: defaultPlayback.directPlayback,
                sleepTimerMinutes = sleepTimerMinutes ?: defaultPlayback.sleepTimerMinutes,
                keepStreamedSongs = keepStreamedSongs ?: defaultPlayback.keepStreamedSongs,
            ),
            library = LibraryDisplaySettings(
                showRatingOnRow = showRatingOnRow ?: defaultLibrary.showRatingOnRow,
                showTrackPosition = showTrackPosition ?: defaultLibrary.showTrackPosition,
                showRowFavoriteButton = showRowFavoriteButton ?: defaultLibrary.showRowFavoriteButton,
                showPlayCounts = showPlayCounts ?: defaultLibrary.showPlayCounts,
                compactPlaylistRows = compactPlaylistRows ?: defaultLibrary.compactPlaylistRows,
                showComposers = showComposers ?: defaultLibrary.showComposers,
                animateArtworkOnSwipe = animateArtworkOnSwipe ?: defaultLibrary.animateArtworkOnSwipe,
                animateArtworkOnChange = animateArtworkOnChange ?: defaultLibrary.animateArtworkOnChange,
                nowPlayingLayout = findEnum<ArtworkPosition>(nowPlayingLayout) ?: defaultLibrary.nowPlayingLayout,
                groupClassicalWorks = groupClassicalWorks ?: defaultLibrary.groupClassicalWorks,
                showDiscNumber = showDiscNumber ?: defaultLibrary.showDiscNumber,
                hideDownloadButton = hideDownloadButton ?: defaultLibrary.hideDownloadButton,
                cacheArtwork = cacheArtwork ?: defaultLibrary.cacheArtwork,
                cacheSizeLimitBytes = StorageDefaults.clampDownloadCache(cacheSizeLimitBytes),
                concurrentDownloads = StorageDefaults.clampConcurrentDownloads(concurrentDownloads),
                swipeCoverToChangeTrack = swipeCoverToChangeTrack ?: defaultLibrary.swipeCoverToChangeTrack,
                hideMixesInPlaylists = hideMixesInPlaylists ?: defaultLibrary.hideMixesInPlaylists,
                albumVersionDisplay =
                    albumVersionDisplay?.let { VisibilityMode.fromStoredValue(it) } ?: defaultLibrary.albumVersionDisplay,
                dimTitleVersion = dimTitleVersion ?: defaultLibrary.dimTitleVersion,
            ),
            crossfade = CrossfadeSettings(
                enabled = crossfadeEnabled ?: defaultCrossfade.enabled,
                seconds = CrossfadeSettings.sanitizeSeconds(crossfadeSeconds),
            ),
            pauseFade = PauseFadeSettings(
                isEnabled = pauseFadeEnabled ?: defaultPauseFade.isEnabled,
                durationSeconds = pauseFadeDurationSeconds ?: defaultPauseFade.durationSeconds,
            ),
            replayGain = ReplayGainSettings(
                mode = findEnum<GainMode>(replayGainMode) ?: defaultReplayGain.mode,
                preampDb = (replayGainPreampDb ?: defaultReplayGain.preampDb).coerceIn(-15f, 15f),
                preventClipping = replayGainPreventClipping ?: defaultReplayGain.preventClipping,
                fallbackDb = replayGainFallbackDb ?: defaultReplayGain.fallbackDb,
            ),
            equalizer = EqualizerSettings(
                enabled = equalizerEnabled ?: defaultEq.enabled,
                preset = findEnum<FilterKind>(equalizerPreset) ?: defaultEq.preset,
                // Guard the band-array length: a corrupt/short custom curve falls back to default.
                customBandsDb = equalizerCustomBandsDb?.takeIf { it.size == 10 } ?: defaultEq.customBandsDb,
                parametric = equalizerParametric ?: defaultEq.parametric,
                frequencies = equalizerFrequencies?.takeIf { it.size == 10 } ?: defaultEq.frequencies,
                qs = equalizerQs?.takeIf { it.size == 10 } ?: defaultEq.qs,
                preampDb = (equalizerPreampDb ?: defaultEq.preampDb).coerceIn(-12f, 12f),
                types = EqualizerFilterType.fromTokens(equalizerTypes),
                autoPreamp = equalizerAutoPreamp ?: defaultEq.autoPreamp,
            ),
            equalizerPresets = equalizerPresets ?: default.equalizerPresets,
            karaoke = HighlightMode.parseOrDefault(karaokeMode),
            karaokeChosen = karaokeMode == "AUTO",
            lyricsSecondaryLine = findEnum<LyricsAnnotationMode>(lyricsSecondaryLine) ?: default.lyricsSecondaryLine,
            accentHex = accentHex?.let { AccentPalette.normalizeHex(it) },
            artworkFit = artworkFit ?: default.artworkFit,
            radioTrackArtwork = radioTrackArtwork ?: default.radioTrackArtwork,
            barButtonsRaw = barButtons,
            waveformScrubber = waveformScrubber ?: default.waveformScrubber,
            recentlyReleasedUnplayedOnly = recentlyReleasedUnplayedOnly ?: default.recentlyReleasedUnplayedOnly,
            alwaysShowLibraries = alwaysShowLibraries ?: default.alwaysShowLibraries,
            albumsFilterMinimumRating = (albumsFilterMinimumRating ?: default.albumsFilterMinimumRating).coerceIn(-1, 5),
            albumsFilterReleaseType = albumsFilterReleaseType?.takeIf { it.isNotBlank() },
            albumsFilterPlayStatus = AlbumListFilter.PlayStatus.fromRaw(albumsFilterPlayStatus).raw,
            headsetMapping = GestureMapper.GestureMapping(
                doubleTap = GestureMapper.GestureAction.fromRaw(headsetDoublePress, GestureMapper.NEXT),
                tripleTap = GestureMapper.GestureAction.fromRaw(headsetTriplePress, GestureMapper.FAVORITE),
            ),
            // Blank → null.
            audioOutputModule = audioOutputModule?.takeIf { it.isNotBlank() },
            audioOutputDevice = audioOutputDevice?.takeIf { it.isNotBlank() },
            diagnosticChannels = diagnosticChannels.orEmpty().toSet(),
            interruption = findEnum<FocusLossMode>(interruptionBehaviour) ?: default.interruption,
            offlineOnly = offlineOnly ?: default.offlineOnly,
            // Blank → null: a cleared Last.fm username reads as not linked.
            lastFmUsername = lastFmUsername?.takeIf { it.isNotBlank() },
            pinnedPlaylistIds = pinnedPlaylistIds ?: default.pinnedPlaylistIds,
            pinnedTags = pinnedTags ?: default.pinnedTags,
            sidebarOrder = sidebarOrder ?: default.sidebarOrder,
            hiddenDestinations = hiddenDestinations ?: default.hiddenDestinations,
            showsSidebarFilterButton = showsSidebarFilterButton ?: default.showsSidebarFilterButton,
            sidebarWidth = sidebarWidth ?: default.sidebarWidth,
            outputVolume = (outputVolume ?: default.outputVolume).coerceIn(0f, 1f),
            composersAvailable = composersAvailable ?: default.composersAvailable,
            homeSectionOrder = homeSectionOrder ?: default.homeSectionOrder,
            hiddenHomeSections = hiddenHomeSections ?: default.hiddenHomeSections,
            showNowPlayingOnServer = showNowPlayingOnServer ?: default.showNowPlayingOnServer,
            showCustomHomeRows = showCustomHomeRows ?: default.showCustomHomeRows,
            hiddenSmartShelves = hiddenSmartShelves ?: default.hiddenSmartShelves,
            yearInReviewDismissedYear = yearInReviewDismissedYear ?: default.yearInReviewDismissedYear,
            rockboxGrantedVolumes = rockboxGrantedVolumes ?: default.rockboxGrantedVolumes,
            rockboxDonationShown = rockboxDonationShown ?: default.rockboxDonationShown,
            frostedWindow = frostedWindow ?: default.frostedWindow,
            frostIntensity = frostIntensity ?: default.frostIntensity,
            similarArtistsSource = app.renlevo.android.model.SourcePreference.parse(similarArtistsSource),
            showListenerCounts = showListenerCounts ?: default.showListenerCounts,
            showMyPlayCount = showMyPlayCount ?: default.showMyPlayCount,
            myPlayCountSource = app.renlevo.android.model.MyPlayCountSource.fromWire(myPlayCountSource),
            hideEntriesNotInLibrary = hideEntriesNotInLibrary ?: default.hideEntriesNotInLibrary,
            showSourceInShelfTitles = DisplayText.booleanOrTrue(showSourceInShelfTitles),
            // showWhatsNewAfterUpdate defaults ON when absent.
            showWhatsNewAfterUpdate = showWhatsNewAfterUpdate ?: true,
            whatsNewSeenVersion = whatsNewSeenVersion,
            showStreamingSourceBadges = NullableBooleans.orFalse(showStreamingSourceBadges),
            // Null or unknown token → retained default.
            lyricsAnimationSpeed = lyricsAnimationSpeed?.let { app.renlevo.android.model.ScrollSpeed.fromName(it) }
                ?: default.lyricsAnimationSpeed,
            lyricsTextSize = lyricsTextSize?.let { app.renlevo.android.model.LyricsFontSize.parse(it) }
                ?: default.lyricsTextSize,
            lyricsActiveLineColor = lyricsActiveLineColor?.let { app.renlevo.android.model.LyricsLineColor.fromName(it) }
                ?: default.lyricsActiveLineColor,
            blurDistantLyricLines = blurDistantLyricLines ?: default.blurDistantLyricLines,
            showQualityBadge = showQualityBadge ?: default.showQualityBadge,
            showQualityInSongLists = showQualityInSongLists ?: default.showQualityInSongLists,
            qualityBadgeStyle = BadgeStyle.fromRaw(qualityBadgeStyle),
            qualityLosslessDepthRate = qualityLosslessDepthRate ?: default.qualityLosslessDepthRate,
            qualityDownloadWord = qualityDownloadWord ?: default.qualityDownloadWord,
            showQualityOnAlbumPages = showQualityOnAlbumPages ?: default.showQualityOnAlbumPages,
            showQualityInAlbumGrids = showQualityInAlbumGrids ?: default.showQualityInAlbumGrids,
            compilationSongCover = compilationSongCover ?: default.compilationSongCover,
            lrcLibEnabled = lrcLibEnabled ?: default.lrcLibEnabled,
            nowPlayingTimeDisplay = nowPlayingTimeDisplay ?: default.nowPlayingTimeDisplay,
            pinnedPlaylistsCollapsed = pinnedPlaylistsCollapsed ?: default.pinnedPlaylistsCollapsed,
            offlineLibraryEnabled = offlineLibraryEnabled ?: default.offlineLibraryEnabled,
            offlineLibraryFrequency = offlineLibraryFrequency?.let { MirrorSchedule.fromKey(it) } ?: default.offlineLibraryFrequency,
            offlineLibraryWifiOnly = offlineLibraryWifiOnly ?: default.offlineLibraryWifiOnly,
            offlineLibraryKeepAwake = offlineLibraryKeepAwake ?: default.offlineLibraryKeepAwake,
            offlineLibraryFloorGb = offlineLibraryFloorGb ?: default.offlineLibraryFloorGb,
            offlineLibraryLastRunMs = offlineLibraryLastRunMs ?: default.offlineLibraryLastRunMs,
            offlineLibraryStatus = offlineLibraryStatus ?: default.offlineLibraryStatus,
            openInMiniPlayerOnLaunch = openInMiniPlayerOnLaunch ?: default.openInMiniPlayerOnLaunch,
            showTrayIcon = showTrayIcon ?: default.showTrayIcon,
            startMinimizedToTray = startMinimizedToTray ?: default.startMinimizedToTray,
            quitOnWindowClose = quitOnWindowClose ?: default.quitOnWindowClose,
            // Round-trip through fromSeconds so the stored value is snapped to a known interval.
            jumpIntervalSeconds =
                app.renlevo.android.model.SeekInterval.fromSeconds(
                    jumpIntervalSeconds ?: default.jumpIntervalSeconds,
                ).seconds,
            jumpLibraryIds = jumpLibraryIds ?: default.jumpLibraryIds,
            setupWizardPending = setupWizardPending ?: default.setupWizardPending,
            setupWizardCompleted = setupWizardCompleted ?: default.setupWizardCompleted,
            albumTitleDisplay = findEnum<app.renlevo.android.model.DetailLevel>(albumTitleDisplay) ?: default.albumTitleDisplay,
            genreTreeMode = genreTreeMode ?: default.genreTreeMode,
            rockboxFormat = rockboxFormat ?: default.rockboxFormat,
            rockboxBitrate = rockboxBitrate ?: default.rockboxBitrate,
            rockboxArtSize = rockboxArtSize ?: default.rockboxArtSize,
            rockboxOverwriteDuplicates = rockboxOverwriteDuplicates ?: default.rockboxOverwriteDuplicates,
            rockboxAutoSync = rockboxAutoSync ?: default.rockboxAutoSync,
            rockboxAutoSyncReadBack = rockboxAutoSyncReadBack ?: default.rockboxAutoSyncReadBack,
            rockboxTracksAtOnce = (rockboxTracksAtOnce ?: default.rockboxTracksAtOnce).coerceIn(1, 4),
            rockboxFolderLayout = app.renlevo.desktop.rockbox.FolderMode.fromValue(
                rockboxFolderLayout ?: default.rockboxFolderLayout,
            ).value,
            rockboxFolderTemplate = rockboxFolderTemplate ?: default.rockboxFolderTemplate,
            showTopTags = showTopTags ?: default.showTopTags,
            showSimilarArtists = showSimilarArtists ?: default.showSimilarArtists,
            autoMixSource = app.renlevo.android.model.SourcePreference.parse(autoMixSource),
            songMenu = app.renlevo.android.model.SongMenuLayout(
                songMenuOrder.orEmpty(),
                songMenuHidden.orEmpty(),
            ),
            showSimilarAlbums = showSimilarAlbums ?: default.showSimilarAlbums,
            showSimilarTracks = showSimilarTracks ?: default.showSimilarTracks,
            showOnLastFmMenu = showOnLastFmMenu ?: default.showOnLastFmMenu,
            showMadeForYouShelf = showMadeForYouShelf ?: default.showMadeForYouShelf,
            showYourLastFmShelf = showYourLastFmShelf ?: default.showYourLastFmShelf,
            syncFavoritesWithLastFm = syncFavoritesWithLastFm ?: default.syncFavoritesWithLastFm,
            showYourListenBrainzShelf = showYourListenBrainzShelf ?: default.showYourListenBrainzShelf,
            showOnListenBrainzMenu = showOnListenBrainzMenu ?: default.showOnListenBrainzMenu,
            showYourMixesOnHome = showYourMixesOnHome ?: default.showYourMixesOnHome,
            syncFavoritesWithListenBrainz = syncFavoritesWithListenBrainz ?: default.syncFavoritesWithListenBrainz,
            showAllAlbumArtists = showAllAlbumArtists ?: default.showAllAlbumArtists,
            artistOnEveryTrack = artistOnEveryTrack ?: default.artistOnEveryTrack,
            genreTree = genreTree ?: default.genreTree,
            playlistFolders = playlistFolders ?: default.playlistFolders,
            playlistFolderSeparator = playlistFolderSeparator?.takeIf { it.isNotEmpty() } ?: default.playlistFolderSeparator,
            genreSeparator = genreSeparator?.takeIf { it.isNotEmpty() } ?: default.genreSeparator,
            uiScalePercent = uiScalePercent,
            textSizePercent = textSizePercent ?: default.textSizePercent,
            desktopSearch = desktopSearch ?: default.desktopSearch,
            // An unrecognised token folds back to the default.
            desktopSearchScope = findEnum<SearchIndexBuilder.LibraryScope>(desktopSearchScope)
                ?: default.desktopSearchScope,
            markPlayedAlbums = markPlayedAlbums ?: default.markPlayedAlbums,
            showTopSongsOnArtistPages = showTopSongsOnArtistPages ?: default.showTopSongsOnArtistPages,
            showMostPlayedOnArtistPages = showMostPlayedOnArtistPages,
            showBioOnArtistPages = showBioOnArtistPages ?: default.showBioOnArtistPages,
            showBioOnAlbumPages = showBioOnAlbumPages ?: default.showBioOnAlbumPages,
            groupDiscographyByReleaseType = groupDiscographyByReleaseType ?: default.groupDiscographyByReleaseType,
            artistLibraryOnly = artistLibraryOnly ?: default.artistLibraryOnly,
            popularTrackSource = app.renlevo.android.model.ScrobbleBackend.fromRawValue(popularTrackSource),
            artworkTreatment = app.renlevo.android.model.CoverShape.fromStoredValue(artworkTreatment),
            artistPageArtworkTreatment = app.renlevo.android.model.CoverShape.fromStoredValue(
                artistPageArtworkTreatment ?: artworkTreatment,
            ),
            artworkLookRaw = artworkLook,
            // Tint strength is clamped on decode.
            artworkTintStrength = artworkTintStrength?.let { app.renlevo.android.model.ArtworkLook.clampTint(it) } ?: default.artworkTintStrength,
            largerGridArtwork = largerGridArtwork ?: default.largerGridArtwork,
            // Unknown token → default.
            homeTileDensity = homeTileDensityFromToken(homeTileDensity),
            rightPanelStyle = LyricsLayout.fromStoredValue(rightPanelStyle),
            showUpcomingConcertsOnArtist = showUpcomingConcertsOnArtist ?: default.showUpcomingConcertsOnArtist,
            defaultSidePanel = findEnum<PanelMode>(defaultSidePanel) ?: default.defaultSidePanel,
            nowPlayingLastPanel = findEnum<PanelMode>(nowPlayingLastPanel),
            keepWorksTogether = keepWorksTogether ?: default.keepWorksTogether,
            smoothShuffle = smoothShuffle ?: default.smoothShuffle,
            continueWithNextAlbum = continueWithNextAlbum ?: default.continueWithNextAlbum,
            autoMixEnabled = autoMixEnabled ?: default.autoMixEnabled,
            genreLandingArtists = genreLandingArtists ?: default.genreLandingArtists,
            tagValueLandingArtists = tagValueLandingArtists ?: default.tagValueLandingArtists,
            tagValuesSort = tagValuesSort ?: default.tagValuesSort,
            scopedAlbumSort = scopedAlbumSort ?: default.scopedAlbumSort,
            songsSort = songsSort ?: default.songsSort,
            songsAsTable = songsAsTable ?: default.songsAsTable,
            radiosAsGrid = radiosAsGrid ?: default.radiosAsGrid,
            genresSort = genresSort ?: default.genresSort,
            playlistsSort = playlistsSort ?: default.playlistsSort,
            playlistOwnerFilters = playlistOwnerFilters ?: default.playlistOwnerFilters,
            customHomeRows = customHomeRows ?: default.customHomeRows,
            homePins = homePins ?: default.homePins,
            quickPlayExtras = quickPlayExtras ?: default.quickPlayExtras,
            // Sanitised first; falls back to the default when sanitising yields nothing.
            shortcutOverrides = shortcutOverrides
                ?.let { ShortcutBindings.sanitize(it) } ?: default.shortcutOverrides,
            knownMusicFolders = knownMusicFolders ?: default.knownMusicFolders,
            favoritesTrackSort = favoritesTrackSort ?: default.favoritesTrackSort,
            favoritesArtistSort = favoritesArtistSort ?: default.favoritesArtistSort,
            favoritesAlbumSort = favoritesAlbumSort ?: default.favoritesAlbumSort,
            playlistTrackSort = playlistTrackSort ?: default.playlistTrackSort,
            selectedLibraryIds = selectedLibraryIds ?: default.selectedLibraryIds,
            librarySelectionByAccount = librarySelectionByAccount ?: default.librarySelectionByAccount,
            excludePodcast = excludePodcast ?: default.excludePodcast,
            excludeOtherServer = excludeOtherServer ?: default.excludeOtherServer,
            pingExcluded = pingExcluded ?: default.pingExcluded,
            pingCount = pingCount ?: default.pingCount,
            hasSeenCampusWelcome = hasSeenCampusWelcome ?: default.hasSeenCampusWelcome,
            fixedColumnWidthDp = fixedColumnWidthDp ?: default.fixedColumnWidthDp,
            flagSuggestionEnabled = flagSuggestionEnabled ?: default.flagSuggestionEnabled,
            flagSuggestionThreshold = flagSuggestionThreshold ?: default.flagSuggestionThreshold,
            sortSource = sortSource,
            foldersLayout = foldersLayout ?: default.foldersLayout,
            showAlbumArtistAlbums = showAlbumArtistAlbums ?: default.showAlbumArtistAlbums,
            followYearFilter = followYearFilter,
            bpmBandCentre = bpmBandCentre,
            progress = progress ?: default.progress,
            enrichmentNotifs = enrichmentNotifs ?: default.enrichmentNotifs,
            selectedItems = selectedItems ?: default.selectedItems,
            lowMemoryMode = lowMemoryMode ?: default.lowMemoryMode,
            autoRefreshEnabled = autoRefreshEnabled ?: default.autoRefreshEnabled,
            sessionActive = sessionActive ?: default.sessionActive,
            playbackResetRequested = playbackResetRequested ?: default.playbackResetRequested,
            stateCleared = stateCleared ?: default.stateCleared,
        ),
    )
}

/** Stable wire token for a desktop home-tile density (lowercase, locale-independent). */
internal fun CardDensity.token(): String = name.lowercase(Locale.ROOT)

/**
 * Wire token → density, defaulting to [CardDensity.default] when no density's token matches.
 */
internal fun homeTileDensityFromToken(token: String?): CardDensity =
    CardDensity.entries.firstOrNull { it.token() == token } ?: CardDensity.default
