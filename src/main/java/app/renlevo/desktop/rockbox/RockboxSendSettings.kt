package app.renlevo.desktop.rockbox

/**
 * User-chosen send configuration. On a fresh install the defaults below
 * apply:
 *  - MP3 at 192 kbps.
 *  - 200px square art.
 *  - Overwrite of duplicates OFF.
 *  - Three tracks transferred at once.
 *  - The default [FolderMode] with an artist/album template.
 */
data class RockboxSendSettings(
    /** Subsonic `format` query param: "mp3" | "flac" | "opus". */
    val subsonicFormat: String = "mp3",
    /** File extension for the saved track: "mp3" | "flac" | "opus". */
    val fileExtension: String = "mp3",
    /** Bitrate, in kbps. */
    val bitrateKbps: Int = 192,
    /** Square cover-art edge in pixels. */
    val artSizePx: Int = 200,
    // ── Conflict policy ─────────────────────────────────────────
    /** Whether a send overwrites a track that is already on the device. */
    val overwriteDuplicates: Boolean = false,
    // ── Speed ───────────────────────────────────────────────────
    /** How many tracks to transfer in parallel. */
    val tracksAtOnce: Int = 3,
    // ── Folder layout ───────────────────────────────────────────
    /** Where each track is placed on the device's storage. With the
     *  template below a track ends up at
     *  `<Album artist>/<Year> - <Album>/<Track> <Title>.mp3`. */
    val folderLayout: FolderMode = FolderMode.default,
    val folderTemplate: String = "%albumartist%/%year% - %album%/%track% %title%",
)
