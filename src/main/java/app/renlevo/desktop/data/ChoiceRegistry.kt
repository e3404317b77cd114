/*
 * Binds each supported preference code to a read lambda and a write lambda over the immutable
 * DesktopSettings. loadValue reads the current store.settings through a binding. saveAll keeps
 * only known codes and returns a PendingFlush whose block folds every change into one
 * store.update, where a write that yields null leaves that code's setting unchanged. accepts tries
 * a value against a default DesktopSettings without touching the store. As a SettingsSync it
 * points back at itself and reports no key as synced.
 */
package app.renlevo.desktop.data

import app.renlevo.android.model.ArtworkLook
import app.renlevo.android.model.ArtworkPosition
import app.renlevo.android.model.BadgeStyle
import app.renlevo.android.model.Bitrate
import app.renlevo.android.model.CoverShape
import app.renlevo.android.model.DetailLevel
import app.renlevo.android.model.GainMode
import app.renlevo.android.model.HighlightMode
import app.renlevo.android.model.LyricsAnnotationMode
import app.renlevo.android.model.LyricsFontSize
import app.renlevo.android.model.LyricsLineColor
import app.renlevo.android.model.MyPlayCountSource
import app.renlevo.android.model.PauseFadeSettings
import app.renlevo.android.model.PreferenceDefinitions
import app.renlevo.android.model.ScrollSpeed
import app.renlevo.android.model.SettingValue
import app.renlevo.android.model.SettingValue.BoolValue
import app.renlevo.android.model.SettingValue.ItemsValue
import app.renlevo.android.model.SettingValue.NumValue
import app.renlevo.android.model.SettingValue.TextValue
import app.renlevo.android.model.PendingFlush
import app.renlevo.android.model.SettingsSaveResult
import app.renlevo.android.model.SettingsSync
import app.renlevo.android.model.PrefValue
import app.renlevo.android.model.SongMenuAction
import app.renlevo.android.model.SourcePreference
import app.renlevo.android.model.VisibilityMode
import kotlin.math.roundToInt
import app.renlevo.android.model.SettingsStore as SharedSettingsStore

/**
 * The desktop settings as the shared settings of a settings link: each code of
 * [PreferenceDefinitions] that the desktop keeps reads and writes one [DesktopSettings] field of
 * [store]. Codes the desktop has no field for are not known here.
 */
class ChoiceRegistry(val store: SettingsStore) : SharedSettingsStore, SettingsSync {
    // As the settings backup's SettingsSync: these shared settings are all that the desktop keeps.
    override val id: String get() = "desktop"
    /**
     * Returning this means the sync side reads and writes through the same bindings as direct
     * callers of this class.
     */
    override val settings: SharedSettingsStore get() = this
    /**
     * No key is ever reported synced, so fetchValue always answers Absent and syncValues ignores
     * what it is given.
     */
    override fun isSynced(key: String): Boolean = false
    override suspend fun fetchValue(key: String): PrefValue = PrefValue.Absent
    override suspend fun syncValues(values: Map<String, PrefValue>) {}

    /**
     * An unknown code gives null, and a known one reads from store.settings as it is at the time
     * of the call.
     */
    override suspend fun loadValue(code: String): SettingValue? = bindings[code]?.read?.invoke(store.settings)

    /** The changes are checked at once; the pending write puts them into settings.json. */
    override suspend fun saveAll(changes: Map<String, SettingValue>): SettingsSaveResult {
        // Unknown codes are dropped here without error, and values are not type-checked at this
        // point.
        val known = changes.filterKeys { it in bindings }
        // The store is changed by this block, not by saveAll itself.
        return PendingFlush {
            // Each write receives the result of the previous one, so two codes that copy the same
            // nested object both keep their change. For example, p.gapless and p.tapOne both
            // rebuild playback. A value of the wrong kind, such as a NumValue for a toggle, makes
            // write return null, and the elvis keeps the settings as they were for that code.
            store.update { settings -> known.entries.fold(settings) { s, (code, value) -> bindings.getValue(code).write(s, value) ?: s } }
        }
    }

    /**
     * Uses the same map membership that saveAll filters by, so a code is known exactly when it has
     * a binding.
     */
    override fun isKnown(code: String): Boolean = code in bindings

    /**
     * Judged against a fresh DesktopSettings(), since each write here is non-null or null by the
     * value alone. For a.theme, NumValue(3) fails the TextValue cast, so write returns null and
     * the answer is false. An unknown code also gives false.
     */
    override fun accepts(code: String, value: SettingValue): Boolean =
        bindings[code]?.let { it.write(DesktopSettings(), value) != null } ?: false

    /** How one code reads from and writes into the settings; a write of a value it can't take is null. */
    private class Binding(val read: (DesktopSettings) -> SettingValue, val write: (DesktopSettings, SettingValue) -> DesktopSettings?)

    /** A Bitrate choice of p.wifi, p.cell, p.download and p.remote. */
    data class BitrateChoice(val id: String, val bitrate: Bitrate) {
        /**
         * Recomputed on each access from the preset's displayName.
         */
        val label: String get() = bitrate.displayName()
    }

    /**
     * Shared by every instance, because neither the bindings nor the id spellings depend on the
     * store.
     */
    companion object {
        /** "WORD_BY_WORD" → "wordByWord": the codes' spelling of an enum name. */
        private fun camel(name: String): String = name.lowercase().split('_')
            .mapIndexed { i, part -> if (i == 0) part else part.replaceFirstChar { it.uppercase() } }.joinToString("")

        /**
         * MP3 presets only lowercase the name and keep its underscores, while others are
         * camel-cased: a name AB_CD gives ab_cd for an mp3 preset and abCd otherwise.
         */
        private fun bitrateId(bitrate: Bitrate): String = if (bitrate.format == "mp3") bitrate.name.lowercase() else camel(bitrate.name)

        /**
         * LASTFM_ONLY is the one exception to camel-casing and is spelled lastfm.
         */
        private fun sourceId(source: SourcePreference): String = if (source == SourcePreference.LASTFM_ONLY) "lastfm" else camel(source.name)

        /**
         * Rebuilt on every call, and the p.remote write calls it for each value it checks. With
         * associate, a later preset with the same id would replace an earlier one.
         */
        fun bitratesById(): Map<String, BitrateChoice> = Bitrate.presets.associate { bitrateId(it) to BitrateChoice(bitrateId(it), it) }

        /**
         * The write casts the incoming value and gives null unless it is a BoolValue. number,
         * items and text follow the same pattern with their own kinds.
         */
        private fun toggle(get: (DesktopSettings) -> Boolean, set: (DesktopSettings, Boolean) -> DesktopSettings) =
            Binding({ BoolValue(get(it)) }, { s, v -> (v as? BoolValue)?.let { set(s, it.value) } })

        /**
         * Carries an Int only, so bindings that store fractions scale on the way in and out, as
         * a.tint, p.rgPreamp and p.pauseFadeSec do.
         */
        private fun number(get: (DesktopSettings) -> Int, set: (DesktopSettings, Int) -> DesktopSettings) =
            Binding({ NumValue(get(it)) }, { s, v -> (v as? NumValue)?.let { set(s, it.value) } })

        /**
         * Lists are passed through whole, and any filtering happens in the set lambda, as for the
         * song menu codes.
         */
        private fun items(get: (DesktopSettings) -> List<String>, set: (DesktopSettings, List<String>) -> DesktopSettings) =
            Binding({ ItemsValue(get(it)) }, { s, v -> (v as? ItemsValue)?.let { set(s, it.value) } })

        /**
         * Unlike the other builders, set itself may return null, which lets a text binding refuse
         * a string it cannot parse or match.
         */
        private fun text(get: (DesktopSettings) -> String, set: (DesktopSettings, String) -> DesktopSettings?) =
            Binding({ TextValue(get(it)) }, { s, v -> (v as? TextValue)?.let { set(s, it.value) } })

        /** An enum field, its values spelled by [id]. */
        private fun <E> choice(
            values: List<E>, get: (DesktopSettings) -> E, set: (DesktopSettings, E) -> DesktopSettings, id: (E) -> String,
        ) = text({ id(get(it)) }, { s, v -> values.firstOrNull { id(it) == v }?.let { set(s, it) } })

        /**
         * Enums without a custom id are spelled by camel of the constant name, so a constant
         * SHUFFLE would read as shuffle. Bindings that pass a trailing lambda such as { it.raw }
         * pick the four-argument choice instead.
         */
        private fun <E : Enum<E>> choice(values: List<E>, get: (DesktopSettings) -> E, set: (DesktopSettings, E) -> DesktopSettings) =
            choice(values, get, set) { camel(it.name) }

        /**
         * Worked scales: a.tint 0.35 reads as 35, and 35 writes 0.35 before clampTint. p.rgPreamp
         * −1.5 dB reads as −15, and p.pauseFadeSec 0.25 s reads as 25. p.xfadeSec rounds, so 2.6 s
         * reads as 3 and writes back 3.0. The sentinels a.accent default and p.remote match stand
         * for null. An empty homeSectionOrder reads as the default keys, and an unmatched
         * artworkLookRaw reads as CLASSIC. Song menu names with no matching action are dropped.
         * p.lyStyle sets karaokeChosen to whether the choice is AUTO.
         */
        private val bindings: Map<String, Binding> = mapOf(
            "h.order" to items({ it.homeSectionOrder.ifEmpty { PreferenceDefinitions.homeSectionKeys } }, { s, v -> s.copy(homeSectionOrder = v) }),
            "h.off" to items({ it.hiddenHomeSections }, { s, v -> s.copy(hiddenHomeSections = v) }),
            "h.tiles" to text({ it.homeTileDensity.token() }, { s, v -> s.copy(homeTileDensity = homeTileDensityFromToken(v)) }),
            "h.notInLibrary" to toggle({ it.hideEntriesNotInLibrary }, { s, v -> s.copy(hideEntriesNotInLibrary = v) }),
            "a.theme" to choice(ThemeMode.entries, { it.appearance }, { s, v -> s.copy(appearance = v) }),
            "a.accent" to text({ it.accentHex ?: "default" }, { s, v -> if (v == "default") s.copy(accentHex = null) else app.renlevo.android.model.AccentPalette.normalizeHex(v)?.let { s.copy(accentHex = it) } }),
            "a.art" to choice(CoverShape.entries, { it.artworkTreatment }, { s, v -> s.copy(artworkTreatment = v) }) { it.raw },
            "a.artArtist" to choice(CoverShape.entries, { it.artistPageArtworkTreatment }, { s, v -> s.copy(artistPageArtworkTreatment = v) }) { it.raw },
            "a.look" to choice(ArtworkLook.entries, { s -> ArtworkLook.entries.firstOrNull { it.name == s.artworkLookRaw } ?: ArtworkLook.CLASSIC }, { s, v -> s.copy(artworkLookRaw = v.name) }),
            "a.tint" to number({ (it.artworkTintStrength * 100).roundToInt() }, { s, v -> s.copy(artworkTintStrength = ArtworkLook.clampTint(v / 100.0)) }),
            "a.largeGrid" to toggle({ it.largerGridArtwork }, { s, v -> s.copy(largerGridArtwork = v) }),
            "a.fitArt" to toggle({ it.artworkFit }, { s, v -> s.copy(artworkFit = v) }),
            "a.dimVersion" to toggle({ it.library.dimTitleVersion }, { s, v -> s.copy(library = s.library.copy(dimTitleVersion = v)) }),
            "a.npLayout" to choice(ArtworkPosition.entries, { it.library.nowPlayingLayout }, { s, v -> s.copy(library = s.library.copy(nowPlayingLayout = v)) }),
            "a.albumTitles" to choice(DetailLevel.entries, { it.albumTitleDisplay }, { s, v -> s.copy(albumTitleDisplay = v) }),
            "a.albumVersions" to choice(VisibilityMode.entries, { it.library.albumVersionDisplay }, { s, v -> s.copy(library = s.library.copy(albumVersionDisplay = v)) }) { it.storedValue },
            "a.quality" to toggle({ it.showQualityBadge }, { s, v -> s.copy(showQualityBadge = v) }),
            "a.qualityLists" to toggle({ it.showQualityInSongLists }, { s, v -> s.copy(showQualityInSongLists = v) }),
            "a.qualityStyle" to choice(BadgeStyle.entries, { it.qualityBadgeStyle }, { s, v -> s.copy(qualityBadgeStyle = v) }) { it.raw },
            "a.qualityDepth" to toggle({ it.qualityLosslessDepthRate }, { s, v -> s.copy(qualityLosslessDepthRate = v) }),
            "a.qualityAlbum" to toggle({ it.showQualityOnAlbumPages }, { s, v -> s.copy(showQualityOnAlbumPages = v) }),
            "a.qualityGrid" to toggle({ it.showQualityInAlbumGrids }, { s, v -> s.copy(showQualityInAlbumGrids = v) }),
            "a.stars" to toggle({ it.library.showRatingOnRow }, { s, v -> s.copy(library = s.library.copy(showRatingOnRow = v)) }),
            "a.hearts" to toggle({ it.library.showRowFavoriteButton }, { s, v -> s.copy(library = s.library.copy(showRowFavoriteButton = v)) }),
            "a.trackPos" to toggle({ it.library.showTrackPosition }, { s, v -> s.copy(library = s.library.copy(showTrackPosition = v)) }),
            "a.artistEveryTrack" to toggle({ it.artistOnEveryTrack }, { s, v -> s.copy(artistOnEveryTrack = v) }),
            "a.allAlbumArtists" to toggle({ it.showAllAlbumArtists }, { s, v -> s.copy(showAllAlbumArtists = v) }),
            "a.playCounts" to toggle({ it.library.showPlayCounts }, { s, v -> s.copy(library = s.library.copy(showPlayCounts = v)) }),
            "a.compactRows" to toggle({ it.library.compactPlaylistRows }, { s, v -> s.copy(library = s.library.copy(compactPlaylistRows = v)) }),
            "a.composers" to toggle({ it.library.showComposers }, { s, v -> s.copy(library = s.library.copy(showComposers = v)) }),
            "a.songMenu" to items({ s -> s.songMenu.order.map { it.wireName } }, { s, v -> s.copy(songMenu = s.songMenu.copy(order = v.mapNotNull(SongMenuAction::fromWireName))) }),
            "a.songMenuOff" to items({ s -> s.songMenu.hidden.map { it.wireName } }, { s, v -> s.copy(songMenu = s.songMenu.copy(hidden = v.mapNotNull(SongMenuAction::fromWireName).toSet())) }),
            "p.gapless" to toggle({ it.playback.gapless }, { s, v -> s.copy(playback = s.playback.copy(gapless = v)) }),
            "p.xfade" to toggle({ it.crossfade.enabled }, { s, v -> s.copy(crossfade = s.crossfade.copy(enabled = v)) }),
            "p.xfadeSec" to number({ it.crossfade.seconds.roundToInt() }, { s, v -> s.copy(crossfade = s.crossfade.copy(seconds = v.toFloat())) }),
            "p.wifi" to choice(Bitrate.presets, { it.quality.unmetered }, { s, v -> s.copy(quality = s.quality.copy(unmetered = v)) }, ::bitrateId),
            "p.cell" to choice(Bitrate.presets, { it.quality.metered }, { s, v -> s.copy(quality = s.quality.copy(metered = v)) }, ::bitrateId),
            "p.download" to choice(Bitrate.presets, { it.quality.downloads }, { s, v -> s.copy(quality = s.quality.copy(downloads = v)) }, ::bitrateId),
            "p.remote" to text({ s -> s.quality.remote?.let(::bitrateId) ?: "match" }, { s, v ->
                if (v == "match") s.copy(quality = s.quality.copy(remote = null))
                else bitratesById()[v]?.let { s.copy(quality = s.quality.copy(remote = it.bitrate)) }
            }),
            "p.transcode" to toggle({ it.quality.transcodeOnStream }, { s, v -> s.copy(quality = s.quality.copy(transcodeOnStream = v)) }),
            "p.keepLossy" to toggle({ it.quality.keepLossyAsIs }, { s, v -> s.copy(quality = s.quality.copy(keepLossyAsIs = v)) }),
            "p.rg" to choice(GainMode.entries, { it.replayGain.mode }, { s, v -> s.copy(replayGain = s.replayGain.copy(mode = v)) }),
            "p.rgPreamp" to number({ (it.replayGain.preampDb * 10).roundToInt() }, { s, v -> s.copy(replayGain = s.replayGain.copy(preampDb = v / 10f)) }),
            "p.lyStyle" to choice(HighlightMode.entries, { it.karaoke }, { s, v -> s.copy(karaoke = v, karaokeChosen = v == HighlightMode.AUTO) }),
            "p.lyLine" to choice(LyricsAnnotationMode.entries, { it.lyricsSecondaryLine }, { s, v -> s.copy(lyricsSecondaryLine = v) }),
            "p.lyAnim" to choice(ScrollSpeed.entries, { it.lyricsAnimationSpeed }, { s, v -> s.copy(lyricsAnimationSpeed = v) }),
            "p.lySize" to choice(LyricsFontSize.entries, { it.lyricsTextSize }, { s, v -> s.copy(lyricsTextSize = v) }) { it.raw },
            "p.lyColor" to choice(LyricsLineColor.entries, { it.lyricsActiveLineColor }, { s, v -> s.copy(lyricsActiveLineColor = v) }) { it.label },
            "p.lyBlur" to toggle({ it.blurDistantLyricLines }, { s, v -> s.copy(blurDistantLyricLines = v) }),
            "p.tapOne" to toggle({ it.playback.tapPlaysOneSongOnly }, { s, v -> s.copy(playback = s.playback.copy(tapPlaysOneSongOnly = v)) }),
            "p.remember" to toggle({ it.playback.rememberPlaylistPosition }, { s, v -> s.copy(playback = s.playback.copy(rememberPlaylistPosition = v)) }),
            "p.nextAlbum" to toggle({ it.continueWithNextAlbum }, { s, v -> s.copy(continueWithNextAlbum = v) }),
            "p.swipe" to toggle({ it.library.swipeCoverToChangeTrack }, { s, v -> s.copy(library = s.library.copy(swipeCoverToChangeTrack = v)) }),
            "p.pauseFade" to toggle({ it.pauseFade.isEnabled }, { s, v -> s.copy(pauseFade = PauseFadeSettings(v, s.pauseFade.durationSeconds)) }),
            "p.pauseFadeSec" to number({ (it.pauseFade.durationSeconds * 100).roundToInt() }, { s, v -> s.copy(pauseFade = PauseFadeSettings(s.pauseFade.isEnabled, v / 100.0)) }),
            "s.simTracks" to toggle({ it.showSimilarTracks }, { s, v -> s.copy(showSimilarTracks = v) }),
            "s.simAlbums" to toggle({ it.showSimilarAlbums }, { s, v -> s.copy(showSimilarAlbums = v) }),
            "s.lfmMenu" to toggle({ it.showOnLastFmMenu }, { s, v -> s.copy(showOnLastFmMenu = v) }),
            "s.lbMenu" to toggle({ it.showOnListenBrainzMenu }, { s, v -> s.copy(showOnListenBrainzMenu = v) }),
            "s.listeners" to toggle({ it.showListenerCounts }, { s, v -> s.copy(showListenerCounts = v) }),
            "s.myPlays" to toggle({ it.showMyPlayCount }, { s, v -> s.copy(showMyPlayCount = v) }),
            "s.myPlaysSrc" to choice(MyPlayCountSource.entries, { it.myPlayCountSource }, { s, v -> s.copy(myPlayCountSource = v) }) { it.wire },
            "s.tags" to toggle({ it.showTopTags }, { s, v -> s.copy(showTopTags = v) }),
            "s.simArtists" to toggle({ it.showSimilarArtists }, { s, v -> s.copy(showSimilarArtists = v) }),
            "s.source" to choice(SourcePreference.entries, { it.similarArtistsSource }, { s, v -> s.copy(similarArtistsSource = v) }, ::sourceId),
            "s.mixSeed" to choice(SourcePreference.entries, { it.autoMixSource }, { s, v -> s.copy(autoMixSource = v) }, ::sourceId),
        )
    }
}
