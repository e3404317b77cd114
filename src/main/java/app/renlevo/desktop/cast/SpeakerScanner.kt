/*
 * Runs one blocking discovery through a cast client and prints each answering device's name, host,
 * id, control URLs and next-track support. When the renderer reports formats, five common
 * extensions are checked against them with MimeTypes.isSupported and the ones that pass are
 * listed; when nothing answers, likely network causes are printed instead.
 */
package app.renlevo.desktop.cast

import app.renlevo.android.model.dlna.MimeTypes
import kotlinx.coroutines.runBlocking

/**
 * Prints every device answering discovery, and what it can play, without touching the queue.
 */
object SpeakerScanner {

    fun printSpeakers() {
        val client = CastClientFactory.createCastClient()
        println("Searching for speakers and televisions on every interface...")

        // runBlocking holds the calling thread until discovery returns its list.
        val speakers = runBlocking { client.discoverSpeakers() }
        if (speakers.isEmpty()) {
            println("Nothing answered.")
            println()
            println("The three usual causes, in the order they happen:")
            println("  - the device is on a different subnet or a guest network")
            println("  - the access point filters multicast, which many do by default")
            println("  - the device is off, or asleep with its network standby disabled")
            return
        }

        // Pluralises the count: 1 gives "1 device:", 3 gives "3 devices:".
        println("${speakers.size} device${if (speakers.size == 1) "" else "s"}:")
        for (s in speakers) {
            println()
            println("  ${s.name}  (${s.descriptionHost})")
            println("    id          ${s.udn}")
            println("    transport   ${s.transportControlUrl}")
            println("    volume      ${s.renderingControlUrl ?: "not offered"}")
            println(
                "    queue       ${
                    if (s.supportsNextUri) "advertises a next-track action, RenleVo hands the next track over"
                    else "no next-track action, RenleVo sends one track at a time"
                }"
            )

            // Formats the renderer reports it can play; empty when it does not say.
            val formats = ProtocolInfoReader().read(s)
            if (formats.isEmpty()) {
                println("    formats     did not say, so RenleVo sends the file as it is")
                // Skips the extension probe for this device and moves on to the next one.
                continue
            }
            val probe = listOf("flac", "mp3", "m4a", "wav", "ogg")
            // Keeps probe order; if no extension matches, the line ends with nothing after
            // "plays".
            val playable = probe.filter { MimeTypes.isSupported(formats, it) }
            println("    formats     ${formats.size} types, plays ${playable.joinToString(", ")}")
        }
    }
}
