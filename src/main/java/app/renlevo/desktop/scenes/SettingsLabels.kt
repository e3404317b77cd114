/*
 * Turns stored settings into text for the settings screens. valueText finds the key's definition
 * and branches on its kind: switches become On/Off, fixed-point numbers pass through fractionText
 * and formatDecimal, colors become "#" text or "Default", Home lists map through optionLabel,
 * song-menu id lists resolve through SongMenuAction and ContextMenuLabels, and every other kind
 * falls to choiceText's per-key table. keyLabel names keys from the fixed LABELS map, the count
 * messages report the result of applying changes, and sectionTitle and sectionDescription word
 * each section. No state changes after LABELS is built, so the functions can be called in any
 * order.
 */
package app.renlevo.desktop.scenes

import app.renlevo.android.model.PreferenceDefinitions
import app.renlevo.android.model.SettingKind
import app.renlevo.android.model.SettingValue
import app.renlevo.android.model.SettingsSection
import app.renlevo.android.model.SongMenuAction
import app.renlevo.desktop.data.ChoiceRegistry
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Words for the settings screens: section titles and descriptions, preference labels, value text
 * and the counts reported after changes.
 */
object SettingsLabels {

    /**
     * Each count message puts the count into the text unchanged, so zero or a negative count is
     * printed as it is.
     */
    fun changedMessage(count: Int): String = "Changed on this device: $count"

    fun changesMessage(count: Int): String =
        "Changes on this device: $count. Your server, account and downloads stay as they are."

    fun alreadySameMessage(count: Int): String =
        "Already the same here, not listed: $count"

    fun notOnDeviceMessage(count: Int): String =
        "Not on this device, left out: $count"

    fun unreadableMessage(count: Int): String =
        "Could not be read, left out: $count"

    /**
     * There is no else branch, so adding a SettingsSection entry stops compilation until it gets a
     * title here and a description in sectionDescription.
     */
    fun sectionTitle(section: SettingsSection): String = when (section) {
        SettingsSection.HOME -> "Home"
        SettingsSection.APPEARANCE -> "Appearance"
        SettingsSection.PLAYBACK -> "Playback"
        SettingsSection.SERVICES -> "Last.fm and Music Data display"
    }

    fun sectionDescription(section: SettingsSection): String = when (section) {
        SettingsSection.HOME -> "Which Home sections show, their order and the tile size."
        SettingsSection.APPEARANCE -> "Theme, accent color, artwork, badges and what rows show."
        SettingsSection.PLAYBACK -> "Crossfade, gapless, stream quality, ReplayGain and the lyrics style."
        SettingsSection.SERVICES -> "What Last.fm and Music Data show. Never the account or its login."
    }

    /** The human label; the fallback is the key itself. */
    fun keyLabel(key: String): String = LABELS[key] ?: key

    /** The current value of the preference [key] as text, or empty when the key is unknown. */
    fun valueText(value: SettingValue, key: String): String {
        // An unknown key returns empty text before the value is looked at, whatever shape the
        // value has.
        val def = PreferenceDefinitions.findDefinition(key) ?: return ""
        return when (val kind = def.kind) {
            // Any value that is not a BoolValue, including one of a mismatched type, reads as
            // "Off" rather than failing.
            SettingKind.BoolKind -> if ((value as? SettingValue.BoolValue)?.value == true) "On" else "Off"
            is SettingKind.FixedPointKind -> fractionText(
                (value as? SettingValue.NumValue)?.value ?: 0, kind.scale, key,
            )
            is SettingKind.ColorKind -> {
                val raw = (value as? SettingValue.TextValue)?.value
                // A stored text equal to the kind's absent marker means no custom color and shows
                // "Default"; any other text is shown after a "#".
                if (raw == kind.absent) "Default" else "#${raw ?: ""}"
            }
            SettingKind.HomeOrderKind -> {
                val items = (value as? SettingValue.ItemsValue)?.value ?: emptyList()
                // The order list is joined as stored, so an empty order gives empty text, unlike
                // the hidden list below, which says "None".
                items.joinToString(", ") { optionLabel(it) }
            }
            SettingKind.HomeHiddenKind -> {
                val items = (value as? SettingValue.ItemsValue)?.value ?: emptyList()
                if (items.isEmpty()) "None" else items.joinToString(", ") { optionLabel(it) }
            }
            is SettingKind.IdListKind -> {
                val items = (value as? SettingValue.ItemsValue)?.value ?: emptyList()
                // Ids that fromWireName does not recognize are dropped here, so a list holding
                // only unknown ids falls through to the fallback words below.
                val names = items.mapNotNull { SongMenuAction.fromWireName(it) }
                    .map { ContextMenuLabels.labelFor(it) }
                when {
                    names.isNotEmpty() -> names.joinToString(", ")
                    // Only the song menu order says "Default" when nothing resolves; every other
                    // id-list key says "None".
                    key == "a.songMenu" -> "Default"
                    else -> "None"
                }
            }
            else -> {
                // Every remaining kind is read as a text choice id; a missing or non-text value
                // becomes an empty id, which choiceText handles like any other unmatched id.
                val id = (value as? SettingValue.TextValue)?.value ?: ""
                choiceText(key, id)
            }
        }
    }

    /** The custom color as "#..." text, or null when the key is not a color or holds the default. */
    fun customColor(value: SettingValue, key: String): String? {
        // Null comes back for three cases alike: a key that is not a color, a value that is not
        // text, and a value holding the default marker.
        val kind = PreferenceDefinitions.findDefinition(key)?.kind as? SettingKind.ColorKind ?: return null
        val raw = (value as? SettingValue.TextValue)?.value ?: return null
        return if (raw == kind.absent) null else "#$raw"
    }

    /** The display title of a Home section key, or the key itself when it is not one. */
    private fun optionLabel(key: String): String {
        // The index found here picks the entry at the same position in HomeSection.entries. The two
        // lists must keep the same order, and HomeSection.entries must be at least as long.
        val index = PreferenceDefinitions.homeSectionKeys.indexOf(key)
        // Example: a key third in homeSectionKeys gives index 2 and shows
        // HomeSection.entries[2].displayTitle, while a key not in that list comes back unchanged.
        return if (index < 0) key else HomeSection.entries[index].displayTitle
    }

    /** A readable word for a choice id, where the id itself is not one. */
    private fun choiceText(key: String, id: String): String = when (key) {
        "p.lyLine" -> if (id == "romanization") "Pronunciation (romanized)" else "Off"
        "p.lyStyle" -> if (id == "lineOnly") "Highlight whole line" else "Word by word (karaoke)"
        "p.lyAnim" -> when (id) {
            "fast" -> "Fast"
            "instant" -> "Instant"
            else -> "Smooth"
        }
        "p.lyColor" -> if (id == "white") "White" else "Default"
        "p.lySize" -> when (id) {
            "small" -> "Small"
            "large" -> "Large"
            else -> "Medium"
        }
        "p.wifi", "p.download", "p.remote" ->
            if (id == "match") "Match Wi-Fi/cellular" else ChoiceRegistry.bitratesById()[id]?.label ?: id
        "p.rg" -> when (id) {
            "off" -> "Off"
            "album" -> "Album"
            "track" -> "Track"
            else -> "Auto"
        }
        "a.art" -> if (id == "filled") "Filled" else "Squared"
        "a.artArtist" -> if (id == "filled") "Filled" else "Squared"
        "a.theme" -> when (id) {
            "light" -> "Light"
            "system" -> "System"
            else -> "Dark"
        }
        "a.look" -> if (id == "artworkColour") "Artwork color" else "Classic"
        "a.npLayout" -> if (id == "textFirst") "Text first" else "Cover first"
        "a.albumTitles" -> if (id == "extended") "Extended" else "Concise"
        "a.albumVersions" -> when (id) {
            "showSubtly" -> "Show Subtly"
            "hide" -> "Hide"
            else -> "Show"
        }
        "h.tiles" -> if (id == "compact") "Compact" else "Large"
        "s.source", "s.mixSeed" -> when (id) {
            "listenbrainz" -> "ListenBrainz"
            "lastfm" -> "Last.fm"
            "server" -> "Your server"
            else -> "Best available"
        }
        "s.myPlaysSrc" -> if (id == "navidrome") "Your server" else "Last.fm"
        "a.qualityStyle" -> app.renlevo.android.model.BadgeStyle.fromRaw(id).displayName
        else -> id
    }

    /** A stored fixed-point number read as the setting's own unit. */
    private fun fractionText(stored: Int, scale: Int, key: String): String {
        // The stored integer is divided by the kind's scale. Example: 375 with scale 1000 gives
        // 0.375; for "a.tint" that becomes 37.5, and toInt truncates it to "37%".
        val fraction = stored.toDouble() / scale
        // For the preamp, 20 with scale 10 gives 2.0, which formatDecimal strips to "2", so the
        // text is "+2 dB"; -35 gives "-3.5 dB", and zero gets no sign, so it reads "0 dB". Every
        // other fixed-point key is shown as seconds to two places: 1.255 rounds half up to "1.26
        // s".
        return when (key) {
            "a.tint" -> "${(fraction * 100).toInt()}%"
            "p.rgPreamp" ->
                (if (fraction > 0) "+" else "") + formatDecimal(fraction, 1) + " dB"
            else -> formatDecimal(fraction, 2) + " s"
        }
    }

    /** Rounds half up to [scale] places and drops trailing zeros. */
    private fun formatDecimal(value: Double, scale: Int): String =
        BigDecimal.valueOf(value)
            .setScale(scale, RoundingMode.HALF_UP)
            .stripTrailingZeros()
            .toPlainString()

    /** The label for each preference key. */
    private val LABELS: Map<String, String> = mapOf(
        "h.order" to "Home section order",
        "h.off" to "Hidden Home sections",
        "h.tiles" to "Home Tiles",
        "h.notInLibrary" to "Hide entries not in your library",
        "a.theme" to "Theme",
        "a.accent" to "Accent Color",
        "a.art" to "Artwork on album pages",
        "a.artArtist" to "Artwork on artist pages",
        "a.look" to "Look & Feel",
        "a.tint" to "Color intensity",
        "a.largeGrid" to "Larger artwork in grids",
        "a.fitArt" to "Fit non-square artwork",
        "a.dimVersion" to "Dim version text in song and album titles",
        "a.npLayout" to "Now Playing layout",
        "a.albumTitles" to "Album Titles",
        "a.albumVersions" to "Album Versions",
        "a.quality" to "Show quality badge",
        "a.qualityLists" to "Show quality in song lists",
        "a.qualityStyle" to "Player badge style",
        "a.qualityDepth" to "Bit depth and sample rate for Lossless",
        "a.qualityGrid" to "Show quality in album grids",
        "a.stars" to "Show star ratings",
        "a.hearts" to "Show favorite button on rows",
        "a.trackPos" to "Show track position",
        "a.artistEveryTrack" to "Artist On Every Track",
        "a.allAlbumArtists" to "Show All Album Artists",
        "a.playCounts" to "Show Play Counts",
        "a.compactRows" to "Compact song rows",
        "a.composers" to "Show composers",
        "a.songMenu" to "Song menu order",
        "a.songMenuOff" to "Hidden song menu actions",
        "p.gapless" to "Gapless playback",
        "p.xfade" to "Crossfade",
        "p.xfadeSec" to "Crossfade length",
        "p.wifi" to "Stream quality on WiFi",
        "p.download" to "Download quality",
        "p.remote" to "Remote streaming quality",
        "p.transcode" to "Transcode on stream",
        "p.keepLossy" to "Don't convert lossy files",
        "p.rg" to "ReplayGain",
        "p.rgPreamp" to "Preamp",
        "p.lyStyle" to "Active-line style",
        "p.lyLine" to "Second line",
        "p.lyAnim" to "Lyrics animation",
        "p.lySize" to "Lyrics text size",
        "p.lyColor" to "Active line color",
        "p.lyBlur" to "Blur distant lines",
        "p.tapOne" to "Tap plays only that song",
        "p.remember" to "Remember position in playlists and albums",
        "p.nextAlbum" to "Play the Artist's Next Album",
        "p.swipe" to "Swipe the cover to change track",
        "p.pauseFade" to "Fade on pause and play",
        "p.pauseFadeSec" to "Fade duration",
        "s.simTracks" to "Similar Tracks on Now Playing",
        "s.simAlbums" to "Similar Albums on Album Detail",
        "s.lfmMenu" to "Show on Last.fm context menu",
        "s.lbMenu" to "Show on ListenBrainz in menus",
        "s.listeners" to "Listener counts on Now Playing",
        "s.myPlays" to "Show my play count",
        "s.myPlaysSrc" to "My play count from",
        "s.tags" to "Top tags on Artist pages",
        "s.simArtists" to "Similar Artists on Artist Detail",
        "s.source" to "Preferred source",
        "s.mixSeed" to "AutoMix seeds from",
    )
}
