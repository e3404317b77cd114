/*
 * Declares a fixed catalogue of settings, one SettingSpec per code, with a code prefix that
 * matches its category: h for home, a for appearance, p for playback and s for services. Option
 * lists are declared first. The definitions list is then built from them through three small
 * helpers, and a map keyed by code is built from that list for findDefinition, which returns null
 * for a code not in the catalogue. An object initialises its properties top to bottom, so each
 * list must stay above definitions, and definitions must stay above definitionsByKey.
 */
package app.renlevo.android.model

import app.renlevo.android.model.SettingKind.BoolKind
import app.renlevo.android.model.SettingKind.ChoiceKind
import app.renlevo.android.model.SettingKind.ColorKind
import app.renlevo.android.model.SettingKind.FixedPointKind
import app.renlevo.android.model.SettingKind.HomeHiddenKind
import app.renlevo.android.model.SettingKind.HomeOrderKind
import app.renlevo.android.model.SettingKind.IdListKind
import app.renlevo.android.model.SettingKind.OptionalChoiceKind
import app.renlevo.android.model.SettingValue.BoolValue
import app.renlevo.android.model.SettingValue.ItemsValue
import app.renlevo.android.model.SettingValue.NumValue
import app.renlevo.android.model.SettingValue.TextValue

object PreferenceDefinitions {

    /**
     * The 25 home section keys. This list is the value of h.order, so the order here is the order
     * that value carries. Both entries of hiddenHomeSectionKeys also appear in this list, and it
     * is public, so other code can read it.
     */
    val homeSectionKeys: List<String> = listOf(
        "yearInReview", "hero", "quickPlay",
        "pinnedPlaylists", "customRows", "playlists", "nowPlayingOnServer", "radioStations",
        "madeForYou", "renleVoMixes",
        "pinned", "yourLastFm",
        "yourMixes", "yourListenBrainz",
        "onThisDay", "releasedOnThisDay",
        "becauseYouListened", "mostPlayed",
        "recentlyPlayed", "recentlyAdded",
        "newReleases", "freshFinds", "randomPicks",
        "favoriteArtists", "favorited"
    )

    /**
     * Choices for h.tiles; its value "large" is the first entry.
     */
    private val tileSizes: List<String> = listOf("large", "compact")

    /**
     * Public list of the allowed values for p.pauseFadeSec. Its first and last entries, 20 and
     * 200, equal the first two numbers passed to that setting's FixedPointKind, and the setting's
     * value 50 is an entry. Changing either end here therefore means changing the definition as
     * well.
     */
    val pauseFadeOptions: List<Int> = listOf(20, 30, 50, 75, 100, 150, 200)

    /**
     * Value of h.off: "customRows" and "nowPlayingOnServer", both of which are entries of
     * homeSectionKeys.
     */
    private val hiddenHomeSectionKeys: List<String> = listOf(
        "customRows", "nowPlayingOnServer"
    )
    /**
     * Shared by a.art, a.artNP and a.artArtist, so an edit here changes the choices of all three
     * settings.
     */
    private val artStyles: List<String> = listOf("squared", "filled")
    private val lookStyles: List<String> = listOf("classic", "artworkColour")
    private val miniPlayerStyles: List<String> = listOf("frosted", "liquidGlass")
    private val nowPlayingLayouts: List<String> = listOf("coverFirst", "textFirst")
    private val albumTitleModes: List<String> = listOf("concise", "extended")
    private val albumVersionModes: List<String> = listOf("show", "showSubtly", "hide")
    private val qualityStyles: List<String> = listOf("detailed", "simple")
    /**
     * Shared by s.source and s.mixSeed; both settings use "bestAvailable", the first entry, as
     * their value.
     */
    private val sourcePriorities: List<String> = listOf("bestAvailable", "lastfm", "listenbrainz", "server")
    private val themeModes: List<String> = listOf("system", "light", "dark")

    /**
     * Short aliases for the four categories that definitions uses; the playback alias has no
     * Category suffix.
     */
    private val homeCategory = SettingCategory.HOME
    private val appearanceCategory = SettingCategory.APPEARANCE
    private val playback = SettingCategory.PLAYBACK
    private val servicesCategory = SettingCategory.SERVICES

    /**
     * Shared by p.wifi, p.cell, p.download and p.remote. The defaults "original" and "mp3_192" must remain
     * entries. "match" is not an entry; p.remote receives it separately and also uses it as its
     * default.
     */
    private val streamingFormats: List<String> = listOf(
        "auto", "original", "serverDecides",
        "opus320", "opus256", "opus192", "opus128", "opus96", "opus64",
        "aac320", "aac256", "aac192", "aac128", "aac96",
        "mp3_320", "mp3_192", "mp3_128"
    )

    /**
     * Choice lists for one setting each. Each value passed with them in definitions is one of
     * their entries. The exception is p.lyAnim, which takes its value from ScrollSpeed.default's
     * name in lower case, so that value is an entry only if the name lowercases to smooth, fast or
     * instant.
     */
    private val replayGainModes: List<String> = listOf("off", "track", "album", "auto")
    private val lyricsStyles: List<String> = listOf("auto", "wordByWord", "lineOnly")
    private val lyricsLineModes: List<String> = listOf("off", "romanization", "kanaReading", "furigana", "translation")
    private val lyricsAnimations: List<String> = listOf("smooth", "fast", "instant")
    private val lyricsSizes: List<String> = listOf("small", "medium", "large")
    private val lyricsColors: List<String> = listOf("accent", "white")

    /**
     * Entries run in category order h, a, p, s, and no code repeats. This matters because
     * definitionsByKey keeps only the last spec for a repeated code. Nothing here checks that a
     * choice's value lies inside its list, so each one must be kept inside its list by hand.
     */
    val definitions: List<SettingSpec> = listOf(
        define("h.order", homeCategory, HomeOrderKind, ItemsValue(homeSectionKeys)),
        define("h.off", homeCategory, HomeHiddenKind, ItemsValue(hiddenHomeSectionKeys)),
        defineChoice("h.tiles", homeCategory, tileSizes, "large"),
        defineToggle("h.notInLibrary", homeCategory, false),
        defineChoice("a.theme", appearanceCategory, themeModes, "dark"),
        define("a.accent", appearanceCategory, ColorKind("default"), TextValue("default")),
        defineChoice("a.art", appearanceCategory, artStyles, "squared"),
        defineChoice("a.artNP", appearanceCategory, artStyles, "squared"),
        defineChoice("a.artArtist", appearanceCategory, artStyles, "squared"),
        defineChoice("a.look", appearanceCategory, lookStyles, "classic"),
        define("a.tint", appearanceCategory, FixedPointKind(0, 100, 100), NumValue(50)),
        defineToggle("a.largeGrid", appearanceCategory, false),
        defineToggle("a.fitArt", appearanceCategory, false),
        defineChoice("a.mini", appearanceCategory, miniPlayerStyles, "frosted"),
        defineToggle("a.dimVersion", appearanceCategory, true),
        defineToggle("a.coverFade", appearanceCategory, true),
        defineToggle("a.coverUnderBar", appearanceCategory, true),
        defineToggle("a.closeArrow", appearanceCategory, true),
        defineChoice("a.npLayout", appearanceCategory, nowPlayingLayouts, "coverFirst"),
        defineChoice("a.albumTitles", appearanceCategory, albumTitleModes, "concise"),
        defineChoice("a.albumVersions", appearanceCategory, albumVersionModes, "show"),
        defineToggle("a.quality", appearanceCategory, true),
        defineToggle("a.badgesUnderBar", appearanceCategory, false),
        defineToggle("a.qualityLists", appearanceCategory, true),
        defineChoice("a.qualityStyle", appearanceCategory, qualityStyles, "detailed"),
        defineToggle("a.qualityDepth", appearanceCategory, false),
        defineToggle("a.qualityAlbum", appearanceCategory, false),
        defineToggle("a.qualityGrid", appearanceCategory, false),
        defineToggle("a.stars", appearanceCategory, true),
        defineToggle("a.hearts", appearanceCategory, false),
        defineToggle("a.trackPos", appearanceCategory, false),
        defineToggle("a.artistEveryTrack", appearanceCategory, true),
        defineToggle("a.allAlbumArtists", appearanceCategory, true),
        defineToggle("a.playCounts", appearanceCategory, false),
        defineToggle("a.compactRows", appearanceCategory, false),
        defineToggle("a.composers", appearanceCategory, true),
        // The song menu's ordered actions, and the ones that are switched off
        define(
            "a.songMenu", appearanceCategory,
            IdListKind(SongMenuAction.wireNames, unordered = false), ItemsValue(emptyList())
        ),
        define(
            "a.songMenuOff", appearanceCategory,
            IdListKind(SongMenuAction.wireNames, unordered = true), ItemsValue(emptyList())
        ),
        defineToggle("p.gapless", playback, true),
        defineToggle("p.xfade", playback, false),
        define("p.xfadeSec", playback, FixedPointKind(1, 12, 1), NumValue(5)),
        defineChoice("p.wifi", playback, streamingFormats, "original"),
        defineChoice("p.cell", playback, streamingFormats, "mp3_192"),
        defineChoice("p.download", playback, streamingFormats, "original"),
        define(
            "p.remote", playback,
            OptionalChoiceKind(streamingFormats, "match"),
            TextValue("match")
        ),
        defineToggle("p.transcode", playback, false),
        defineToggle("p.keepLossy", playback, false),
        defineChoice("p.rg", playback, replayGainModes, "auto"),
        define("p.rgPreamp", playback, FixedPointKind(-150, 150, 10), NumValue(0)),
        defineChoice("p.lyStyle", playback, lyricsStyles, "auto"),
        defineChoice("p.lyLine", playback, lyricsLineModes, "off"),
        defineChoice("p.lyAnim", playback, lyricsAnimations, ScrollSpeed.default.name.lowercase()),
        defineChoice("p.lySize", playback, lyricsSizes, "medium"),
        defineChoice("p.lyColor", playback, lyricsColors, "accent"),
        defineToggle("p.lyBlur", playback, true),
        defineToggle("p.tapOne", playback, false),
        defineToggle("p.remember", playback, true),
        defineToggle("p.nextAlbum", playback, false),
        defineToggle("p.swipe", playback, true),
        defineToggle("p.pauseFade", playback, false),
        define(
            "p.pauseFadeSec", playback, FixedPointKind(20, 200, 100, pauseFadeOptions),
            NumValue(50)
        ),
        defineToggle("s.simTracks", servicesCategory, true),
        defineToggle("s.simAlbums", servicesCategory, true),
        defineToggle("s.lfmMenu", servicesCategory, true),
        defineToggle("s.lbMenu", servicesCategory, true),
        defineToggle("s.listeners", servicesCategory, true),
        defineToggle("s.myPlays", servicesCategory, true),
        defineChoice("s.myPlaysSrc", servicesCategory, MyPlayCountSource.wireNames, MyPlayCountSource.default.wire),
        defineToggle("s.tags", servicesCategory, true),
        defineToggle("s.simArtists", servicesCategory, true),
        defineChoice("s.source", servicesCategory, sourcePriorities, "bestAvailable"),
        defineChoice("s.mixSeed", servicesCategory, sourcePriorities, "bestAvailable")
    )

    // MARK: - Helpers

    private fun define(code: String, group: SettingCategory, kind: SettingKind, needed: SettingValue) =
        SettingSpec(code, group, kind, needed)

    /**
     * Wraps needed in a BoolValue under BoolKind, so every toggle's value is a Boolean and has no
     * list of choices.
     */
    private fun defineToggle(code: String, group: SettingCategory, needed: Boolean) =
        define(code, group, BoolKind, BoolValue(needed))

    /**
     * Builds a ChoiceKind from choices and a TextValue from needed without checking that needed is
     * in choices. For example, defineChoice("h.tiles", homeCategory, tileSizes, "large") is
     * consistent only because "large" is tileSizes[0].
     */
    private fun defineChoice(code: String, group: SettingCategory, choices: List<String>, needed: String) =
        define(code, group, ChoiceKind(choices), TextValue(needed))

    // MARK: - Lookup

    fun findDefinition(code: String): SettingSpec? = definitionsByKey[code]

    /**
     * Built once from definitions with associateBy, so lookups match the exact, case-sensitive
     * code. With a duplicate code, the later spec would replace the earlier one.
     */
    private val definitionsByKey: Map<String, SettingSpec> = definitions.associateBy { it.code }

    /**
     * Every SettingCategory entry, in the enum's declaration order.
     */
    private val categories: List<SettingCategory> = SettingCategory.entries

    /**
     * Fragments are written in lower case with no dots, underscores or other separators between
     * words.
     */
    private val sensitiveKeyFragments: List<String> = listOf(
        "session", "password", "token", "passphrase", "certificate", "savedservers",
        "serverconfig", "gateway", "keychain", "cache", "download", "offline",
        "scrobble", "sync", "credential", "secret", "username", "serverurl"
    )
}
