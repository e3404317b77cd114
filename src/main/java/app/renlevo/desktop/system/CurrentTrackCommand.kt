package app.renlevo.desktop.system

import app.renlevo.android.model.TrackMetadataEncoder
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.Variant

/**
 * `currenttrack` headless command.
 *
 * Reads RenleVo's own `org.mpris.MediaPlayer2.renlevo` `Metadata` from the
 * session bus, writes the encoded track fields to stdout, and returns 0. When
 * the metadata can't be read or carries no track id, writes nothing and
 * returns [NOTHING_PLAYING]. Every failure mode — D-Bus unavailable, name not
 * owned, method call error — is caught and collapsed into the same
 * "nothing playing" exit.
 */
object CurrentTrackCommand {

    /** Exit code when RenleVo isn't running / nothing is playing. */
    const val NOTHING_PLAYING = 3

    /**
     * @return process exit code. 0 = metadata printed to stdout;
     *         [NOTHING_PLAYING] otherwise.
     */
    fun run(): Int {
        // A missing or unreadable property and metadata without a track id give the same exit
        // code, so callers cannot tell them apart.
        val metadata = readMetadata() ?: return NOTHING_PLAYING
        val fields = valueOf(metadata) ?: return NOTHING_PLAYING
        println(TrackMetadataEncoder.toJson(fields))
        return 0
    }

    /**
     * Opens a session-bus connection and reads RenleVo's `Metadata`
     * property over a typed `org.freedesktop.DBus.Properties` proxy.
     * Returns null — never throws — if the bus is unreachable, the name
     * isn't owned, or the call fails.
     */
    private fun readMetadata(): Map<String, Any?>? = runCatching {
        // Failures from build() are caught by runCatching, so an unreachable bus also ends as
        // null.
        val connection = DBusConnectionBuilder.forSessionBus().build()
        // use closes the connection whether Get returns or throws.
        connection.use {
            val properties = it.getRemoteObject(
                /* busName = */ "org.mpris.MediaPlayer2.renlevo",
                /* objectPath = */ "/org/mpris/MediaPlayer2",
                /* ifaceClass = */ Properties::class.java,
            )
            // A null reply (via !!) or a reply that is not a Map throws inside runCatching and
            // becomes null. Only the Map type is checked at runtime, not its key or value types.
            @Suppress("UNCHECKED_CAST")
            properties.Get<Any>("org.mpris.MediaPlayer2.Player", "Metadata")!! as Map<String, Any?>
        }
    }.getOrNull()

    /**
     * Maps MPRIS metadata to the flat string fields of the current track,
     * or null when there is no non-blank `renlevo:trackId`.
     */
    fun valueOf(metadata: Map<String, Any?>): Map<String, String>? {
        // A missing, null or blank id rejects the whole record, even when title and artist are
        // present.
        val trackId = metadata["renlevo:trackId"]
            ?.let { text(it) }
            ?.takeIf { it.isNotBlank() }
            ?: return null
        // xesam:artist may arrive as a list or a single value, with or without a Variant wrapper.
        // Null list entries are dropped.
        val artists = when (val rawArtist = unwrap(metadata["xesam:artist"])) {
            is List<*> -> rawArtist.mapNotNull { it?.toString() }
            null -> emptyList()
            else -> listOf(rawArtist.toString())
        }
        // mpris:length is in microseconds.
        val lengthMicros = (unwrap(metadata["mpris:length"]) as? Number)?.toLong()
        // linkedMapOf keeps insertion order, so the fields go to the encoder in this order.
        // Example: mpris:length 215_900_000 gives "215", because division truncates; zero or
        // negative gives "".
        return linkedMapOf(
            "title" to (metadata["xesam:title"]?.let { text(it) } ?: ""),
            "artist" to artists.joinToString(", "),
            "album" to (metadata["xesam:album"]?.let { text(it) } ?: ""),
            "artistId" to (metadata["renlevo:artistId"]?.let { text(it) } ?: ""),
            "albumId" to (metadata["renlevo:albumId"]?.let { text(it) } ?: ""),
            "trackId" to trackId,
            "durationSeconds" to (
                lengthMicros
                    ?.takeIf { it > 0L }
                    ?.let { (it / 1_000_000L).toString() }
                    ?: ""
                ),
            "musicBrainzId" to "",
        )
    }

    private fun unwrap(value: Any?): Any? = when (value) {
        is Variant<*> -> value.value
        else -> value
    }

    /**
     * A null or absent value becomes "" rather than "null".
     */
    private fun text(value: Any?): String = unwrap(value)?.toString().orEmpty()
}
