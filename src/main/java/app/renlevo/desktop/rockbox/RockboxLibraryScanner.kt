/*
 * Scans a mounted device's music folder two levels deep, treating each non-hidden subfolder of an
 * artist folder as an album when it holds at least one audio file. One pass over those folders
 * fills the album, artist and song lists together, and playlist files are read from the separate
 * playlists folder. getSpaceInfo supplies the capacity figures, and every list is sorted before
 * the contents are returned.
 */
package app.renlevo.desktop.rockbox

import java.io.File

/**
 * Walks a mounted Rockbox device to enumerate albums, artists, songs, and playlists.
 *
 * Music is expected as `<artist>/<album>/<track>` under the device's music directory.
 */
object RockboxLibraryScanner {
    /**
     * Extensions are compared after lowercasing, so "MP3" matches; files with any other extension
     * are ignored.
     */
    val AUDIO_EXTENSIONS = setOf("mp3", "m4a", "opus", "ogg", "aac", "flac", "wav")

    /**
     * Divides byte counts by 2^30 to get GiB; used space is clamped at zero, e.g. 32 GiB total and
     * 8 GiB free gives 24.
     */
    fun getSpaceInfo(device: RockboxDevice): RockboxCapacity {
        val total = device.mountDir.totalSpace.toDouble()
        val free = device.mountDir.usableSpace.toDouble()
        return RockboxCapacity(
            usedGb = ((total - free) / 1_073_741_824.0).coerceAtLeast(0.0),
            totalGb = total / 1_073_741_824.0,
            freeGb = free / 1_073_741_824.0,
        )
    }

    fun scanLibrary(device: RockboxDevice): RockboxDeviceContents {
        val albums = ArrayList<RockboxAlbumItem>()
        val artists = ArrayList<RockboxArtistItem>()
        val songs = ArrayList<RockboxSongItem>()

        // listFiles returns null for a missing or unreadable folder, and orEmpty turns that into
        // no artists instead of a crash.
        device.musicDir.listFiles()
            ?.filter { it.isDirectory && !it.name.startsWith(".") }
            .orEmpty()
            .forEach { artistDir: File ->
                var albumCount = 0
                // Both counters restart for each artist folder.
                var trackCount = 0
                artistDir.listFiles()
                    ?.filter { it.isDirectory && !it.name.startsWith(".") }
                    .orEmpty()
                    .forEach { albumDir ->
                        // Skip macOS resource-fork files ("._name")
                        val tracks = albumDir.listFiles()
                            ?.filter { it.isFile && it.extension.lowercase() in AUDIO_EXTENSIONS }
                            ?.filter { !it.name.startsWith("._") }
                            .orEmpty()
                        // A folder with no matching tracks is neither listed nor counted, so an
                        // artist made only of such folders is dropped below.
                        if (tracks.isNotEmpty()) {
                            albumCount++
                            trackCount += tracks.size
                            albums += RockboxAlbumItem(
                                artist = artistDir.name,
                                album = albumDir.name,
                                folder = albumDir,
                                trackCount = tracks.size,
                            )
                            // The title comes from the file name, not from tags.
                            tracks.forEach { track ->
                                songs += RockboxSongItem(
                                    title = track.nameWithoutExtension,
                                    subtitle = "${artistDir.name} · ${albumDir.name}",
                                    file = track,
                                )
                            }
                        }
                    }
                if (albumCount > 0) {
                    artists += RockboxArtistItem(
                        name = artistDir.name,
                        folder = artistDir,
                        albumCount = albumCount,
                        trackCount = trackCount,
                    )
                }
            }

        // Only top-level m3u and m3u8 files count, matched in any letter case.
        val playlists = device.playlistsDir.listFiles()
            ?.filter { it.isFile && it.extension.lowercase() in setOf("m3u8", "m3u") }
            ?.map { RockboxPlaylistItem(name = it.nameWithoutExtension, file = it) }
            .orEmpty()

        val cap = getSpaceInfo(device)
        // Sorting is plain string order, so uppercase names come before lowercase ones.
        return RockboxDeviceContents(
            albums = albums.sortedWith(compareBy({ it.artist }, { it.album })),
            artists = artists.sortedBy { it.name },
            songs = songs.sortedBy { it.title },
            playlists = playlists.sortedBy { it.name },
            usedGb = cap.usedGb,
            totalGb = cap.totalGb,
            freeGb = cap.freeGb,
        )
    }
}
