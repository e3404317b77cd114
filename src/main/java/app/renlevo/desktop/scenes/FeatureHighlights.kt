/*
 * Holds two fixed, read-only lists of feature entries: five short items in highlights and five
 * larger cards in linkedFeatures, all built from string literals and Material icons when the
 * object is first used. Nothing here changes the lists, so every read returns the same entries in
 * the order they are written, and any screen that walks a list shows them in that order. Each
 * entry passes a heading, a longer descriptive sentence and an icon by position. Two of the five
 * cards also pass a fourth argument, a web address, while the other three pass only the first
 * three values.
 */
package app.renlevo.desktop.scenes

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Lyrics
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.Usb

/**
 * Fixed lists of feature highlights and feature cards.
 */
internal object FeatureHighlights {
    /**
     * Five WhatsNewItem entries, each with a heading, a description sentence and a filled or
     * auto-mirrored Material icon; the list type is inferred from listOf, and reordering the
     * entries changes the order callers see.
     */
    val highlights =
        listOf(
            WhatsNewItem(
                "Recently Played on Home",
                "A shelf after Most Played shows the albums you played last, and its title opens the full list.",
                Icons.Filled.History,
            ),
            WhatsNewItem(
                "Radio Stations on Home",
                "Your server's radio stations get their own Home section, one tap to play, and you can hide it in Customize Home.",
                Icons.Filled.Radio,
            ),
            WhatsNewItem(
                "Sleep at the end of the song",
                "The sleep timer has an End of Track choice that pauses when the current song finishes.",
                Icons.Filled.Bedtime,
            ),
            WhatsNewItem(
                "Fade on pause and play",
                "Settings, Playback: pause lowers the sound smoothly and Play brings it back up. It is off until you turn it on.",
                Icons.AutoMirrored.Filled.VolumeUp,
            ),
            WhatsNewItem(
                "The song's cover on radio",
                "When a station announces the song, Now Playing shows that song's cover in place of the station logo. Settings, Track artwork on radio.",
                Icons.Filled.Image,
            ),
        )

    /** The bigger pieces, each a card of its own, some with a link. */
    val linkedFeatures =
        listOf(
            WhatsNewCard(
                "Offline and downloads",
                "Download albums and playlists, then play them anywhere: no signal, no server, and the whole library still in the sidebar.",
                Icons.Filled.CloudDownload,
            ),
            WhatsNewCard(
                "Direct Playback",
                "A bit-perfect path: the untouched file from your server, with the equalizer, ReplayGain and crossfade out of the way.",
                Icons.Filled.GraphicEq,
            ),
            WhatsNewCard(
                "NaviSyncRock",
                "Send music from your server to a Rockbox iPod from this app: transcoding, album art and playlists handled, plays sync back.",
                Icons.Filled.Usb,
                "https://app.example/rockbox",
            ),
            WhatsNewCard(
                "Lyrics and karaoke",
                "Synced lyrics with word-by-word karaoke, plus on-device pronunciation under each line.",
                Icons.Filled.Lyrics,
            ),
            WhatsNewCard(
                "RenleVo Mixes plugin",
                "A free plugin for your Navidrome server. With it installed, RenleVo lights up personal mix shelves built from your own listening.",
                Icons.Filled.Extension,
                "https://github.com/example-user/renlevo-mixes",
            ),
        )
}
